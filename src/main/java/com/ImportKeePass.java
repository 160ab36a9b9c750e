/*
 * Shows a window that loads a KeePass text export into a checkable table and writes the checked
 * rows into the groups, accounts and passwds tables over the shared connection `vg.conn`. The
 * Browse arrow opens a file dialog, then `readKeePass` parses the file into `KeePassData` entries,
 * and `addEntry` turns each entry into a checked table row. The Import button runs `importIt`,
 * which finds or creates each row's group, inserts the account, and then inserts its password
 * along with values taken from `canvas`. The window then closes. `open(Display)` runs the event
 * loop until the window is disposed and returns whether anything was imported. Column indexes 0 to
 * 5 (group, name, login, password, URL, notes) come from the order the columns are created, and
 * both `addEntry` and `importIt` depend on that order.
 */
package com;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class ImportKeePass extends Shell {
	/**
	 * Stays false unless `importIt` stores at least one row, so Cancel or a failed import makes
	 * `open(Display)` return false.
	 */
	private boolean okFlag = false;
	private Text fileName;
	private Table importTable;
	private TableColumn tblclmnName;
	private TableColumn tblclmnLogin;
	private TableColumn tblclmnUrl;
	private Composite composite;
	private TableColumn tblclmnPassword;
	private TableColumn tblclmnNotes;
	private TableColumn tblclmnGroup;
	private Menu menu;
	private MenuItem mntmSelectAll;
	private MenuItem mntmUnselectAll;
	/**
	 * Supplied by the caller and reused for every imported password: it is cleared, given the
	 * password, and then read for the cells and hexs columns.
	 */
	private PaintCanvas canvas = null;
	private VlGlobal vg = VlGlobal.getInstance();

	public ImportKeePass(Display display, PaintCanvas c) {
		super(display, SWT.SHELL_TRIM);
		canvas = c;
		setImage(SWTResourceManager.getImage(ImportKeePass.class, "/images/vl.png"));
		createContents();
	}

	/**
	 * Blocks the caller by pumping events until the window is disposed, which happens on Cancel or
	 * at the end of `importIt`, and then reports `okFlag`.
	 */
	public boolean open(Display d) {
		open();

		while (!isDisposed()) {
			if (!d.readAndDispatch()) d.sleep();
		}

		return okFlag;
	}

	protected void createContents() {
		setText("Import KeePass");
		setSize(625, 329);
		setLayout(new FormLayout());

		Button btnClose = new Button(this, SWT.NONE);
		btnClose.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		// Pins Cancel to the bottom-right corner as a 70 by 25 pixel button with a 6-pixel margin.
		FormData fd_btnClose = new FormData();
		fd_btnClose.bottom = new FormAttachment(100, -6);
		fd_btnClose.right = new FormAttachment(100, -6);
		fd_btnClose.top = new FormAttachment(100, -31);
		fd_btnClose.left = new FormAttachment(100, -76);
		btnClose.setLayoutData(fd_btnClose);
		btnClose.setText("Cancel");
		
		Label lblFile = new Label(this, SWT.NONE);
		FormData fd_lblFile = new FormData();
		fd_lblFile.top = new FormAttachment(0, 10);
		fd_lblFile.left = new FormAttachment(0, 6);
		
		lblFile.setLayoutData(fd_lblFile);
		lblFile.setText("File:");
		
		fileName = new Text(this, SWT.BORDER);
		FormData fd_fileName = new FormData();
		fd_fileName.top = new FormAttachment(0, 6);
		fd_fileName.left = new FormAttachment(0, 65);
		fileName.setLayoutData(fd_fileName);
		
		Button btnBrowse = new Button(this, SWT.ARROW);
		btnBrowse.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
				fd.setText("Open");
				fd.setFilterPath(System.getProperty("user.home"));
				String[] filterExt = { "*.txt", "*.*" };
				fd.setFilterExtensions(filterExt);
				// A null result means the dialog was dismissed, and then nothing is read.
				String selected = fd.open();
				if (selected != null) {
					fileName.setText(selected);
					// `readKeePass` never clears the table, so choosing a second file appends its
					// rows after the first file's rows.
					readKeePass();
				}
			}
		});
		fd_fileName.right = new FormAttachment(btnBrowse, -6);
		FormData fd_btnBrowse = new FormData();
		// The left edge is 17 pixels before Cancel's right edge and the right edge lines up with
		// Cancel's, which gives the arrow a width of 17 pixels.
		fd_btnBrowse.left = new FormAttachment(btnClose, -17);
		fd_btnBrowse.right = new FormAttachment(btnClose, 0, SWT.RIGHT);
		fd_btnBrowse.bottom = new FormAttachment(fileName, 21);
		fd_btnBrowse.top = new FormAttachment(fileName, 0, SWT.TOP);
		btnBrowse.setLayoutData(fd_btnBrowse);
		btnBrowse.setText("New Button");
		
		Button btnImport = new Button(this, SWT.NONE);
		btnImport.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				importIt();
			}
		});
		FormData fd_btnImport = new FormData();
		// Import is 25 pixels tall, shares Cancel's bottom edge, and spans 70 pixels from the File
		// label's left edge.
		fd_btnImport.top = new FormAttachment(btnClose, -25);
		fd_btnImport.bottom = new FormAttachment(btnClose, 0, SWT.BOTTOM);
		fd_btnImport.right = new FormAttachment(lblFile, 70);
		fd_btnImport.left = new FormAttachment(lblFile, 0, SWT.LEFT);
		btnImport.setLayoutData(fd_btnImport);
		btnImport.setText("Import");
		
		composite = new Composite(this, SWT.NONE);
		FillLayout fl_composite = new FillLayout(SWT.HORIZONTAL);
		composite.setLayout(fl_composite);
		FormData fd_composite = new FormData();
		fd_composite.bottom = new FormAttachment(btnClose, -6);
		fd_composite.right = new FormAttachment(100, -6);
		// The composite fills the space between the file field and the buttons, and its FillLayout
		// makes the table take all of it.
		fd_composite.top = new FormAttachment(fileName, 6);
		fd_composite.left = new FormAttachment(0, 6);
		composite.setLayoutData(fd_composite);
		
		importTable = new Table(composite, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION);
		importTable.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Rectangle area = composite.getClientArea();
				Point size = importTable.computeSize(SWT.DEFAULT,
						SWT.DEFAULT);
				ScrollBar vBar = importTable.getVerticalBar();
				int width = area.width
						- importTable.computeTrim(0, 0, 0, 0).width
						- 5;
				int staticColumnWidth = tblclmnName.getWidth();
				staticColumnWidth += tblclmnLogin.getWidth();
				staticColumnWidth += tblclmnUrl.getWidth();
				staticColumnWidth += tblclmnPassword.getWidth();
				staticColumnWidth += tblclmnGroup.getWidth();
				width -= staticColumnWidth;
				if (size.y > area.height + importTable.getHeaderHeight()) {
					Point vBarSize = vBar.getSize();
					width -= vBarSize.x;
				}
				Point oldSize = importTable.getSize();
				// When the table shrinks, the column is narrowed before the table, and when it
				// grows, the table is widened first, so the columns never exceed the table's width
				// during the change.
				if (oldSize.x > area.width) {
					tblclmnNotes.setWidth(width);
					importTable.setSize(area.width,
							area.height);
				} else {
					importTable.setSize(area.width,
							area.height);
					tblclmnNotes.setWidth(width);
				}
			}
		});
		importTable.setHeaderVisible(true);
		importTable.setLinesVisible(true);
		
		// The creation order sets the column indexes, so reordering these blocks would change
		// which field `addEntry` and `importIt` read and write.
		tblclmnGroup = new TableColumn(importTable, SWT.NONE);
		tblclmnGroup.setWidth(100);
		tblclmnGroup.setText("Group");
		
		tblclmnName = new TableColumn(importTable, SWT.NONE);
		tblclmnName.setWidth(100);
		tblclmnName.setText("Name");
		
		tblclmnLogin = new TableColumn(importTable, SWT.NONE);
		tblclmnLogin.setWidth(100);
		tblclmnLogin.setText("Login");
		
		tblclmnPassword = new TableColumn(importTable, SWT.NONE);
		tblclmnPassword.setWidth(100);
		tblclmnPassword.setText("Password");
		
		tblclmnUrl = new TableColumn(importTable, SWT.NONE);
		tblclmnUrl.setWidth(100);
		tblclmnUrl.setText("URL");
		
		tblclmnNotes = new TableColumn(importTable, SWT.NONE);
		tblclmnNotes.setWidth(100);
		tblclmnNotes.setText("Notes");
		
		// A right-click menu that checks or unchecks every row, since only checked rows are
		// imported.
		menu = new Menu(importTable);
		importTable.setMenu(menu);
		
		mntmSelectAll = new MenuItem(menu, SWT.NONE);
		mntmSelectAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for (TableItem ti : importTable.getItems()) {
					ti.setChecked(true);
				}
			}
		});
		mntmSelectAll.setText("Select All");
		
		mntmUnselectAll = new MenuItem(menu, SWT.NONE);
		mntmUnselectAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for (TableItem ti : importTable.getItems()) {
					ti.setChecked(false);
				}
			}
		});
		mntmUnselectAll.setText("Unselect All");
		
		Label lblTheKeepassExported = new Label(this, SWT.NONE);
		lblTheKeepassExported.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLUE));
		lblTheKeepassExported.setAlignment(SWT.CENTER);
		FormData fd_lblTheKeepassExported = new FormData();
		fd_lblTheKeepassExported.right = new FormAttachment(btnClose, -6);
		// The hint sits at a fixed 265 pixels from the top rather than following the buttons.
		fd_lblTheKeepassExported.top = new FormAttachment(0, 265);
		fd_lblTheKeepassExported.left = new FormAttachment(btnImport, 6);
		lblTheKeepassExported.setLayoutData(fd_lblTheKeepassExported);
		lblTheKeepassExported.setText("The KeePass exported file needs to be in .txt format.");
	}

	/**
	 * Left empty because SWT's default check rejects subclasses of `Shell`.
	 */
	@Override
	protected void checkSubclass() {
	}

	/**
	 * Returns without any message if the path does not exist. An entry starts at a bracketed title
	 * line, and the field lines that follow use a fixed prefix plus one space, which each
	 * `substring` call skips.
	 */
	private void readKeePass() {
		File f = new File(fileName.getText());
		if (!f.exists()) return;
		try {
			// The file is read as UTF-8 no matter what the platform charset is.
			BufferedReader in = new BufferedReader(new FileReader(f, StandardCharsets.UTF_8));
			String str;
			KeePassData kpd = null;
			boolean inNotes = false;
			while ((str = in.readLine()) != null) {
				// KeePass starts its text export with a byte-order mark.
				if (str.startsWith("\uFEFF")) str = str.substring(1);
				// A "[Sample Entry]" header ends the entry being built, and the lines after it,
				// notes included, are ignored until the next header.
				if ("[Sample Entry]".equals(str)) {
					if (kpd != null) addEntry(kpd);
					kpd = null;
					inNotes = false;
					continue;
				}
				// process the notes first since they can span multiple lines
				if (inNotes && str.length() > 0 && str.charAt(0) != '[') {
					// Blank lines inside notes are lost, because an empty line is never appended
					// here and is then skipped just below.
					kpd.notes += "\n" + str;
				}
				// process fields for the entity
				if (str.length() <= 0) continue;
				if (str.charAt(0) == '[') {
					// save the previous entity off
					if (kpd != null) addEntry(kpd);
					inNotes = false;
					kpd = new KeePassData();
					// Removes the surrounding brackets, for example "[Mail]" becomes "Mail".
					kpd.name = str.substring(1, str.length() - 1);
				} else if (kpd != null) {
					if (str.startsWith("Group:")) {
						// Each index equals the prefix length plus the space after it, for example
						// "Group: Web" becomes "Web" and "User Name: bob" becomes "bob".
						kpd.group = str.substring(7);
					} else if (str.startsWith("User Name:")) {
						kpd.user = str.substring(11);
					} else if (str.startsWith("URL:")) {
						kpd.url = str.substring(5);
					} else if (str.startsWith("Password:")) {
						kpd.passwd = str.substring(10);
					} else if (str.startsWith("Notes:")) {
						inNotes = true;
						// Sets the first notes line, and any following non-bracket lines are added
						// by the append step above.
						kpd.notes = str.substring(7);
					}
				}
			}
			// The last entry has no header after it, so it is saved here at end of file.
			if (kpd != null) addEntry(kpd);
			in.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Writes the fields in column order and checks the row, so by default every parsed entry is
	 * imported.
	 */
	private void addEntry(KeePassData kpd) {
		TableItem ti = new TableItem(importTable, SWT.NONE);
		ti.setText(0, kpd.group);
		ti.setText(1, kpd.name);
		ti.setText(2, kpd.user);
		ti.setText(3, kpd.passwd);
		ti.setText(4, kpd.url);
		ti.setText(5, kpd.notes);
		ti.setChecked(true);
	}

	/**
	 * Handles each checked row in its own try block, so a `SQLException` prints the failing SQL,
	 * skips that row without counting it, and lets the loop continue.
	 */
	private void importIt() {
		int count = 0;
		for (TableItem ti : importTable.getItems()) {
			if (ti.getChecked()) {
				String sql = null;
				try {
					sql = "select * from groups where gname = ?";
					PreparedStatement st = vg.conn.prepareStatement(sql);
					st.setString(1, ti.getText(0));
					ResultSet rs = st.executeQuery();
					int groupid = 0;
					// A `groupid` of 0 means no group has that name, and if several match, the
					// first row returned is used.
					if (rs.next()) groupid = rs.getInt("groupid");
					rs.close();
					st.close();
					if (groupid == 0) {
						Timestamp ts = new Timestamp(System.currentTimeMillis());
						sql = "insert into groups(gname, tstamp) values (?, ?)";
						st = vg.conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
						st.setString(1, ti.getText(0));
						// The groups timestamp is stored as the text form of the `Timestamp`,
						// while the passwds insert below binds a real timestamp.
						st.setString(2, ts.toString());
						st.executeUpdate();
						rs = st.getGeneratedKeys();
						if (rs.next()) groupid = rs.getInt(1);
						rs.close();
						st.close();
					}
					int accountid = 0;
					Timestamp ts = new Timestamp(System.currentTimeMillis());
					sql = "insert into accounts(aname, groupid, url, loginid, comment, tstamp) values (?, ?, ?, ?, ?, ?)";
					st = vg.conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
					// The name and the notes have single quotes replaced with "&#39;" before
					// storage. The URL, login and password are stored as typed.
					st.setString(1, ti.getText(1).replaceAll("'", "&#39;"));
					st.setInt(2, groupid);
					// The URL comes from column 4 and the login from column 2, following the
					// column creation order rather than the order of the insert.
					st.setString(3, ti.getText(4));
					st.setString(4, ti.getText(2));
					st.setString(5, ti.getText(5).replaceAll("'", "&#39;"));
					st.setString(6, ts.toString());
					st.executeUpdate();
					rs = st.getGeneratedKeys();
					if (rs.next()) accountid = rs.getInt(1);
					rs.close();
					st.close();
					// insert passwd
					if (accountid > 0 && ti.getText(3).length() > 0) {
						// Clearing first makes `getCells` and `getLetters` reflect only this row's
						// password, and the password is skipped when the account key is missing or
						// the text is empty.
						canvas.clearIt();
						canvas.setPassword(ti.getText(3));
						PreparedStatement pst = vg.conn.prepareStatement("insert into passwds(groupid, accountid, passwd, cells, hexs, tstamp) values (?, ?, ?, ?, ?, ?)");
						pst.setInt(1, groupid);
						pst.setInt(2, accountid);
						pst.setString(3, ti.getText(3));
						pst.setString(4, canvas.getCells());
						pst.setString(5, canvas.getLetters());
						ts = new Timestamp(System.currentTimeMillis());
						pst.setTimestamp(6, ts);
						pst.executeUpdate();
						pst.close();
					}
					// Reached only when every statement for the row succeeds.
					count++;
				} catch (SQLException e1) {
					System.out.println("SQL: " + sql);
					e1.printStackTrace();
				}
			}
		}
		// okFlag is set when at least one checked row was imported.
		if (count > 0) okFlag = true;
		// Closing disposes the window, which ends the loop in `open(Display)`.
		close();
	}
}
