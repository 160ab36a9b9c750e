/*
 * Shows an account entry window and returns what the user saved. open(Display) keeps the caller
 * waiting by pumping the display's event loop until the shell is disposed, then returns data. Save
 * reads the group, name, URL, login and comment fields. It rejects an empty name, or a name
 * already present in the accounts table, and then copies the paths of attachments whose check box
 * is left unchecked. Attachments are added one at a time through a file dialog. Each table row
 * gets a check button stored in buts at the same index as the row, and Save depends on that
 * pairing.
 */
package com;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class AddAccountWithFiles extends Shell {

	/**
	 * Stays null on Cancel or window close; Save fills it in before validating, and a failed check
	 * sets it back to null.
	 */
	AccountData data = null;
	
	private Text accountName;
	private Text accountUrl;
	private Text loginId;
	private Text descText;
	/**
	 * Read-only, so its text comes only from setGroupName; Save copies it into data.gName.
	 */
	private Text groupName;

	private VlGlobal vg = VlGlobal.getInstance();
	
	private Table fileTable;
	private TableColumn tblclmnFileName;
	private TableColumn tblclmnDelete;
	
	/**
	 * Check buttons in the order their rows were added, so buts.get(i) belongs to fileTable item
	 * i; no code here removes rows or buttons, which keeps the indexes paired.
	 */
	private ArrayList<Button> buts = new ArrayList<Button>();

	/**
	 * Create the shell.
	 * @param display
	 */
	public AddAccountWithFiles(Display display) {
		super(display, SWT.SHELL_TRIM);
		setImage(SWTResourceManager.getImage(AddAccountWithFiles.class, "/images/vl.png"));
		createContents();
	}

	/**
	 * Runs the event loop until the shell is disposed, which follows close() from Cancel, from a
	 * Save that passes every check, or from the window's close box.
	 */
	public AccountData open(Display display) {
		this.open();
		while (!isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return data;
	}

	/**
	 * Call this before the user presses Save, because Save reads the field and the user cannot
	 * edit it.
	 */
	public void setGroupName(String gName) {
		groupName.setText(gName);
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("Add an Account");
		setSize(492, 582);
		setLayout(new FormLayout());
		
		Group grpAccount = new Group(this, SWT.NONE);
		grpAccount.setText("Account Info");
		grpAccount.setLayout(new FormLayout());
		FormData fd_grpAccount = new FormData();
		fd_grpAccount.right = new FormAttachment(100, -6);
		fd_grpAccount.top = new FormAttachment(0, 6);
		fd_grpAccount.left = new FormAttachment(0, 6);
		grpAccount.setLayoutData(fd_grpAccount);
		
		Label lblName = new Label(grpAccount, SWT.NONE);
		FormData fd_lblName = new FormData();
		lblName.setLayoutData(fd_lblName);
		lblName.setText("Name:");
		
		accountName = new Text(grpAccount, SWT.BORDER);
		FormData fd_accountName = new FormData();
		accountName.setLayoutData(fd_accountName);
		
		Label lblUrl = new Label(grpAccount, SWT.NONE);
		FormData fd_lblUrl = new FormData();
		fd_lblUrl.top = new FormAttachment(accountName, 6);
		fd_lblUrl.left = new FormAttachment(lblName, 0, SWT.LEFT);
		lblUrl.setLayoutData(fd_lblUrl);
		lblUrl.setText("URL:");
		
		accountUrl = new Text(grpAccount, SWT.BORDER);
		FormData fd_accountUrl = new FormData();
		fd_accountUrl.right = new FormAttachment(accountName, 0, SWT.RIGHT);
		fd_accountUrl.top = new FormAttachment(accountName, 6);
		accountUrl.setLayoutData(fd_accountUrl);
		
		Label lblLoginId = new Label(grpAccount, SWT.NONE);
		FormData fd_lblLoginId = new FormData();
		fd_lblLoginId.top = new FormAttachment(accountUrl, 6);
		fd_lblLoginId.left = new FormAttachment(lblUrl, 0, SWT.LEFT);
		lblLoginId.setLayoutData(fd_lblLoginId);
		lblLoginId.setText("Login ID:");
		
		loginId = new Text(grpAccount, SWT.BORDER);
		FormData fd_loginId = new FormData();
		fd_loginId.right = new FormAttachment(accountUrl, 0, SWT.RIGHT);
		fd_loginId.top = new FormAttachment(accountUrl, 6);
		loginId.setLayoutData(fd_loginId);
		
		Label lblDesc = new Label(grpAccount, SWT.NONE);
		// The three entry fields are left-attached to the Comment label so their left edges line
		// up in one column; these attachments can only be made once lblDesc exists.
		fd_accountName.left = new FormAttachment(lblDesc, 6);
		fd_accountUrl.left = new FormAttachment(lblDesc, 6);
		fd_loginId.left = new FormAttachment(lblDesc, 6);
		FormData fd_lblDesc = new FormData();
		fd_lblDesc.top = new FormAttachment(loginId, 6);
		fd_lblDesc.left = new FormAttachment(lblLoginId, 0, SWT.LEFT);
		lblDesc.setLayoutData(fd_lblDesc);
		lblDesc.setText("Comment:");
		
		descText = new Text(grpAccount, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		FormData fd_descText = new FormData();
		fd_descText.left = new FormAttachment(lblDesc, 6);
		// The comment box ends 211 pixels above the bottom of the account group, leaving that
		// space for the Attachments group attached below it.
		fd_descText.bottom = new FormAttachment(100, -211);
		fd_descText.right = new FormAttachment(loginId, 0, SWT.RIGHT);
		fd_descText.top = new FormAttachment(loginId, 6);
		descText.setLayoutData(fd_descText);
		
		Button btnCancel = new Button(this, SWT.NONE);
		// The account group stretches down to 6 pixels above the Cancel button.
		fd_grpAccount.bottom = new FormAttachment(btnCancel, -6);
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		FormData fd_btnCancel = new FormData();
		// Cancel's left side is 75 pixels left of the account group's right edge, and its right
		// side is on that edge, so the button is 75 pixels wide and flush right.
		fd_btnCancel.left = new FormAttachment(grpAccount, -75);
		fd_btnCancel.right = new FormAttachment(grpAccount, 0, SWT.RIGHT);
		btnCancel.setLayoutData(fd_btnCancel);
		btnCancel.setText("Cancel");
		
		Button btnSave = new Button(this, SWT.NONE);
		// Cancel is 25 pixels tall and bottom-aligned with Save, so both buttons sit on one row.
		fd_btnCancel.top = new FormAttachment(btnSave, -25);
		fd_btnCancel.bottom = new FormAttachment(btnSave, 0, SWT.BOTTOM);
		btnSave.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// A new AccountData is built on each press, so a failed earlier attempt leaves
				// nothing behind in the result.
				data = new AccountData();
				data.gName = groupName.getText();
				// Single quotes in the name and comment are turned into the HTML entity &#39;
				// before storing. The duplicate query below therefore matches against the escaped
				// form, for example O'Neil becomes O&#39;Neil.
				data.aName = accountName.getText().replaceAll("'", "&#39;");
				data.url = accountUrl.getText();
				data.login = loginId.getText();
				data.comment = descText.getText().replaceAll("'", "&#39;");

				// An empty name shows an error and clears data, so closing the window afterwards
				// returns no result.
				if (data.aName == null || data.aName.length() <= 0)
				{
					MessageBox mb = new MessageBox(getShell(),SWT.ICON_ERROR|SWT.OK);
					mb.setText("User Error");
					mb.setMessage("Account name field is blank.");
					mb.open();
					data = null;
					return;
				}
				
				try {
					// The lookup matches aname alone across the accounts table, with the escaped
					// name bound as a parameter; any row found counts as a duplicate.
					String sql = "select aname from accounts where aname = ?";
					PreparedStatement st = vg.conn.prepareStatement(sql);
					st.setString(1, data.aName);

					ResultSet r = st.executeQuery();
					// Only whether a first row exists matters; the selected column is never read.
					if (r.next()) {
						MessageBox mb = new MessageBox(getShell(),SWT.ICON_ERROR|SWT.OK);
						mb.setText("User Error");
						mb.setMessage("Account with this name already exists in this group.");
						mb.open();
						st.close();
						r.close();
						data = null;
						return;
					}
					st.close();
					r.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
					MessageBox mb = new MessageBox(getShell(),SWT.ICON_ERROR|SWT.OK);
					mb.setText("Database Error");
					mb.setMessage(e1.getMessage());
					mb.open();
					data = null;
					return;
				}
				
				// Keeps, in table order, the paths of rows whose check box is unchecked, and adds
				// a false entry to data.flags at the same index. For example, rows A, B, C with
				// only B checked give attachments [A, C] and flags [false, false].
				for (int i = 0; i < fileTable.getItems().length; i++)
				{
					TableItem ti = fileTable.getItems()[i];
					if (!buts.get(i).getSelection())
					{
						data.attachments.add(ti.getText(0));
						data.flags.add(false);
					}
				}
				
				// Reached only after every check passes, so open returns the filled-in data.
				close();
			}
		});
		FormData fd_btnSave = new FormData();
		fd_btnSave.bottom = new FormAttachment(100, -6);
		// Save is 75 pixels wide and left-aligned with the account group.
		fd_btnSave.right = new FormAttachment(grpAccount, 75);
		fd_btnSave.left = new FormAttachment(grpAccount, 0, SWT.LEFT);
		
		Label lblGroup = new Label(grpAccount, SWT.NONE);
		fd_lblName.left = new FormAttachment(lblGroup, 0, SWT.LEFT);
		FormData fd_lblGroup = new FormData();
		fd_lblGroup.top = new FormAttachment(0, 6);
		fd_lblGroup.left = new FormAttachment(lblName, 0, SWT.LEFT);
		lblGroup.setLayoutData(fd_lblGroup);
		lblGroup.setText("Group:");
		
		groupName = new Text(grpAccount, SWT.BORDER | SWT.READ_ONLY);
		// These attachments wait until groupName exists; they put the Name row 6 pixels below the
		// Group row.
		fd_accountName.top = new FormAttachment(groupName, 6);
		fd_accountName.right = new FormAttachment(100, -6);
		fd_lblName.top = new FormAttachment(groupName, 6);
		FormData fd_groupName = new FormData();
		fd_groupName.left = new FormAttachment(accountUrl, 0, SWT.LEFT);
		// The group field stops 204 pixels short of the account group's right edge, so it is
		// narrower than the fields below it.
		fd_groupName.right = new FormAttachment(100, -204);
		fd_groupName.top = new FormAttachment(lblGroup, 0, SWT.TOP);
		groupName.setLayoutData(fd_groupName);
		
		Group grpAttachments = new Group(grpAccount, SWT.NONE);
		grpAttachments.setText("Attachments");
		grpAttachments.setLayout(new FormLayout());
		FormData fd_grpAttachments = new FormData();
		// The Attachments group fills the space between the comment box and the bottom of the
		// account group.
		fd_grpAttachments.bottom = new FormAttachment(100, -6);
		fd_grpAttachments.right = new FormAttachment(100, -6);
		fd_grpAttachments.top = new FormAttachment(descText, 6);
		fd_grpAttachments.left = new FormAttachment(0, 6);
		grpAttachments.setLayoutData(fd_grpAttachments);
		
		final Composite composite = new Composite(grpAttachments, SWT.NONE);
		// On each resize of the holder, fits the table to the holder's client area and gives the
		// File Name column the remaining width. That width is the client width minus the table
		// trim, a 5-pixel margin and the Delete column, minus the scroll bar width when the
		// table's preferred height exceeds the area plus the header. For example, a 400-pixel area
		// with 4 pixels of trim and a 50-pixel Delete column leaves 341 pixels with no scroll bar.
		composite.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Rectangle area = composite.getClientArea();
				Point size = fileTable.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				ScrollBar vBar = fileTable.getVerticalBar();
				
				int width = area.width - fileTable.computeTrim(0, 0, 0, 0).width - 5;
				width -= tblclmnDelete.getWidth();
				
				if (size.y > area.height + fileTable.getHeaderHeight())
				{
					Point vBarSize = vBar.getSize();
					width -= vBarSize.x;
				}

				Point oldSize = fileTable.getSize();
				// When the table is shrinking, the column is narrowed before the table, and when
				// it is growing, the table is widened first, so the column is never wider than the
				// table during the change.
				if (oldSize.x > area.width) {
					tblclmnFileName.setWidth(width);
					fileTable.setSize(area.width, area.height);
				} else {
					fileTable.setSize(area.width, area.height);
					tblclmnFileName.setWidth(width);
				}
			}
		});
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		FormData fd_composite = new FormData();
		fd_composite.right = new FormAttachment(100, -6);
		fd_composite.top = new FormAttachment(0, 10);
		fd_composite.left = new FormAttachment(0, 10);
		composite.setLayoutData(fd_composite);

		Button btnAdd = new Button(grpAttachments, SWT.NONE);
		btnAdd.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			}
		});
		fd_composite.bottom = new FormAttachment(btnAdd, -6);
		// Each chosen file appends one row holding its full path, plus a check button placed in
		// the Delete column by a TableEditor and recorded in buts. A cancelled dialog returns null
		// and adds nothing, and the same file can be added more than once.
		btnAdd.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
				fd.setText("Open");
				fd.setFilterPath(System.getProperty("user.home"));
				String[] filterExt = { "*.*", "*.doc", "*.rtf", "*.pdf", "*.txt" };
				fd.setFilterExtensions(filterExt);
				String selected = fd.open();

				if (selected != null) {
					TableItem ti = new TableItem(fileTable, SWT.NONE);
					ti.setText(selected);  
					final TableEditor editor = new TableEditor(fileTable);
					final Button b = new Button(fileTable,SWT.CHECK);
					b.setToolTipText("Check if you want to omit this attachment.");
					b.pack();
					buts.add(b);
					// The editor's minimum width is the button's packed width, so the check box is
					// never squeezed narrower and stays centred in the cell.
					editor.minimumWidth = b.getSize().x;
					editor.horizontalAlignment = SWT.CENTER;
					editor.setEditor(b,ti,1);
				}
			}
		});
		FormData fd_btnAdd = new FormData();
		fd_btnAdd.bottom = new FormAttachment(100, -6);
		// Add is 80 pixels wide and right-aligned with the table holder; the blue note below the
		// table takes the space to its left.
		fd_btnAdd.left = new FormAttachment(composite, -80);
		fd_btnAdd.right = new FormAttachment(composite, 0, SWT.RIGHT);
		btnAdd.setLayoutData(fd_btnAdd);
		btnAdd.setText("Add");

		fileTable = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION);
		fileTable.setHeaderVisible(true);
		fileTable.setLinesVisible(true);

		tblclmnFileName = new TableColumn(fileTable, SWT.NONE);
		tblclmnFileName.setWidth(100);
		tblclmnFileName.setText("File Name");
		
		tblclmnDelete = new TableColumn(fileTable, SWT.NONE);
		tblclmnDelete.setWidth(50);
		tblclmnDelete.setText("Delete");
		
		Label lblmLimitPer = new Label(grpAttachments, SWT.NONE);
		lblmLimitPer.setAlignment(SWT.CENTER);
		lblmLimitPer.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLUE));
		FormData fd_lblmLimitPer = new FormData();
		fd_lblmLimitPer.right = new FormAttachment(btnAdd, -6);
		fd_lblmLimitPer.top = new FormAttachment(composite, 6);
		fd_lblmLimitPer.left = new FormAttachment(composite, 0, SWT.LEFT);
		lblmLimitPer.setLayoutData(fd_lblmLimitPer);
		lblmLimitPer.setText("2M limit per attached file.");
		// Save's top is 31 pixels and its bottom 6 pixels above the window's bottom, so it is 25
		// pixels tall.
		fd_btnSave.top = new FormAttachment(100, -31);
		btnSave.setLayoutData(fd_btnSave);
		btnSave.setText("Save");
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
