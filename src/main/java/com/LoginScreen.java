/*
 * Login dialog that collects a password, an optional new-database flag with a retyped password, a
 * database name and a directory, and hands them back as a LoginData. The constructor builds the
 * widgets and fills both combos from the saved "DataBases" entries. open then runs the event loop
 * until the shell is disposed. The Enter key in the password field and the Login button each check
 * the fields. On success they set ld and close the shell; otherwise they leave ld null and report
 * the problem.
 */
package com;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class LoginScreen extends Shell {

	private Text passwordText;

	private Label lblVersion;
	private Label lblStatus;
	/**
	 * Result returned by open. Only the Enter and Login handlers set it, and they reset it to null
	 * on each refused attempt, so closing the window or pressing Cancel without an accepted login
	 * returns null.
	 */
	private LoginData ld = null;
	private VlGlobal vg = VlGlobal.getInstance();
	private Combo dirCombo;
	private Button btnCreateNewDatabase;
	private Button btnCancel;
	private Button btnLogin;
	private Button btnBrowse;
	private Combo nameCombo;
	private Label lblRetype;
	private Text retypeText;

	public LoginScreen(Display display) {
		super(display, SWT.SHELL_TRIM);
		setImage(SWTResourceManager.getImage(LoginScreen.class, "/images/vl.png"));
		createContents();
		lblVersion.setText(vg.getVersion());
		setTabList(new Control[] { passwordText, btnCreateNewDatabase, dirCombo, btnBrowse, btnLogin, btnCancel });
		// Each saved entry is a full file path. Its parent becomes a directory choice, and its
		// file name becomes a name choice with any trailing ".vldb" (5 characters) dropped; e.g. a
		// path ending in "/data/work.vldb" gives directory "/data" and name "work". The entry
		// under key "current" also preselects both combos.
		if (vg.info.sectionExists("DataBases")) {
			Object keys[] = vg.info.getSectionKeys("DataBases");
			String name;
			for (Object key : keys) {
				String path = vg.info.getSectionValueAsString("DataBases", key);
				File file = new File(path);
				String dir = file.getParent();
				String fileName = file.getName();
				dirCombo.add(dir);
				if (fileName.endsWith(".vldb")) {
					name = fileName.substring(0, fileName.length() - 5);
					nameCombo.add(name);
				} else {
					nameCombo.add(fileName);
				}
				if ("current".equals(key)) {
					dirCombo.setText(dir);
					if (fileName.endsWith(".vldb")) {
						nameCombo.setText(fileName.substring(0, fileName.length() - 5));
					} else {
						nameCombo.setText(fileName);
					}
				}
			}
		}
	}

	/**
	 * Standard SWT loop that blocks until close() disposes the shell. It then returns ld: the
	 * accepted LoginData, or null if none was accepted.
	 */
	public LoginData open(Display display) {
		open();
		while (!isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return ld;
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("Login Screen");
		setSize(450, 208);
		// Four columns, with empty Labels padding each row to four cells. The rows are: password
		// and checkbox; retype; name; directory (combo spans two, plus browse); status and
		// version, two cells each; Login and Cancel, two cells each.
		setLayout(new GridLayout(4, false));

		Label lblPassword = new Label(this, SWT.NONE);
		GridData gd_lblPassword = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_lblPassword.widthHint = 74;
		lblPassword.setLayoutData(gd_lblPassword);
		lblPassword.setText("Password:");

		passwordText = new Text(this, SWT.BORDER | SWT.PASSWORD);
		passwordText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter is a shortcut for login but runs its own checks: it requires at least 10
				// characters, and the same retype when creating a new database. A refused login
				// leaves ld null.
				if (e.keyCode == SWT.CR) {
					ld = new LoginData();
					ld.passwd = passwordText.getText();
					if (ld.passwd.length() < 10) {
						MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
						mb.setText("User Error");
						mb.setMessage("Password much be at lest 10 characters long.");
						mb.open();
						ld = null;
						return;
					}
					ld.createNewDb = btnCreateNewDatabase.getSelection();
					if (ld.createNewDb && !retypeText.getText().equals(ld.passwd)) {
						lblStatus.setText("Password and retype field do not match.");
						ld = null;
						return;
					}
					if (ld.passwd != null && ld.passwd.length() > 0) {
						ld.directory = dirCombo.getText();
						if (ld.directory == null || ld.directory.length() <= 0) {
							lblStatus.setText("Must select a database directory.");
							ld = null;
							return;
						}
						ld.name = nameCombo.getText();
						if (ld.name == null || ld.name.length() <= 0) {
							lblStatus.setText("Must select a database name.");
							ld = null;
							return;
						}
						// The name is stored as a file name, so "work" becomes "work.vldb" while
						// "work.vldb" is kept as is.
						if (!ld.name.endsWith(".vldb")) {
							ld.name += ".vldb";
						}
						// close() disposes the shell, which ends the loop in open with ld filled.
						close();
					} else {
						lblStatus.setText("Password is blank.");
					}
				}
			}
		});
		passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		btnCreateNewDatabase = new Button(this, SWT.CHECK);
		// The retype field is enabled only while "Create new database" is ticked, by mouse or
		// keyboard.
		btnCreateNewDatabase.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (btnCreateNewDatabase.getSelection()) {
					lblRetype.setEnabled(true);
					retypeText.setEnabled(true);
				} else {
					lblRetype.setEnabled(false);
					retypeText.setEnabled(false);
				}
			}
		});
		btnCreateNewDatabase.setText("Create new database");
		// Spacer that completes the first four-column row.
		new Label(this, SWT.NONE);

		lblRetype = new Label(this, SWT.NONE);
		lblRetype.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRetype.setEnabled(false);
		lblRetype.setText("ReType:");

		retypeText = new Text(this, SWT.BORDER | SWT.PASSWORD);
		retypeText.setEnabled(false);
		retypeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);

		Label lblDbName = new Label(this, SWT.NONE);
		lblDbName.setText("DB Name:");

		// Editable, so a new name can be typed as well as picked from the saved list.
		nameCombo = new Combo(this, SWT.NONE);
		nameCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);

		Label lblDirectory = new Label(this, SWT.NONE);
		lblDirectory.setText("Directory:");

		// Read-only: a directory can come only from the saved entries or from the browse dialog.
		dirCombo = new Combo(this, SWT.READ_ONLY);
		GridData gd_dirCombo = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_dirCombo.widthHint = 304;
		dirCombo.setLayoutData(gd_dirCombo);

		btnBrowse = new Button(this, SWT.ARROW);
		btnBrowse.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// The dialog starts in a folder under the user's home directory. open() returns
				// null when cancelled, which leaves the combo unchanged; a chosen directory is
				// added to the list and selected.
				DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN);
				dialog.setText("Open");
				dialog.setFilterPath(System.getProperty("user.home") + File.separator + "VaultLocker");
				String selected = dialog.open();
				if (selected != null) {
					dirCombo.add(selected);
					dirCombo.setText(selected);
				}
			}
		});
		btnBrowse.setText("New Button");
		lblStatus = new Label(this, SWT.NONE);
		lblStatus.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLUE));
		lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

		lblVersion = new Label(this, SWT.NONE);
		lblVersion.setAlignment(SWT.CENTER);
		lblVersion.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		btnLogin = new Button(this, SWT.NONE);
		btnLogin.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Checks run in this order: blank password; then, only when creating, an empty or
				// mismatched retype; then directory; then name. The first failure is shown on the
				// status label and clears ld. Unlike the Enter path, no minimum length is required
				// here.
				ld = new LoginData();
				ld.passwd = passwordText.getText();
				ld.createNewDb = btnCreateNewDatabase.getSelection();
				if (ld.passwd != null && ld.passwd.length() > 0) {
					if (ld.createNewDb) {
						String retype = retypeText.getText();
						if (retype == null || retype.length() <= 0) {
							lblStatus.setText("Must retype password in retype field.");
							ld = null;
							return;
						}
						if (!retype.equals(ld.passwd)) {
							lblStatus.setText("Password and retype field do not match.");
							ld = null;
							return;
						}
					}
					ld.directory = dirCombo.getText();
					if (ld.directory != null && ld.directory.length() > 0) {
						ld.name = nameCombo.getText();
						if (ld.name == null || ld.name.length() <= 0) {
							lblStatus.setText("Must give a database name.");
							ld = null;
							return;
						}
						if (!ld.name.endsWith(".vldb")) {
							ld.name += ".vldb";
						}
						close();
					} else {
						lblStatus.setText("Must select a database.");
						ld = null;
					}
				} else {
					lblStatus.setText("Password is blank.");
					ld = null;
				}
			}
		});
		GridData gd_btnLogin = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gd_btnLogin.widthHint = 100;
		btnLogin.setLayoutData(gd_btnLogin);
		btnLogin.setText("Login");

		btnCancel = new Button(this, SWT.NONE);
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		GridData gd_btnCancel = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1);
		gd_btnCancel.widthHint = 100;
		btnCancel.setLayoutData(gd_btnCancel);
		btnCancel.setText("Cancel");
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
