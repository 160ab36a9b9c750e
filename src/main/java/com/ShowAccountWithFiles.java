/*
 * Shows one account in an SWT window, lets the user edit its fields, add attachment files and tick
 * stored files for deletion, and hands the edits back as an AccountData. The constructor builds
 * the widgets and fills the group list; setKeyId then reads the account row and its file rows
 * through the connection held by VlGlobal and fills the fields and table. open(Display) blocks in
 * the event loop until the shell is disposed and returns data, which stays null unless Update
 * passes its check. Each table row is added together with its check button, keeping buts in step
 * with the rows.
 */
package com;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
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

public class ShowAccountWithFiles extends Shell {
	/**
	 * Result returned by open; set only by the Update handler and put back to null when the
	 * account name is blank.
	 */
	AccountData data = null;
	private Text accountName;
	private Text accountUrl;
	private Text loginId;
	private Text notesText;
	private Combo groupCombo;
	/**
	 * Keys and text of the account on show; setKeyId fills the ids and text fields, setKeyName the
	 * group name.
	 */
	private InfoData infoData = new InfoData();
	/**
	 * Filled in the same order as groupCombo's items, so combo index i pairs with groupIds.get(i).
	 */
	private ArrayList<Integer> groupIds = new ArrayList<Integer>();
	/**
	 * One check button per fileTable row, appended in row order by fillFileTable and the Add
	 * button; Update reads button i for row i.
	 */
	private ArrayList<Button> buts = new ArrayList<Button>();
	/**
	 * Shared instance whose conn runs every query in this class.
	 */
	private VlGlobal vg = VlGlobal.getInstance();
	private Table fileTable;
	private TableColumn tblclmnFileName;
	private TableColumn tblclmnDelete;
	
	/**
	 * Create the shell.
	 * @param display
	 */
	public ShowAccountWithFiles(Display display) {
		super(display, SWT.SHELL_TRIM);
		setImage(SWTResourceManager.getImage(ShowAccountWithFiles.class, "/images/vl.png"));
		// createContents must run first because fillGroupCombo adds items to groupCombo, which it
		// creates.
		createContents();
		fillGroupCombo();
	}
	
	/**
	 * The call returns only once the shell is disposed, which close() does from either button or
	 * the window frame.
	 */
	public AccountData open(Display display) {
		this.open();
		while (!this.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return data;
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("Show Account");
		setSize(570, 590);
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
		lblName.setText("Account Name:");
		
		accountName = new Text(grpAccount, SWT.BORDER);
		FormData fd_accountName = new FormData();
		fd_accountName.left = new FormAttachment(lblName, 6);
		accountName.setLayoutData(fd_accountName);
		
		Label lblUrl = new Label(grpAccount, SWT.NONE);
		FormData fd_lblUrl = new FormData();
		fd_lblUrl.top = new FormAttachment(accountName, 6);
		fd_lblUrl.left = new FormAttachment(lblName, 0, SWT.LEFT);
		lblUrl.setLayoutData(fd_lblUrl);
		lblUrl.setText("URL:");
		
		accountUrl = new Text(grpAccount, SWT.BORDER);
		FormData fd_accountUrl = new FormData();
		fd_accountUrl.left = new FormAttachment(accountName, 0, SWT.LEFT);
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
		fd_loginId.left = new FormAttachment(accountUrl, 0, SWT.LEFT);
		fd_loginId.right = new FormAttachment(accountUrl, 0, SWT.RIGHT);
		fd_loginId.top = new FormAttachment(accountUrl, 6);
		loginId.setLayoutData(fd_loginId);
		
		Label lblDesc = new Label(grpAccount, SWT.NONE);
		FormData fd_lblDesc = new FormData();
		fd_lblDesc.top = new FormAttachment(loginId, 6);
		fd_lblDesc.left = new FormAttachment(lblLoginId, 0, SWT.LEFT);
		lblDesc.setLayoutData(fd_lblDesc);
		lblDesc.setText("Notes:");
		
		notesText = new Text(grpAccount, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		FormData fd_notesText = new FormData();
		fd_notesText.left = new FormAttachment(loginId, 0, SWT.LEFT);
		// The notes box ends 224 pixels above the group's bottom, leaving that band for the
		// Attachments group, which runs from the notes box down to the bottom.
		fd_notesText.bottom = new FormAttachment(100, -224);
		fd_notesText.right = new FormAttachment(loginId, 0, SWT.RIGHT);
		fd_notesText.top = new FormAttachment(loginId, 6);
		notesText.setLayoutData(fd_notesText);
		
		Button btnCancel = new Button(this, SWT.NONE);
		// Set here rather than with the other attachments because the Cancel button it refers to
		// only now exists; the group ends 6 pixels above it.
		fd_grpAccount.bottom = new FormAttachment(btnCancel, -6);
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		FormData fd_btnCancel = new FormData();
		// Left edge 75 pixels before the group's right edge and right edge on it, so Cancel is 75
		// pixels wide and right-aligned.
		fd_btnCancel.left = new FormAttachment(grpAccount, -75);
		fd_btnCancel.right = new FormAttachment(grpAccount, 0, SWT.RIGHT);
		btnCancel.setLayoutData(fd_btnCancel);
		btnCancel.setText("Cancel");
		
		Button btnUpdate = new Button(this, SWT.NONE);
		// Top is 25 pixels above Update's bottom edge and bottom matches it, giving Cancel the
		// same 25-pixel height and row as Update.
		fd_btnCancel.top = new FormAttachment(btnUpdate, -25);
		fd_btnCancel.bottom = new FormAttachment(btnUpdate, 0, SWT.BOTTOM);
		btnUpdate.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				data = new AccountData();
				// The combo is read-only, so gName is one of the loaded group names or empty if
				// none was chosen.
				data.gName = groupCombo.getText();
				// Single quotes in the name and notes become the HTML entity &#39;, so "Bob's" is
				// stored as "Bob&#39;s". URL and login are passed on unchanged.
				data.aName =  accountName.getText().replaceAll("'", "&#39;");
				data.url = accountUrl.getText();
				data.login = loginId.getText();
				data.comment = notesText.getText().replaceAll("'", "&#39;");
				// Checked after the quote replacement, so only an empty name is rejected, and data
				// is set back to null.
				if ( (data.aName == null) || (data.aName.length() <= 0) ) {
					MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
					mb.setText("User Error");
					mb.setMessage("Account name field is blank.");
					mb.open();
					data = null;
					return;
				}
				// Row i gives the path or stored file name, the state of its Delete check box and
				// its stored file id; rows added with Add carry no "fid" value, so getData returns
				// null and a null id is added for them.
				TableItem[] tis = fileTable.getItems();
				for (int i = 0; i < tis.length; i++) {
					TableItem ti = tis[i];
					data.attachments.add(ti.getText(0));
					data.flags.add(buts.get(i).getSelection());
					data.fids.add((Integer)ti.getData("fid"));
				}
				close();
			}
		});
		FormData fd_btnUpdate = new FormData();
		fd_btnUpdate.bottom = new FormAttachment(100, -6);
		// Update spans 75 pixels from the group's left edge.
		fd_btnUpdate.right = new FormAttachment(grpAccount, 75);
		fd_btnUpdate.left = new FormAttachment(grpAccount, 0, SWT.LEFT);
		
		Label lblGroup = new Label(grpAccount, SWT.NONE);
		fd_lblName.left = new FormAttachment(lblGroup, 0, SWT.LEFT);
		FormData fd_lblGroup = new FormData();
		fd_lblGroup.top = new FormAttachment(0, 6);
		fd_lblGroup.left = new FormAttachment(lblName, 0, SWT.LEFT);
		lblGroup.setLayoutData(fd_lblGroup);
		lblGroup.setText("Group Name:");
		
		// Read-only, so the user can only pick names loaded by fillGroupCombo.
		groupCombo = new Combo(grpAccount, SWT.BORDER | SWT.READ_ONLY);
		fd_accountName.top = new FormAttachment(groupCombo, 6);
		fd_accountName.right = new FormAttachment(100, -6);
		fd_lblName.top = new FormAttachment(groupCombo, 6);
		FormData fd_groupCombo = new FormData();
		fd_groupCombo.left = new FormAttachment(lblName, 6);
		// The combo stops 204 pixels short of the group's right edge.
		fd_groupCombo.right = new FormAttachment(100, -204);
		fd_groupCombo.top = new FormAttachment(lblGroup, 0, SWT.TOP);
		groupCombo.setLayoutData(fd_groupCombo);
		
		Group grpAttachments = new Group(grpAccount, SWT.NONE);
		grpAttachments.setText("Attachments");
		grpAttachments.setLayout(new FormLayout());
		FormData fd_grpAttachments = new FormData();
		fd_grpAttachments.bottom = new FormAttachment(100);
		fd_grpAttachments.right = new FormAttachment(100, -6);
		fd_grpAttachments.top = new FormAttachment(notesText, 6);
		fd_grpAttachments.left = new FormAttachment(lblDesc, 0, SWT.LEFT);
		grpAttachments.setLayoutData(fd_grpAttachments);
		
		final Composite composite = new Composite(grpAttachments, SWT.NONE);
		// Keeps the File Name column filling the space the Delete column and any vertical scroll
		// bar leave free. For a client area 500 wide, a table trim of 4 and Delete at 50, the name
		// column gets 500 - 4 - 5 - 50 = 441, less the scroll bar width when rows overflow.
		composite.addControlListener(new ControlAdapter() {
		      public void controlResized(final ControlEvent e) {
		        final Rectangle area = composite.getClientArea();
		        final Point size = fileTable.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		        final ScrollBar vBar = fileTable.getVerticalBar();
		        int width = area.width - fileTable.computeTrim(0, 0, 0, 0).width - 5;
		        width -= tblclmnDelete.getWidth();
		        // Rows need more height than the area plus header, so a vertical bar is shown and
		        // its width must come off the column.
		        if (size.y > area.height + fileTable.getHeaderHeight()) {
		          final Point vBarSize = vBar.getSize();
		          width -= vBarSize.x;
		        }
		        final Point oldSize = fileTable.getSize();
		        // When shrinking, the column narrows before the table does, and when growing the
		        // table widens first, so the column never outgrows the table mid-change.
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
		fd_composite.left = new FormAttachment(0, 6);
		composite.setLayoutData(fd_composite);
		
		fileTable = new Table(composite, SWT.BORDER | SWT.FULL_SELECTION);
		fileTable.setHeaderVisible(true);
		fileTable.setLinesVisible(true);
		
		tblclmnFileName = new TableColumn(fileTable, SWT.NONE);
		tblclmnFileName.setWidth(100);
		tblclmnFileName.setText("File Name");
		
		tblclmnDelete = new TableColumn(fileTable, SWT.NONE);
		tblclmnDelete.setWidth(50);
		tblclmnDelete.setText("Delete");
		
		// On a chosen file, adds a row holding the full path and a centred check box in column 1;
		// the row has no file id because the file is not yet stored.
		Button btnAdd = new Button(grpAttachments, SWT.NONE);
		btnAdd.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
				fd.setText("Open");
				fd.setFilterPath(System.getProperty("user.home"));
				// "*.*" comes first so the dialog lists every file by default.
				String[] filterExt = { "*.*", "*.doc", "*.rtf", "*.pdf", "*.txt" };
				fd.setFilterExtensions(filterExt);
				String selected = fd.open();
				if (selected != null) {
					TableEditor editor = new TableEditor(fileTable);
					final TableItem ti = new TableItem(fileTable, SWT.NONE);
					ti.setText(0, selected);
					Button b = new Button(fileTable, SWT.CHECK);
					b.pack();
					buts.add(b);
					// The editor is at least as wide as the packed check box so it is not clipped.
					editor.minimumWidth = b.getSize().x;
					editor.horizontalAlignment = SWT.CENTER;
					editor.setEditor(b, ti, 1);
				}
			}
		});
		// The table area ends 6 pixels above the Add button.
		fd_composite.bottom = new FormAttachment(btnAdd, -6);
		FormData fd_btnAdd = new FormData();
		fd_btnAdd.left = new FormAttachment(composite, -72);
		fd_btnAdd.right = new FormAttachment(composite, 0, SWT.RIGHT);
		fd_btnAdd.bottom = new FormAttachment(100, -6);
		// Add is 25 pixels tall and 72 wide, at the bottom right of the Attachments group.
		fd_btnAdd.top = new FormAttachment(100, -31);
		btnAdd.setLayoutData(fd_btnAdd);
		btnAdd.setText("Add");
		// Top 31 and bottom 6 pixels from the form's bottom give Update a height of 25.
		fd_btnUpdate.top = new FormAttachment(100, -31);
		btnUpdate.setLayoutData(fd_btnUpdate);
		btnUpdate.setText("Update");
	}
	
	/**
	 * Stores both ids, reads the matching accounts row into infoData, then fills the text fields
	 * and the file table in that order. If several rows match, the last one read wins; if none
	 * match, infoData keeps whatever it held before. A null id throws NullPointerException at
	 * intValue, while an SQLException is only printed and the fields are filled anyway.
	 */
	public void setKeyId(Integer groupid, Integer accountid) {
		this.infoData.groupid = groupid;
		this.infoData.accountid = accountid;
		try {
			Statement st = vg.conn.createStatement();
			String sql = "select * from accounts where groupid = " + this.infoData.groupid.intValue() +
					" and accountid = " + this.infoData.accountid.intValue();
			ResultSet rs = st.executeQuery(sql);
			while (rs.next()) {
				infoData.accountName = rs.getString("aname");
				infoData.login = rs.getString("loginid");
				infoData.url = rs.getString("url");
				infoData.notes = rs.getString("comment");
			}
			rs.close();
			st.close();
		} catch (SQLException e) {
			e.printStackTrace(); 
		}	
		fillAccountFields();
		fillFileTable();
	}
	
	/**
	 * Stores both names but only the group name reaches the screen, by setting the combo text; a
	 * null group name leaves the combo as it was.
	 */
	public void setKeyName(String groupName, String accountName) {
		this.infoData.groupName = groupName;
		this.infoData.accountName = accountName;
		if (this.infoData.groupName != null) {
			this.groupCombo.setText(this.infoData.groupName);
		}
	}
	
	/*
	 * Helper methods
	 */
	public void fillGroupCombo() {
		try {
			Statement st = vg.conn.createStatement();
			String sql = "select * from groups";
			ResultSet rs = st.executeQuery(sql);
			while (rs.next()) {
				String gn = rs.getString("gname");
				Integer gid = rs.getInt("groupid");
				groupIds.add(gid);
				groupCombo.add(gn);
			}	
			rs.close();
			st.close();
		} catch (SQLException e) {
			e.printStackTrace(); 
		}		
	}
	/**
	 * Turns each files row for the current group and account into a table row with its file id
	 * stored under "fid" and a Delete check box, built the same way as in the Add handler.
	 */
	private void fillFileTable() {
		try {
			Statement st = vg.conn.createStatement();
			String sql = "select * from files where groupid = " + this.infoData.groupid.intValue() +
					" and accountid = " + this.infoData.accountid.intValue();
			ResultSet rs = st.executeQuery(sql);
			while (rs.next()) {
				int fileid = rs.getInt("fileid");
				String filename = rs.getString("filename");
				TableItem ti = new TableItem(fileTable, SWT.NONE);
				ti.setText(filename);
				// Stored as an Integer by autoboxing, which is what the Update handler casts it
				// back to.
				ti.setData("fid", fileid);
				TableEditor editor = new TableEditor(fileTable);
				Button b = new Button(fileTable, SWT.CHECK);
				b.pack();
				buts.add(b);
				editor.minimumWidth = b.getSize().x;
				editor.horizontalAlignment = SWT.CENTER;
				editor.setEditor(b, ti, 1);
			}	
			rs.close();
			st.close();
		} catch (SQLException e) {
			e.printStackTrace(); 
		}	
	}
	/**
	 * Copies the text read by setKeyId into the four edit fields.
	 */
	private void fillAccountFields() {
		accountName.setText(infoData.accountName);
		accountUrl.setText(infoData.url);
		loginId.setText(infoData.login);
		notesText.setText(infoData.notes);
	}
	
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
