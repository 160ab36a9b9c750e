/*
 * Runs the main window of a password manager: it logs into a password-encrypted embedded Derby
 * database, lists groups and their accounts in a two-level tree, and builds passwords by clicking
 * or dragging over a letter grid, storing one per account. main creates the shell, whose
 * constructor repeats the login dialog until validateLogin opens the database; createContents then
 * wires every widget and fillGroupTree loads the tree. All queries use vg.conn, and each tree item
 * keeps its database id under the key "id" for the handlers to read back. The masked and clear
 * password fields are kept equal, and the password is copied to the clipboard whenever it is
 * loaded or changed.
 */
package com;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

public class VaultLocker extends Shell {

	/**
	 * Grid of letters the password is drawn on; clicks and drags append the letter under the
	 * pointer, and its cells and letters strings are stored beside the password by Save and
	 * restored from the passwds row.
	 */
	private PaintCanvas canvas;

	/**
	 * Masked member of the password stack and the one shown at start; the paths that change the
	 * password set it and passwdText2 to the same text, and its text is what Save stores.
	 */
	private Text passwdText1;

	/**
	 * True only between a left-button press and its release on the canvas; mouse moves append
	 * letters only while it is set.
	 */
	private boolean mouseDown = false;

	/**
	 * Position of the last left-button press; a release at exactly the same point counts as a
	 * click and adds one letter.
	 */
	private Point lastPoint = null;

	/**
	 * Static so main can read it after the constructor returns; set when the login dialog returns
	 * null or an abort, and reused by the Open DB and New DB handlers.
	 */
	private static boolean loginFailed = false;

	/**
	 * Two-level tree: top-level items are groups and their children are accounts, so
	 * getParentItem() == null is the test for a group throughout the handlers.
	 */
	private Tree accountsTree;

	private Composite treeComp;

	/**
	 * First column, holding group and account names; its width is subtracted when the URL column
	 * is stretched.
	 */
	private TreeColumn trclmnGroup;

	/**
	 * URL column, resized by the tree composite's resize listener to fill the rest of the width.
	 */
	private TreeColumn trclmnUrl;

	/**
	 * Account item last selected by a search; Find next resumes after it, and it is reset to null
	 * when the search text changes or the tree is clicked, so the next search starts at the top.
	 */
	private TreeItem lastMatch = null;

	/**
	 * Shared instance from VlGlobal.getInstance(); this class uses its conn for every query, its
	 * loginData for the open database and its info for the settings file.
	 */
	private VlGlobal vg = VlGlobal.getInstance();

	private Text searchText;

	/**
	 * Shows the password length, refreshed wherever the password text changes.
	 */
	private Label lblCount;

	/**
	 * Read-only status line for the outcome of add, delete, save and password-change actions.
	 */
	private Text messageText;

	/**
	 * Enabled whenever the password may have changed; Save and Abort disable it again.
	 */
	private Button btnSave;

	private Savepoint savePoint = null;

	/**
	 * System clipboard; it receives the current password on each load, click, drag or generate,
	 * and is cleared when the password is cleared.
	 */
	private Clipboard cb = null;

	/**
	 * Kept disabled until Ctrl+D is followed by Ctrl+E within two seconds, as checked by the
	 * display key filter in the constructor.
	 */
	private MenuItem mntmDebug;

	private MenuItem mntmHelp;

	private Menu menuBar;

	/**
	 * Time of the last Ctrl+D, or null; Ctrl+E compares against it and then clears it.
	 */
	private Date lastDate = null;

	/**
	 * Restores the stored password and locks editing again; enabled together with Save.
	 */
	private Button btnAbort;

	/**
	 * Shows the selected group, and the account when one is selected.
	 */
	private Label lblCurrent;

	/**
	 * Clears the canvas and password fields; enabled while a new or cleared password is being
	 * built.
	 */
	private Button btnRefresh;

	/**
	 * Toggles between the masked and clear password fields; its tooltip carries the password text.
	 */
	private Button btnClearText;

	/**
	 * Static reference set by main only after the constructor returns, so logins made during
	 * construction leave the title in vlTitle for createContents to apply.
	 */
	private static VaultLocker shell = null;

	/**
	 * Password text as of the last tree selection, search hit, account add or save; Abort puts it
	 * back into both fields.
	 */
	private String lastPasswd = null;

	/**
	 * New database password returned by the change dialog, or null when that dialog was cancelled.
	 */
	private String changePasswd = null;

	/**
	 * Window title; validateLogin appends the database name in parentheses.
	 */
	private String vlTitle = "Vault Locker";

	/**
	 * Clear-text twin of passwdText1 in the same stack, shown while editing or after the toggle
	 * button.
	 */
	private Text passwdText2;

	/**
	 * Holds both password fields; only layout.topControl is visible, so switching it flips between
	 * masked and clear text.
	 */
	private Composite stack;

	private StackLayout layout = null;

	/**
	 * True while the clear-text field is the one on top.
	 */
	private boolean clearText = false;

	/**
	 * Busy cursor set on the shell while add and account-edit handlers do database work, then
	 * reset to null.
	 */
	private Cursor waitCursor = null;

	/**
	 * Launch the application.
	 * @param args
	 */
	public static void main(String args[]) {
		try {
			Display display = Display.getDefault();
			// The constructor runs the login dialogs itself; when they were closed or aborted it
			// returns before building any widgets, so main must stop here without opening the
			// shell.
			shell = new VaultLocker(display);
			if (loginFailed)
				return;
			shell.open();
			shell.layout();
			// Standard SWT event loop: dispatch pending events and sleep when there are none,
			// until the window is disposed by Quit or closing.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} catch (Exception e) {
			// Any exception from start-up or the loop is only printed, which ends main.
			e.printStackTrace();
		}
	}

	/**
	 * Create the shell.
	 * @param display
	 */
	public VaultLocker(Display display) {
		super(display, SWT.SHELL_TRIM);
		setImage(SWTResourceManager.getImage(VaultLocker.class, "/images/vl.ico"));
		// Closing the window shuts the database down through vg, also when Quit calls close().
		addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				vg.shutdownDB();
			}
		});
		// The clipboard needs only the display, so it exists before login and before any handler
		// copies a password.
		cb = new Clipboard(getDisplay());
		LoginData ld = null;
		// This is loop to allow login failure,
		// then exit main to terminate.
		do {
			// A new login dialog on each pass; validateLogin shows its own error box and returns
			// false on a missing database or wrong password, which loops back here.
			LoginScreen ls = new LoginScreen(display);
			ld = ls.open(display);
			// A closed dialog ends the attempts the same way as an explicit abort.
			if (ld == null) {
				loginFailed = true;
				break;
			}
			if (ld.abortLogin) {
				loginFailed = true;
				break;
			}
		} while(!validateLogin(ld));
		// This exits main.
		if (loginFailed)
			return;
		setModified(true);
		// createContents must run before fillGroupTree, which fills the accountsTree created
		// there.
		createContents();
		waitCursor = new Cursor(getDisplay(), SWT.CURSOR_WAIT);
		fillGroupTree();
		// A display filter sees key presses from every widget, so the Debug sequence works
		// wherever the focus is.
		getDisplay().addFilter(SWT.KeyDown, new Listener() {
			public void handleEvent(Event e) {
				if (e.keyCode == 'd') {
					// stateMask must equal SWT.CONTROL exactly, so Ctrl+Shift+D or Ctrl+Alt+D does
					// not start the sequence.
					if (e.stateMask == SWT.CONTROL) {
						lastDate = new Date();
					}
				} else if (e.keyCode == 'e') {
					if (e.stateMask == SWT.CONTROL) {
						Date d = new Date();
						if (lastDate != null) {
							// Example: Ctrl+E 1.5 s after Ctrl+D gives 1,500 <= 2,000 and enables
							// Debug; Ctrl+E after 2.5 s does not. Either way lastDate is cleared,
							// so each try needs a fresh Ctrl+D.
							if (d.getTime() - lastDate.getTime() <= 2000) {
								mntmDebug.setEnabled(true);
								menuBar.getDisplay().update();
							}
							lastDate = null;
						}
					}
				}
			}
		});		
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText(vlTitle);
		// Size and minimum size match, so the window can grow but not shrink below its designed
		// layout.
		setSize(903, 705);
		setMinimumSize(903, 705);
		// Several FormData fields are assigned further down, after setLayoutData; the FormData
		// objects are held by reference, so those later assignments still apply when the shell is
		// laid out.
		setLayout(new FormLayout());

		Button btnClose = new Button(this, SWT.NONE);
		btnClose.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		FormData fd_btnClose = new FormData();
		btnClose.setLayoutData(fd_btnClose);
		btnClose.setText("Quit");
				
		btnRefresh = new Button(this, SWT.NONE);
		btnRefresh.setEnabled(false);
		btnRefresh.setToolTipText("Refresh the password screen.");
		// Quit sits 6 px above the bottom edge and is 25 px tall (offsets -31 to -6).
		fd_btnClose.bottom = new FormAttachment(100, -6);
		fd_btnClose.top = new FormAttachment(100, -31);
		btnRefresh.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Refresh clears the grid, both fields and the length, but leaves the clipboard as
				// it was.
				canvas.clearIt();
				passwdText1.setText("");
				passwdText2.setText("");
				btnClearText.setToolTipText("");
				lblCount.setText("0");
			}
		});
		FormData fd_btnRefresh = new FormData();
		fd_btnRefresh.left = new FormAttachment(100, -164);
		fd_btnRefresh.right = new FormAttachment(btnClose, -6);
		fd_btnRefresh.top = new FormAttachment(btnClose, 0, SWT.TOP);
		btnRefresh.setLayoutData(fd_btnRefresh);
		btnRefresh.setText("Refresh");		

		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		FormData fd_composite = new FormData();
		// The canvas composite is 541 px wide, its right edge aligned with Quit.
		fd_composite.left = new FormAttachment(100, -541);
		fd_composite.right = new FormAttachment(btnClose, 0, SWT.RIGHT);
		composite.setLayoutData(fd_composite);		
		canvas = new PaintCanvas(composite, SWT.NONE);
		canvas.setToolTipText("Right click for menu.");

		Menu menuCanvas = new Menu(canvas);
		// Canvas menu items are enabled only while an account (a child item) is selected; with a
		// group or nothing selected all are disabled.
		menuCanvas.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				Menu m = (Menu) e.widget;
				if (accountsTree.getSelectionCount() > 0) {
					TreeItem ti = accountsTree.getSelection()[0];
					if (ti.getParentItem() != null) {
						for (MenuItem mi : m.getItems())
							mi.setEnabled(true);
						return;
					}
					for (MenuItem mi : m.getItems())
						mi.setEnabled(false);
				} else {
					for (MenuItem mi : m.getItems())
						mi.setEnabled(false);
				}
			}
		});
		canvas.setMenu(menuCanvas);

		MenuItem mntmModifyPassword = new MenuItem(menuCanvas, SWT.NONE);
		mntmModifyPassword.setEnabled(false);
		// Modify Password loads the stored password and its grid into an editable state; the tree
		// is disabled so the selection cannot change until Save or Abort re-enables it.
		mntmModifyPassword.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (accountsTree.getSelectionCount() > 0) {
					TreeItem ti = accountsTree.getSelection()[0];
					if (ti.getParentItem() == null) {
						return;
					}
					accountsTree.setEnabled(false);
					PasswdData pd = getPassword(
							(Integer) ti.getParentItem().getData("id"),
							(Integer) ti.getData("id"));
					// An account with no stored password just gets an unlocked grid and an empty
					// clipboard, ready for a new one.
					if (pd != null && pd.passwd != null
								   && pd.passwd.length() > 0) {
						canvas.setDisabled(false);
						canvas.setLetters(pd.hexs, pd.cells);
						passwdText1.setText(pd.passwd);
						passwdText2.setText(pd.passwd);
						btnClearText.setToolTipText(pd.passwd);
						lblCount.setText(String.valueOf(pd.passwd.length()));
						btnSave.setEnabled(true);
						btnAbort.setEnabled(true);
						TextTransfer textTransfer = TextTransfer.getInstance();
						cb.setContents(
								new Object[] { passwdText1.getText() },
								new TextTransfer[] { textTransfer }
								);
					} else {
						canvas.setDisabled(false);
						btnSave.setEnabled(true);
						btnAbort.setEnabled(true);
						cb.clearContents();
					}
				}
			}
		});
		mntmModifyPassword.setText("Modify Password");

		MenuItem mntmClearPassword = new MenuItem(menuCanvas, SWT.NONE);
		mntmClearPassword.setEnabled(false);
		// Clear Password empties the grid, both fields and the clipboard, and enables Save, Abort
		// and Refresh so an empty or new password can be stored.
		mntmClearPassword.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (accountsTree.getSelectionCount() > 0) {
					TreeItem ti = accountsTree.getSelection()[0];
					if (ti.getParentItem() == null) {
						return;
					}
					cb.clearContents();
					passwdText1.setText("");
					passwdText2.setText("");
					btnClearText.setToolTipText("");
					canvas.setDisabled(false);
					canvas.clearIt();
					btnSave.setEnabled(true);
					btnAbort.setEnabled(true);
					btnRefresh.setEnabled(true);
				}
			}
		});
		mntmClearPassword.setText("Clear Password");
		
		MenuItem mntmAutoGeneratePassword = new MenuItem(menuCanvas, SWT.NONE);
		mntmAutoGeneratePassword.setEnabled(false);
		// Auto Generate draws vg.passwdMax random positions from the canvas letters, builds the
		// password from them and shows and copies it like a drawn one.
		mntmAutoGeneratePassword.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TreeItem ti = accountsTree.getSelection()[0];
				if (ti.getParentItem() == null) {
					return;
				}
				cb.clearContents();
				passwdText1.setText("");
				passwdText2.setText("");
				btnClearText.setToolTipText("");
				canvas.setDisabled(false);
				canvas.clearIt();
				btnSave.setEnabled(true);
				btnAbort.setEnabled(true);
				btnRefresh.setEnabled(true);
				HqRandom rand = new HqRandom();
				String letters = canvas.getLetters();
				String passwd = null;
				int randomNum = 0;
				int lastNum = -1;
				int count = 0;
				while(true) {
					// Each draw is an index into canvas.getLetters(); drawing the same index as
					// the previous draw is rejected, so no grid position repeats back to back,
					// though it may come back later.
					randomNum = rand.nextInt(285);
					if (lastNum == randomNum) continue;
					lastNum = randomNum;
					++count;
					if (passwd == null)
						passwd = new StringBuilder().append(letters.charAt(randomNum)).toString();
					else
						passwd = new StringBuilder().append(passwd).append(letters.charAt(randomNum)).toString();
					// The check follows the append, so at least one letter is produced. Example:
					// passwdMax 3 and draws 7, 7, 12, 40 give the letters at positions 7, 12 and
					// 40; the second 7 is skipped and not counted.
					if (count >= vg.passwdMax) {
						canvas.setPassword(passwd);
						passwdText1.setText(passwd);
						passwdText2.setText(passwd);
						lblCount.setText(String.valueOf(passwd.length()));
						btnClearText.setToolTipText(passwdText1.getText());
						TextTransfer textTransfer = TextTransfer.getInstance();
						cb.setContents(
								new Object[] { passwdText1.getText() },
								new TextTransfer[] { textTransfer }
								);
						// Repaints the grid so it reflects the password just handed to it.
						canvas.redraw();
						break;
					}
				}
			}
		});
		mntmAutoGeneratePassword.setText("Auto Generate Password");

		// Grid mouse handling uses the left button only, since the right button opens the canvas
		// menu.
		canvas.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				if (e.button != 1) return;
				mouseDown = true;
				lastPoint = new Point(e.x, e.y);
			}
			@Override
			public void mouseUp(MouseEvent e) {
				if (e.button != 1) return;
				mouseDown = false;
				Point p = new Point(e.x, e.y);
				// A click without dragging adds the letter under the pointer.
				if (lastPoint != null && lastPoint.equals(p)) {
					// The letter under the point is highlighted and looked up; where findHex finds
					// no letter, nothing is added.
					canvas.highLightHex(e.x, e.y);
					String letter = canvas.findHex(e.x, e.y);
					if (letter != null) {
						passwdText1.append(letter);
						passwdText2.append(letter);
						lblCount.setText(String.valueOf(passwdText1.getText().length()));
						btnClearText.setToolTipText(passwdText1.getText());
						TextTransfer textTransfer = TextTransfer.getInstance();
						cb.setContents(
								new Object[] { passwdText1.getText() },
								new TextTransfer[] { textTransfer }
								);
						// Any added letter makes the text differ from the stored one, so Save and
						// Abort become available.
						btnSave.setEnabled(true);
						btnAbort.setEnabled(true);
					}
				}
			}});
		
		// While the left button is held, every move event over a letter appends it, so a drag
		// spells a password across the grid.
		canvas.addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent e) {
				if (mouseDown) {
					canvas.highLightHex(e.x, e.y);
					String letter = canvas.findHex(e.x, e.y);
					if (letter != null) {
						passwdText1.append(letter);
						passwdText2.append(letter);
						lblCount.setText(String.valueOf(passwdText1.getText().length()));
						btnClearText.setToolTipText(passwdText1.getText());
						TextTransfer textTransfer = TextTransfer.getInstance();
						cb.setContents(
								new Object[] { passwdText1.getText() },
								new TextTransfer[] { textTransfer }
								);
						btnSave.setEnabled(true);
						btnAbort.setEnabled(true);
					}
				}
			}});
		// Quit is 80 px wide, 6 px from the right edge.
		fd_btnClose.left = new FormAttachment(100, -86);
		fd_btnClose.right = new FormAttachment(100, -6);
		
		// Left-hand box with the tree, search and save controls, filling the space left of the
		// canvas.
		Group grpPasswords = new Group(this, SWT.NONE);
		grpPasswords.setText("Manage Passwords");
		grpPasswords.setLayout(new FormLayout());
		FormData fd_grpPasswords = new FormData();
		fd_grpPasswords.right = new FormAttachment(composite, -6);
		fd_grpPasswords.bottom = new FormAttachment(100, -6);
		fd_grpPasswords.top = new FormAttachment(0, 6);
		fd_grpPasswords.left = new FormAttachment(0, 5);
		grpPasswords.setLayoutData(fd_grpPasswords);
		
		treeComp = new Composite(grpPasswords, SWT.NONE);
		// Stretches the URL column to fill the tree. Example: client width 400, trim width 4,
		// group column 120 and a 17 px vertical bar give 400 - 4 - 5 - 120 - 17 = 254 px.
		treeComp.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
			    Rectangle area = treeComp.getClientArea();
			    Point size = accountsTree.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			    ScrollBar vBar = accountsTree.getVerticalBar();
			    int width = area.width
			        - accountsTree.computeTrim(0, 0, 0, 0).width - 5;
			    width -= trclmnGroup.getWidth();
			    // The vertical bar is counted only when the tree's preferred height exceeds the
			    // visible area plus the header.
			    if (size.y > area.height + accountsTree.getHeaderHeight()) {
			        Point vBarSize = vBar.getSize();
			        width -= vBarSize.x;
			    }
			    Point oldSize = accountsTree.getSize();
			    // Shrinking narrows the column before the tree and growing widens the tree before
			    // the column, so the column is never wider than the tree during the change.
			    if (oldSize.x > area.width) {
			    	trclmnUrl.setWidth(width);
					accountsTree.setSize(area.width, area.height);
			    } else {
			    	accountsTree.setSize(area.width, area.height);
			    	trclmnUrl.setWidth(width);
			    }
			}
		});
		treeComp.setLayout(new FillLayout(SWT.HORIZONTAL));
		FormData fd_treeComp = new FormData();
		fd_treeComp.right = new FormAttachment(100, -6);
		fd_treeComp.top = new FormAttachment(0, 6);
		fd_treeComp.left = new FormAttachment(0, 6);
		treeComp.setLayoutData(fd_treeComp);
		
		// FULL_SELECTION highlights the whole row across both columns.
		accountsTree = new Tree(treeComp, SWT.BORDER | SWT.FULL_SELECTION);
		accountsTree.setHeaderVisible(true);
		accountsTree.setToolTipText("Right click for menu.");
		// A click loads whatever is selected: an account's stored password into the read-only grid
		// and fields, or for a group just clears them.
		accountsTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if (accountsTree.getSelectionCount() > 0) {
					TreeItem ti = accountsTree.getSelection()[0];
					// Clicking in the tree makes Find next start again from the top.
					lastMatch = null;
					// Selected account.
					if (ti.getParentItem() != null) {
						PasswdData pd = getPassword(
								(Integer) ti.getParentItem().getData("id"),
								(Integer) ti.getData("id"));
						if (pd != null && pd.passwd != null
									   && pd.passwd.length() > 0) {
							canvas.clearIt();
							// The grid is locked so a stored password is shown, not changed;
							// Modify Password or Edit Password unlocks it.
							canvas.setDisabled(true);
							canvas.setLetters(pd.hexs, pd.cells);
							passwdText1.setText(pd.passwd);
							passwdText2.setText(pd.passwd);
							lblCount.setText(String.valueOf(pd.passwd.length()));
							btnClearText.setToolTipText(passwdText1.getText());
							TextTransfer textTransfer = TextTransfer.getInstance();
							cb.setContents(
									new Object[] { passwdText1.getText() },
									new TextTransfer[] { textTransfer }
									);
						} else {
							// An account without a password row opens straight in the unlocked
							// empty state.
							showNoPassword();
						}
						lblCurrent.setText(new StringBuilder("Group: ")
								.append(ti.getParentItem().getText(0))
								.append(",  Account: ")
							    .append(ti.getText(0))
							    .toString());
					} else {
						// A group has no password: everything is cleared and the clipboard
						// emptied.
						canvas.clearIt();
						canvas.setDisabled(true);
						cb.clearContents();
						passwdText1.setText("");
						passwdText2.setText("");
						lblCount.setText("");
						btnClearText.setToolTipText("");
						lblCurrent.setText(new StringBuilder("Group: ")
								.append(ti.getText(0))
							    .toString());
					}
					// Remembered for Abort, including the empty string for groups and for accounts
					// without a password.
					lastPasswd = passwdText1.getText();
				}
			}
			// Double-click show account.
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				if (accountsTree.getSelectionCount() > 0)
					handleShow();
			}
		});
		// Tree context menu; the Show listener below runs each time before it appears.
		Menu menu = new Menu(accountsTree);
		menu.addListener(SWT.Show, new Listener() {
			public void handleEvent(Event e) {
				MenuItem[] menuItems = menu.getItems();
				if (accountsTree.getSelectionCount() == 0)
					return;
				TreeItem ti = accountsTree.getSelection()[0];
				if (ti.getParentItem() != null) {
					// Item 0 is Add Group, the first item created below; it is enabled only for a
					// group selection. With nothing selected the items keep their previous state.
					menuItems[0].setEnabled(false);
				} else {
					menuItems[0].setEnabled(true);
				}
			}
		});
		accountsTree.setMenu(menu);
		
		MenuItem mntmAddGroup = new MenuItem(menu, SWT.NONE);
		mntmAddGroup.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Add Group inserts the name from the dialog with the current time, then rebuilds
				// the tree so the new group appears in name order.
				AddGroup ag = new AddGroup(getDisplay());
				String s = ag.open(getDisplay());
				// The busy cursor is set only after the modal dialog returns, and reset at the end
				// of the handler.
				getShell().setCursor(waitCursor);
				if (s != null) {
					PreparedStatement pst;
					try {
						pst = vg.conn.prepareStatement("insert into groups(gname, tstamp) values (?, ?)");
						pst.setString(1, s);
						Timestamp ts = new Timestamp(System.currentTimeMillis());
						pst.setTimestamp(2, ts);
						pst.executeUpdate();
						pst.close();
						messageText.setText("Group added...");
					} catch (SQLException ex) {
						ex.printStackTrace();
						messageText.setText("Group add failed...");
					}
					fillGroupTree();
				} else {
					messageText.setText("Group add aborted...");
					// Aborting also disables Save.
					btnSave.setEnabled(false);
				}
				getShell().setCursor(null);
			}
		});
		mntmAddGroup.setText("Add Group");

		MenuItem mntmAddAccount = new MenuItem(menu, SWT.NONE);
		mntmAddAccount.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Add Account needs a selection; the new account goes into the selected group, or
				// into the parent group when an account is selected.
				if (accountsTree.getSelectionCount() == 0)
					return;
				AddAccountWithFiles aa = new AddAccountWithFiles(getDisplay());
				TreeItem ti = accountsTree.getSelection()[0];
				TreeItem p = null;
				String gName = null;
				if (ti.getParentItem() == null) {
					gName = ti.getText(0);
					p = ti;
				} else {
					gName = ti.getParentItem().getText(0);
					p = ti.getParentItem();
				}
				aa.setGroupName(gName);
				AccountData data = aa.open(getDisplay());
				getShell().setCursor(waitCursor);
				if (data != null) {
					// The tree item is added and selected before the insert so the new account
					// shows at once; it is disposed again if the insert fails before an id is
					// known.
					TreeItem t = new TreeItem(p, SWT.NONE);
					// Names may hold the &#39; entity in place of an apostrophe; the tree shows
					// the apostrophe, as fillGroupTree does.
					t.setText(0, data.aName.replaceAll("&#39;", "'"));
					t.setText(1, data.url);
					p.setExpanded(true);
					accountsTree.deselectAll();
					accountsTree.setSelection(t);
					Integer groupid = (Integer) p.getData("id");
					Integer accountid = null;
					// A group id of 0 is treated as missing and nothing is stored.
					if (groupid == 0) {
						messageText.setText("Internal error group ID missing...");
						try {
							vg.conn.releaseSavepoint(savePoint);
							savePoint = null;
						} catch (SQLException x) {
							x.printStackTrace();
						}
						return;
					}
					Statement st;
					try {
						st = vg.conn.createStatement();
						Timestamp ts = new Timestamp(System.currentTimeMillis());
						String sql =
								new StringBuilder()
										.append("insert into accounts(aname, groupid, url, loginid, comment, tstamp) values ('")
										.append(data.aName).append("',")
										.append(groupid.intValue()).append(",")
										.append("'")
										.append(data.url).append("',")
										.append("'")
										.append(data.login).append("',")
										.append("'")
										.append(data.comment).append("',")
										.append("'")
										.append(ts.toString()).append("')")
										.toString();
						// The generated key becomes the account id stored on the tree item, needed
						// by Save and by the attachment rows below.
						st.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
						ResultSet rs = st.getGeneratedKeys();
						if (rs.next()) {
							// returns the id generated
							accountid = rs.getInt(1);
							t.setData("id", accountid);
						}
						rs.close();
						st.close();
						// data.attachments, data.flags and data.fids are read by the same index: a
						// false flag means add the file, a true flag means delete the stored row.
						for (int i = 0; i < data.attachments.size(); ++i) {
							File f = new File(data.attachments.get(i));
							if (data.flags.get(i) == false) {
								// Files that no longer exist on disk are skipped; the content is
								// streamed into the blob with its length taken from File.length().
								if (f.exists()) {
									long flen = f.length();
									InputStream in = new FileInputStream(f);
									PreparedStatement ps = vg.conn.prepareStatement(
										    "insert into files (filename, tstamp, groupid, accountid, attachment) values(?, ?, ?, ?, ?)");
									ps.setString(1, f.getAbsolutePath());
									ps.setString(2, ts.toString());
									ps.setInt(3, groupid);
									ps.setInt(4, accountid);
									ps.setBinaryStream(5, in, flen);
									ps.execute();
									ps.close();
									in.close();
								}
							} else {
								// Just remove it in all cases here.
								if (data.fids.size() > 0) {
									st = vg.conn.createStatement();
									sql = new StringBuilder()
											.append("delete from files where fileid = ")
											.append(data.fids.get(i).intValue()).toString();
									st.execute(sql);
									st.close();
								}
							}
						}
					} catch (SQLException e1) {
						e1.printStackTrace();
						// When the account row was already stored the item stays, even if a later
						// attachment step failed.
						if (accountid == null)
							t.dispose();
						messageText.setText("Insert of accounts record failed...");
						getShell().setCursor(null);
						return;
					} catch (IOException e2) {
						// A file read error is only printed and the add is still reported as done.
						e2.printStackTrace();
					}
					// A fresh account has no password: the grid opens empty and unlocked, and
					// lastPasswd is empty so Abort clears the fields.
					showNoPassword();
					lastPasswd = "";
					btnRefresh.setEnabled(true);
					messageText.setText("Account added.  Now select password and Save.");
				}
				else
					messageText.setText("Account add aborted...");
				getShell().setCursor(null);
			}
		});
		mntmAddAccount.setText("Add Account");
		
		new MenuItem(menu, SWT.SEPARATOR);
		
		MenuItem mntmShowInfo = new MenuItem(menu, SWT.NONE);
		mntmShowInfo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (accountsTree.getSelectionCount() > 0)
					handleShow();
			}
		});
		mntmShowInfo.setText("Show Info");
		
		new MenuItem(menu, SWT.SEPARATOR);
		
		MenuItem mntmExpandAll = new MenuItem(menu, SWT.NONE);
		mntmExpandAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Expands or collapses the top-level group items, which are the only items with
				// children.
				TreeItem[] tis = accountsTree.getItems();
				for (TreeItem t1 : tis) {
					t1.setExpanded(true);
				}				
			}
		});
		mntmExpandAll.setText("Expand All");
		
		MenuItem mntmCollapseAll = new MenuItem(menu, SWT.NONE);
		mntmCollapseAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TreeItem[] tis = accountsTree.getItems();
				for (TreeItem t1 : tis) {
					t1.setExpanded(false);
				}				
			}
		});
		mntmCollapseAll.setText("Collapse All");
		
		new MenuItem(menu, SWT.SEPARATOR);
		
		MenuItem mntmDelete = new MenuItem(menu, SWT.NONE);
		// Delete removes a group with everything under it, or a single account, after a Yes/No
		// confirmation.
		mntmDelete.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (accountsTree.getSelectionCount() > 0) {
					TreeItem ti = accountsTree.getSelection()[0];
					boolean isRoot = false;
					if (ti.getParentItem() == null)
						isRoot = true;
					MessageBox mb = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.YES | SWT.NO);
					mb.setText("Delete");
					if (isRoot) {
						mb.setMessage(new StringBuilder()
								.append("Deleting group '").append(ti.getText(0))
								.append("'\nwill delete all accounts under it and\ncan not be undone.\n\nDelete this group anyway?")
								.toString());		
					} else {
						mb.setMessage(new StringBuilder()
								.append("Deleting this account '").append(ti.getText(0))
								.append("' can not be undone.\n\nDelete account anyway?").toString());		
					}
					if (mb.open() == SWT.YES) {
						// Set before the statements run and replaced by the failure text if one of
						// them throws.
						messageText.setText("Delete successful...");
						if (isRoot) {
							Integer groupid = (Integer) ti.getData("id");
							Statement st;
							try {
								// A group is removed from all four tables by groupid: the group
								// row, its accounts, their passwords and their attachments.
								st = vg.conn.createStatement();
								String sql = new StringBuilder()
										.append("delete from groups where groupid = ")
										.append(groupid.intValue()).toString();
								st.executeUpdate(sql);
								st.close();
								st = vg.conn.createStatement();
								sql = new StringBuilder()
										.append("delete from accounts where groupid = ")
										.append(groupid.intValue()).toString();
								st.executeUpdate(sql);
								st.close();
								st = vg.conn.createStatement();
								sql = new StringBuilder()
										.append("delete from passwds where groupid = ")
										.append(groupid.intValue()).toString();
								st.executeUpdate(sql);
								st.close();
								PreparedStatement ps = vg.conn.prepareStatement("delete from files where groupid = ?");
								ps.setInt(1, groupid);
								ps.executeUpdate();
								ps.close();
							} catch (SQLException x) {
								x.printStackTrace();
								messageText.setText("Delete failed...");
							}
						} else {
							// An account is removed from accounts, passwds and files by accountid;
							// its group stays.
							Integer accountid = (Integer) ti.getData("id");
							Statement st;
							try {
								st = vg.conn.createStatement();
								String sql = new StringBuilder()
										.append("delete from accounts where accountid = ")
										.append(accountid.intValue()).toString();
								st.executeUpdate(sql);
								st.close();
								st = vg.conn.createStatement();
								sql = new StringBuilder()
										.append("delete from passwds where accountid = ")
										.append(accountid.intValue()).toString();
								st.executeUpdate(sql);
								st.close();
								PreparedStatement ps = vg.conn.prepareStatement("delete from files where accountid = ?");
								ps.setInt(1, accountid);
								ps.executeUpdate();
								ps.close();
							} catch (SQLException x) {
								x.printStackTrace();
								messageText.setText("Delete failed...");
							}
						}
						// The tree is rebuilt from the database, which also drops the selection;
						// the grid and fields are emptied and the clipboard cleared.
						fillGroupTree();
						canvas.clearIt();
						passwdText1.setText("");
						passwdText2.setText("");
						canvas.setDisabled(false);
						btnSave.setEnabled(true);
						cb.clearContents();
					} else {
						messageText.setText("Delete aborted...");
					}
				}
			}
		});
		mntmDelete.setText("Delete");
		
		trclmnGroup = new TreeColumn(accountsTree, SWT.NONE);
		trclmnGroup.setWidth(120);
		trclmnGroup.setText("Groups/Accts");
		
		trclmnUrl = new TreeColumn(accountsTree, SWT.NONE);
		trclmnUrl.setWidth(125);
		trclmnUrl.setText("URL");
		
		searchText = new Text(grpPasswords, SWT.BORDER);
		// Any edit of the search text makes Find next start again from the top.
		searchText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent arg0) {
				lastMatch = null;
			}
		});
		searchText.setToolTipText("Enter case insensitive search string and press enter to search.");
		searchText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				boolean found = false;
				// Releasing Enter searches from the top: groups in tree order, then their accounts
				// in order, stopping at the first match.
				if (e.keyCode == SWT.CR) {
					TreeItem[] tis = accountsTree.getItems();
					for (TreeItem t1 : tis) {
						if (t1.getItemCount() > 0) {							
							TreeItem[] t2 = t1.getItems();
							for (TreeItem t3 : t2) {
								String s = t3.getText(0).toLowerCase();
								// Case-insensitive prefix match: "ba" finds "Bank" and "BACKUP"
								// but not "Web banking".
								if (!s.startsWith(searchText.getText().toLowerCase()))
									continue;
								accountsTree.deselectAll();
								t1.setExpanded(true);
								accountsTree.setSelection(t3);
								lastMatch = t3;
								found = true;
								PasswdData pd = getPassword(
										(Integer) t3.getParentItem().getData("id"),
									    (Integer) t3.getData("id"));
								if (pd != null && pd.passwd != null && pd.passwd.length() > 0) {
									canvas.clearIt();
									canvas.setDisabled(true);
									canvas.setLetters(pd.hexs, pd.cells);
									passwdText1.setText(pd.passwd);
									passwdText2.setText(pd.passwd);
									lblCount.setText(String.valueOf(pd.passwd.length()));
									btnClearText.setToolTipText(passwdText1.getText());
									TextTransfer textTransfer = TextTransfer.getInstance();
									cb.setContents(
											new Object[] { passwdText1.getText() },
											new TextTransfer[] { textTransfer }
											);
								} else {
									showNoPassword();
								}
								lastPasswd = passwdText1.getText();
								// The inner break stops at the first match and the found flag then
								// stops the group loop.
								break;
							}
						}
						if (found)
							break;
					}
				}
			}
		});
		searchText.setMessage("Search..");
		FormData fd_searchText = new FormData();
		fd_searchText.left = new FormAttachment(treeComp, 0, SWT.LEFT);
		fd_searchText.bottom = new FormAttachment(100, -5);
		fd_searchText.top = new FormAttachment(100, -30);
		searchText.setLayoutData(fd_searchText);
		
		btnSave = new Button(grpPasswords, SWT.NONE);
		btnSave.setEnabled(false);
		btnSave.setToolTipText("Save password to selected account.");
		// Save stores the current password for the selected account; a selected group is ignored.
		btnSave.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if (accountsTree.getSelectionCount() > 0) {
					TreeItem ti = accountsTree.getSelection()[0];
					if (ti.getParentItem() == null) {
						return;
					}
					Integer groupid = (Integer) ti.getParentItem().getData("id");
					Integer accountid = (Integer) ti.getData("id");
					Statement st;
					try {
						// The old row is deleted first so the account keeps a single passwds row
						// for getPassword to read. A failing delete is only printed and the insert
						// still runs.
						st = vg.conn.createStatement();
						String sql = new StringBuilder()
								.append("delete from passwds where groupid = ")
								.append(groupid.intValue()).append(" and accountid = ")
								.append(accountid.intValue())
								.toString();
						st.executeUpdate(sql);
						st.close();
					} catch (SQLException e2) {
						e2.printStackTrace();
					}
					PreparedStatement pst;
					try {					
						pst = vg.conn.prepareStatement(
							"insert into passwds(groupid, accountid, passwd, cells, hexs, tstamp) values (?, ?, ?, ?, ?, ?)");
						pst.setInt(1, groupid);
						pst.setInt(2, accountid);
						pst.setString(3, passwdText1.getText());
						// The canvas cells and letters are stored with the password so the grid
						// can be restored when the account is shown again.
						pst.setString(4, canvas.getCells());
						pst.setString(5, canvas.getLetters());
						Timestamp ts = new Timestamp(System.currentTimeMillis());
						pst.setTimestamp(6, ts);
						pst.executeUpdate();
						pst.close();
					} catch (SQLException x) {
						x.printStackTrace();
						// The password stays on screen to be saved again.
						messageText.setText("Password save failed...");
						return;
					}
					// After a successful save the stored text becomes the Abort target and the
					// screen goes back to read-only: tree enabled, grid and fields locked.
					lastPasswd = passwdText1.getText();
					btnSave.setEnabled(false);
					btnAbort.setEnabled(false);
					btnRefresh.setEnabled(false);
					canvas.setDisabled(true);
					canvas.setLetters(null, null);
					accountsTree.setEnabled(true);
					passwdText1.setEditable(false);
					passwdText2.setEditable(false);
				}
			}
		});
		FormData fd_btnSave = new FormData();
		btnSave.setLayoutData(fd_btnSave);
		btnSave.setText("Save");
		
		messageText = new Text(grpPasswords, SWT.BORDER | SWT.READ_ONLY);
		// Save sits under the status line, right-aligned with it.
		fd_btnSave.left = new FormAttachment(100, -66);
		fd_btnSave.right = new FormAttachment(messageText, 0, SWT.RIGHT);
		fd_btnSave.top = new FormAttachment(messageText, 6);
		messageText.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLUE));
		fd_treeComp.bottom = new FormAttachment(messageText, -6);
		FormData fd_messageText = new FormData();
		fd_messageText.right = new FormAttachment(treeComp, 0, SWT.RIGHT);
		fd_messageText.top = new FormAttachment(100, -60);
		fd_messageText.left = new FormAttachment(searchText, 0, SWT.LEFT);
		messageText.setLayoutData(fd_messageText);
		
		Button btnFindNext = new Button(grpPasswords, SWT.ARROW | SWT.RIGHT);
		fd_searchText.right = new FormAttachment(btnFindNext, -6);
		btnFindNext.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Find next: without a previous match it behaves like Enter in the search box;
				// otherwise it passes over lastMatch and takes the next matching account after it.
				boolean found = false;
				TreeItem[] tis = accountsTree.getItems();
				if (lastMatch == null) {
					for (TreeItem t1 : tis) {
						if (t1.getItemCount() > 0) {							
							TreeItem[] t2 = t1.getItems();
							for (TreeItem t3 : t2) {
								String s = t3.getText(0).toLowerCase();
								if (!s.startsWith(searchText.getText().toLowerCase()))
									continue;
								accountsTree.deselectAll();
								t1.setExpanded(true);
								accountsTree.setSelection(t3);
								lastMatch = t3;
								found = true;
								PasswdData pd = getPassword(
										(Integer) t3.getParentItem().getData("id"),
									    (Integer) t3.getData("id"));
								if (pd != null && pd.passwd != null && pd.passwd.length() > 0) {
									canvas.clearIt();
									canvas.setDisabled(true);
									canvas.setLetters(pd.hexs, pd.cells);
									passwdText1.setText(pd.passwd);
									passwdText2.setText(pd.passwd);
									lblCount.setText(String.valueOf(pd.passwd.length()));
									btnClearText.setToolTipText(passwdText1.getText());
									TextTransfer textTransfer = TextTransfer.getInstance();
									cb.setContents(
											new Object[] { passwdText1.getText() },
											new TextTransfer[] { textTransfer }
											);
								} else {
									showNoPassword();
								}
								lastPasswd = passwdText1.getText();
								break;
							}
						}
						if (found)
							break;
					}
				} else {
					// foundPlace stays true across groups, so the search continues into later
					// groups. Example: with "Bank" and "Blog" in one group and "Box" in the next,
					// "b" steps to Bank, Blog, Box; after Box nothing is found and the selection
					// stays, as there is no wrap-around.
					boolean foundPlace = false;
					for (TreeItem t1 : tis) {
						if (t1.getItemCount() > 0) {							
							TreeItem[] t2 = t1.getItems();
							for (TreeItem t3 : t2) {
								// Search resumes after the last match.
								if (t3 == lastMatch) {
									foundPlace = true;
									continue;
								} else if (foundPlace) {
									String s = t3.getText(0).toLowerCase();
									if (!s.startsWith(searchText.getText().toLowerCase()))
										continue;
									accountsTree.deselectAll();
									t1.setExpanded(true);
									accountsTree.setSelection(t3);
									lastMatch = t3;
									found = true;
									PasswdData pd = getPassword(
											(Integer) t3.getParentItem().getData("id"),
										    (Integer) t3.getData("id"));
									if (pd != null && pd.passwd != null && pd.passwd.length() > 0) {
										canvas.clearIt();
										canvas.setDisabled(true);
										canvas.setLetters(pd.hexs, pd.cells);
										passwdText1.setText(pd.passwd);
										passwdText2.setText(pd.passwd);
										lblCount.setText(String.valueOf(pd.passwd.length()));
										btnClearText.setToolTipText(passwdText1.getText());
										TextTransfer textTransfer = TextTransfer.getInstance();
										cb.setContents(
												new Object[] { passwdText1.getText() },
												new TextTransfer[] { textTransfer }
												);
									} else {
										showNoPassword();
									}
									lastPasswd = passwdText1.getText();
									break;
								}
								
							}
						}
						if (found)
							break;
					}
				}
			}
		});
		btnFindNext.setToolTipText("Find next match.");
		FormData fd_btnFindNext = new FormData();
		fd_btnFindNext.bottom = new FormAttachment(searchText, 25);
		fd_btnFindNext.top = new FormAttachment(searchText, 0, SWT.TOP);
		fd_btnFindNext.left = new FormAttachment(100, -170);
		btnFindNext.setLayoutData(fd_btnFindNext);
		btnFindNext.setText("New Button");
		
		btnAbort = new Button(grpPasswords, SWT.NONE);
		fd_btnFindNext.right = new FormAttachment(100, -146);
		// Abort drops unsaved changes: reloads the stored grid, restores lastPasswd into both
		// fields, locks editing and shows the masked field again.
		btnAbort.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {

				TreeItem ti = accountsTree.getSelection()[0];

				canvas.setDisabled(true);	
				// When no password row exists the grid keeps its current letters.
				PasswdData pd = getPassword(
						(Integer) ti.getParentItem().getData("id"),
					    (Integer) ti.getData("id"));
				if (pd != null)
					canvas.setLetters(pd.hexs, pd.cells);
				btnAbort.setEnabled(false);
				btnSave.setEnabled(false);
				btnRefresh.setEnabled(false);
				accountsTree.setEnabled(true);
				// lastPasswd is null until the first selection, search hit, account add or save;
				// until then the fields keep their text.
				if (lastPasswd != null) {
					passwdText1.setText(lastPasswd);
					passwdText2.setText(lastPasswd);
				}
				passwdText1.setEditable(false);
				passwdText2.setEditable(false);
				lblCount.setText(String.valueOf(passwdText1.getText().length()));
				layout.topControl = passwdText1;
				stack.layout();
				stack.update();
				stack.redraw();
			}
		});
		btnAbort.setEnabled(false);
		FormData fd_btnAbort = new FormData();
		fd_btnAbort.left = new FormAttachment(100, -137);
		fd_btnAbort.right = new FormAttachment(100, -75);
		fd_btnAbort.top = new FormAttachment(btnSave, 0, SWT.TOP);
		btnAbort.setLayoutData(fd_btnAbort);
		btnAbort.setText("Abort");

		lblCount = new Label(this, SWT.CENTER);
		// The canvas composite ends 6 px above the length label.
		fd_composite.bottom = new FormAttachment(lblCount, -6);
		lblCount.setToolTipText("Number of characters in password.");
		lblCount.setText("0");
		FormData fd_lblCount = new FormData();
		fd_lblCount.left = new FormAttachment(btnRefresh, -30, SWT.LEFT);
		fd_lblCount.right = new FormAttachment(btnRefresh, -6);
		fd_lblCount.bottom = new FormAttachment(btnRefresh, 21);
		fd_lblCount.top = new FormAttachment(btnRefresh, 0, SWT.TOP);
		lblCount.setLayoutData(fd_lblCount);
		
		menuBar = new Menu(this, SWT.BAR);
		setMenuBar(menuBar);
		
		MenuItem mntmFile = new MenuItem(menuBar, SWT.CASCADE);
		mntmFile.setText("File");
		
		Menu menuFile = new Menu(mntmFile);
		mntmFile.setMenu(menuFile);
		
		MenuItem mntmOpenDb = new MenuItem(menuFile, SWT.NONE);
		// Open DB repeats the login dialog as at start-up; on success the tree is reloaded from
		// the newly opened database.
		mntmOpenDb.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				LoginData ld = null;
				loginFailed = false;
				// This is loop to allow login failure.
				do {
					LoginScreen ls = new LoginScreen(getDisplay());
					ld = ls.open(getDisplay());
					if (ld == null) {
						loginFailed = true;
						break;
					}
					if (ld.abortLogin) {
						loginFailed = true;
						break;
					}
				} while(!validateLogin(ld));
				// validateLogin(null) reopens vg.loginData, which validateLogin replaces only
				// after a successful login, so this is the database that was open before.
				if (loginFailed) {
					// A failed login shut the open database down; go on with it.
					if (vg.conn == null && validateLogin(null))
						fillGroupTree();
					return;
				}
				fillGroupTree();
			}
		});
		mntmOpenDb.setText("Open DB");
		
		MenuItem mntmNewDb = new MenuItem(menuFile, SWT.NONE);
		// New DB uses the same login loop, but giving up closes the main window instead of
		// reopening the old database.
		mntmNewDb.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				LoginData ld = null;
				loginFailed = false;
				// This is loop to allow login failure.
				do {
					LoginScreen ls = new LoginScreen(getDisplay()); 
					ld = ls.open(getDisplay());
					if (ld == null) {
						loginFailed = true;
						break;
					}
					if (ld.abortLogin) {
						loginFailed = true;
						break;
					}
				} while(!validateLogin(ld));
				if (loginFailed) {
					close();
				} else {
					fillGroupTree();
				}
			}
		});
		mntmNewDb.setText("New DB");
		
		new MenuItem(menuFile, SWT.SEPARATOR);
		
		MenuItem mntmSaveAs = new MenuItem(menuFile, SWT.NONE);
		mntmSaveAs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Save As starts from the current database name and directory.
				SaveAs sa = new SaveAs(getDisplay());
				sa.setName(vg.loginData.name);
				sa.setDirectory(vg.loginData.directory);
				sa.open(getDisplay());
				// Save As shut the database down, also when its copy failed; go on with it.
				if (vg.conn == null) {
					validateLogin(null);
				}
			}
		});
		mntmSaveAs.setText("Save As");
		
		new MenuItem(menuFile, SWT.SEPARATOR);
		
		MenuItem mntmQuit = new MenuItem(menuFile, SWT.NONE);
		mntmQuit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				close();
			}
		});
		mntmQuit.setText("Quit");
		
		MenuItem mntmOptions = new MenuItem(menuBar, SWT.CASCADE);
		mntmOptions.setText("Options");
		
		Menu menuOptions = new Menu(mntmOptions);
		mntmOptions.setMenu(menuOptions);
		
		MenuItem mntmPreferences = new MenuItem(menuOptions, SWT.NONE);
		mntmPreferences.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				PreferencesScreen ps = new PreferencesScreen(getDisplay()); 
				// The settings file is written only when the dialog returns true.
				if (ps.open(getDisplay())) {
					vg.info.writeFile("#\n" +
									  "# VaultLocker information.\n"
									  );
				}
			}
		});
		mntmPreferences.setText("Preferences");
		
		new MenuItem(menuOptions, SWT.SEPARATOR);
		
		MenuItem mntmImporting = new MenuItem(menuOptions, SWT.CASCADE);
		mntmImporting.setText("Importing");
		
		Menu menuImporting = new Menu(mntmImporting);
		mntmImporting.setMenu(menuImporting);
		
		MenuItem mntmKeePass = new MenuItem(menuImporting, SWT.NONE);
		mntmKeePass.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Import dialogs get the canvas and return true when something was imported, which
				// triggers a tree reload.
				ImportKeePass is = new ImportKeePass(getDisplay(), canvas); 
				if (is.open(getDisplay())) {
					fillGroupTree();
				}
			}
		});
		mntmKeePass.setText("KeePass");
		
		MenuItem mntmVaultlocker = new MenuItem(menuImporting, SWT.NONE);
		mntmVaultlocker.setImage(SWTResourceManager.getImage(VaultLocker.class, "/images/vl_16x16.png"));
		// Disabled at creation, so this import cannot be chosen from the menu.
		mntmVaultlocker.setEnabled(false);
		mntmVaultlocker.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ImportVaultLocker vl = new ImportVaultLocker(getDisplay(), canvas);
				if (vl.open(getDisplay())) {
					fillGroupTree();
				}
			}
		});
		mntmVaultlocker.setText("VaultLocker");
		
		MenuItem mntmExporting = new MenuItem(menuOptions, SWT.NONE);
		mntmExporting.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ExportingScreen es = new ExportingScreen(getDisplay());
				es.open(getDisplay());
			}
		});
		mntmExporting.setText("Exporting");
		
		MenuItem mntmExportToDropbox = new MenuItem(menuOptions, SWT.NONE);
		mntmExportToDropbox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Nothing is exported without a cloud directory setting.
				if (vg.cloudDir == null)
					return;
				// The file name is the database name minus its last five characters plus
				// "_vldb.txt"; a 12-character name keeps its first 7.
				String name = vg.loginData.name.substring(0, vg.loginData.name.length() - 5);
				File f = new File(vg.cloudDir + File.separator + name + "_vldb.txt");
				// Writes the encrypted text dump from doString to that file.
				encrypt(f);
			}
		});
		mntmExportToDropbox.setText("Export to Dropbox");
		
		new MenuItem(menuOptions, SWT.SEPARATOR);
		
		MenuItem mntmBackupDb = new MenuItem(menuOptions, SWT.NONE);
		mntmBackupDb.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				BackupVaultLocker bvl = new BackupVaultLocker(getDisplay());
				bvl.open(getDisplay());
				// The backup shut the database down; go on with it.
				if (vg.conn == null)
					validateLogin(null);
			}
		});
		mntmBackupDb.setText("Backup DB");
		
		new MenuItem(menuOptions, SWT.SEPARATOR);
		
		MenuItem mntmChangeDbPassword = new MenuItem(menuOptions, SWT.NONE);
		mntmChangeDbPassword.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ChangeDBPasswd chg = new ChangeDBPasswd(getDisplay()); 
				changePasswd = chg.open(getDisplay());
				if (changePasswd != null) {
					// Reopens the same database with its current password as bootPassword and the
					// new one as newBootPassword; on success validateLogin stores the new one as
					// the login password.
					LoginData ld = new LoginData();
					ld.directory = vg.loginData.directory;
					ld.name = vg.loginData.name;
					ld.passwd = vg.loginData.passwd;
					ld.nPasswd = changePasswd;
					boolean changed = validateLogin(ld);
					// A failed change leaves the database shut down: open it again as it was.
					if (!changed)
						validateLogin(null);
					// Reloaded in both cases, since validateLogin empties the tree when it shuts
					// the old connection.
					fillGroupTree();
					messageText.setText(changed ? "DB password changed successfully." : "DB password change failed.");
				}				
			}
		});
		mntmChangeDbPassword.setText("New DB Password");
		
		mntmHelp = new MenuItem(menuBar, SWT.CASCADE);
		mntmHelp.setText("Help");
		
		Menu menuHelp = new Menu(mntmHelp);
		mntmHelp.setMenu(menuHelp);
		
		MenuItem mntmAbout = new MenuItem(menuHelp, SWT.NONE);
		mntmAbout.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				About about = new About(getDisplay()); 
				about.open(getDisplay());
			}
		});
		mntmAbout.setText("About");
		
		// Debug submenu prints tables to standard output; it stays disabled until the key
		// sequence.
		mntmDebug = new MenuItem(menuHelp, SWT.CASCADE);
		mntmDebug.setText("Debug");
		mntmDebug.setEnabled(false);
		
		Menu menuDebug = new Menu(mntmDebug);
		mntmDebug.setMenu(menuDebug);
		
		MenuItem mntmShowDb = new MenuItem(menuDebug, SWT.NONE);
		mntmShowDb.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Statement st;
				try {
					st = vg.conn.createStatement();
					String sql = "select * from groups";
					ResultSet rs = st.executeQuery(sql);
					System.out.println("Database: groups");
					while(rs.next()) {
						int groupid = rs.getInt("groupid");
						String gname = rs.getString("gname");
						Timestamp ts = rs.getTimestamp("tstamp");
						// %5d right-aligns the id in five columns and %-32.32s left-aligns the
						// name, padded or cut to 32 characters, so rows line up.
						System.out.println(String.format("%5d %-32.32s %s",
								groupid, gname, ts.toString()));
					}
					rs.close();
					st.close();
				} catch (SQLException x) {
					x.printStackTrace();
				}
			}
		});
		mntmShowDb.setText("Show Grp DB");	
		
		MenuItem mntmShowAccountsDb = new MenuItem(menuDebug, SWT.NONE);
		mntmShowAccountsDb.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Statement st;
				try {
					st = vg.conn.createStatement();
					String sql = "select * from accounts";
					ResultSet rs = st.executeQuery(sql);
					System.out.println("Database: accounts");
					while(rs.next()) {
						int accountid = rs.getInt("accountid");
						int groupid = rs.getInt("groupid");
						String aname = rs.getString("aname");
						String url = rs.getString("url");
						String loginid = rs.getString("loginid");
						String comment = rs.getString("comment");
						Timestamp ts = rs.getTimestamp("tstamp");
						System.out.println(String.format("%5d %5d %-32.32s %s %s %s %s",
								accountid, groupid, aname, ts.toString(), url, loginid, comment));
					}
					rs.close();
					st.close();
				} catch (SQLException x) {
					x.printStackTrace();
				}
			}
		});
		mntmShowAccountsDb.setText("Show Acct DB");

		MenuItem mntmShowPasswdsDb = new MenuItem(menuDebug, SWT.NONE);
		mntmShowPasswdsDb.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Statement st;
				try {
					st = vg.conn.createStatement();
					String sql = "select * from passwds";
					ResultSet rs = st.executeQuery(sql);
					System.out.println("Database: passwds");
					while(rs.next()) {
						int passwdid = rs.getInt("passwdid");
						int accountid = rs.getInt("accountid");
						int groupid = rs.getInt("groupid");
						// Passwords are printed as plain text.
						String passwd = rs.getString("passwd");
						Timestamp ts = rs.getTimestamp("tstamp");
						System.out.println(String.format("%5d %5d %6d %-32.32s %s",
								passwdid, groupid, accountid, passwd,
								ts.toString()));
					}
					rs.close();
					st.close();
				} catch (SQLException x) {
					x.printStackTrace();
				}
			}
		});
		mntmShowPasswdsDb.setText("Show Pwd DB");
		
		new MenuItem(menuHelp, SWT.SEPARATOR);
		
		MenuItem mntmHelpPanel = new MenuItem(menuHelp, SWT.NONE);
		mntmHelpPanel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				HelpPanel hp = new HelpPanel(getDisplay());
				hp.open(getDisplay(), "Vault-Locker-Help-", true);
			}
		});
		mntmHelpPanel.setText("Help");
		
		lblCurrent = new Label(this, SWT.NONE);
		// The canvas composite starts 620 px above the bottom of the window.
		fd_composite.top = new FormAttachment(100, -620);
		lblCurrent.setText("Group:");
		lblCurrent.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLUE));
		FormData fd_lblCurrent = new FormData();
		fd_lblCurrent.top = new FormAttachment(composite, -21, SWT.TOP);
		fd_lblCurrent.bottom = new FormAttachment(composite, -6);
		// The label spans 541 px to the right of the group box, the same width as the canvas
		// composite.
		fd_lblCurrent.right = new FormAttachment(grpPasswords, 541, SWT.RIGHT);
		fd_lblCurrent.left = new FormAttachment(grpPasswords, 6);
		lblCurrent.setLayoutData(fd_lblCurrent);
		
		btnClearText = new Button(this, SWT.FLAT);
		btnClearText.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// Each click flips clearText and brings the matching field to the top of the
				// stack.
				if (clearText)
					clearText = false;
				else {
					clearText = true;
				}
				layout.topControl = clearText ? passwdText2 : passwdText1;
				// If only this is changed stack does a layout,
				// and the in the background the passwd box is cleared.
				passwdText1.update();
				passwdText1.redraw();
				passwdText2.update();
				passwdText2.redraw();
				stack.layout();
				stack.update();
				stack.redraw();
			}
		});
		btnClearText.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
		btnClearText.setText("T");
		btnClearText.setToolTipText("");
		FormData fd_btnClearText = new FormData();
		fd_btnClearText.top = new FormAttachment(composite, 6);
		fd_btnClearText.bottom = new FormAttachment(100, -10);
		fd_btnClearText.left = new FormAttachment(grpPasswords, 6);
		btnClearText.setLayoutData(fd_btnClearText);
		
		stack = new Composite(this, SWT.NONE);
		FormData fd_stack = new FormData();
		fd_stack.left = new FormAttachment(btnClearText, 6);
		fd_stack.top = new FormAttachment(composite, 6);
		fd_stack.bottom = new FormAttachment(100, -10);
		// The stack stretches from the toggle button to 200 px from the right edge.
		fd_stack.right = new FormAttachment(100, -200);
		stack.setLayoutData(fd_stack);
		layout = new StackLayout();
		stack.setLayout(layout);
		
		// Clear-text field, read-only until Edit Password makes both fields editable.
		passwdText2 = new Text(stack, SWT.BORDER | SWT.READ_ONLY);
		passwdText2.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Typing here is copied into the masked field so both hold the same text.
				lblCount.setText(String.valueOf(passwdText2.getText().length()));
				passwdText1.setText(passwdText2.getText());
				// Keys with no printable character, such as arrows or Shift, leave Save and Abort
				// as they were.
				if (isValidCharacter(e.character)) {
					btnSave.setEnabled(true);
					btnAbort.setEnabled(true);
					// Setting from password letters must match password
					canvas.setPassword(passwdText1.getText());
					canvas.setLetters(canvas.getLetters(), canvas.getCells());
				}
			}
		});
		passwdText2.setToolTipText("Text automatically copied to clipboard, right click to edit.");
		Menu menuPasswdText2 = new Menu(passwdText2);
		passwdText2.setMenu(menuPasswdText2);
		
		MenuItem mntmEditPassword = new MenuItem(menuPasswdText2, SWT.NONE);
		mntmEditPassword.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Edit Password works only for an account: it unlocks both fields and the grid,
				// disables the tree until Save or Abort, and loads the stored grid.
				if (accountsTree.getSelectionCount() > 0) {
					TreeItem ti = accountsTree.getSelection()[0];
					if (ti.getParentItem() == null) {
						return;
					}
					// Flip to the clear text field for editing.
					layout.topControl = passwdText2;
					passwdText1.setEditable(true);
					passwdText2.setEditable(true);
					accountsTree.setEnabled(false);
					canvas.setDisabled(false);
					PasswdData pd = getPassword(
							(Integer) ti.getParentItem().getData("id"),
							(Integer) ti.getData("id"));
					if (pd != null && pd.passwd != null
								   && pd.passwd.length() > 0) {
						canvas.setLetters(pd.hexs, pd.cells);
					}
					stack.layout();
					stack.update();
					stack.redraw();
				}
			}
		});
		mntmEditPassword.setText("Edit Password");
		passwdText2.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// A click selects the whole text and copies it, so the password can be pasted
				// elsewhere.
				if (passwdText2.getText().length() > 0) {
					passwdText2.selectAll();
					passwdText2.redraw();
					TextTransfer textTransfer = TextTransfer.getInstance();
					cb.setContents(
							new Object[] { passwdText2.getText() },
							new TextTransfer[] { textTransfer }
							);
				}				
			}
		});
		
		// SWT.PASSWORD masks the text; this field is on top unless the toggle or Edit Password
		// flips the stack.
		passwdText1 = new Text(stack, SWT.BORDER | SWT.READ_ONLY | SWT.PASSWORD);
		passwdText1.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Mirrors into passwdText2, as the clear field's listener does the other way.
				lblCount.setText(String.valueOf(passwdText1.getText().length()));
				passwdText2.setText(passwdText1.getText());
				if (isValidCharacter(e.character)) {
					btnSave.setEnabled(true);
					btnAbort.setEnabled(true);
					// Setting from password letters must match password
					canvas.setPassword(passwdText1.getText());
					canvas.setLetters(canvas.getLetters(), canvas.getCells());
				}
			}
		});
		passwdText1.setToolTipText("Text automatically copied to clipboard, right click to edit.");
		passwdText1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				if (passwdText1.getText().length() > 0) {
					passwdText1.selectAll();
					passwdText1.redraw();
					TextTransfer textTransfer = TextTransfer.getInstance();
					cb.setContents(
							new Object[] { passwdText1.getText() },
							new TextTransfer[] { textTransfer }
							);
				}
			}
		});
		// The masked field is shown first.
		layout.topControl = passwdText1;
		Menu menuPasswdText1 = new Menu(passwdText1);
		passwdText1.setMenu(menuPasswdText1);
		
		MenuItem mntmEditPassword_1 = new MenuItem(menuPasswdText1, SWT.NONE);
		mntmEditPassword_1.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same as the clear field's Edit Password item, so the menu works whichever field
				// is on top.
				if (accountsTree.getSelectionCount() > 0) {
					TreeItem ti = accountsTree.getSelection()[0];
					if (ti.getParentItem() == null) {
						return;
					}
					// Flip to the clear text field for editing.
					layout.topControl = passwdText2;
					passwdText1.setEditable(true);
					passwdText2.setEditable(true);
					accountsTree.setEnabled(false);
					canvas.setDisabled(false);
					PasswdData pd = getPassword(
							(Integer) ti.getParentItem().getData("id"),
							(Integer) ti.getData("id"));
					if (pd != null && pd.passwd != null
								   && pd.passwd.length() > 0) {
						canvas.setLetters(pd.hexs, pd.cells);
					}
					stack.layout();
					stack.update();
					stack.redraw();
				}
			}
		});
		mntmEditPassword_1.setText("Edit Password");
		
	}
	
	/**
	 * Rebuilds the tree from scratch: groups in name order, each followed by its accounts in the
	 * order the database returns them, with ids stored under "id" for the handlers.
	 */
	private void fillGroupTree() {
		accountsTree.removeAll();
		Statement st;
		try {
			st = vg.conn.createStatement();
			String sql = "select * from groups order by gname";
			ResultSet r = st.executeQuery(sql);
			while(r.next()) {
				int id = r.getInt("groupid");
				String gname = r.getString("gname");
				TreeItem pti = new TreeItem(accountsTree, SWT.NONE);
				pti.setText(0, gname);
				pti.setData("id", id);
				// Now want to populate pti with account names, urls and the id
				Statement s2 = vg.conn.createStatement();
				// One extra query per group for its accounts.
				ResultSet r2 = s2.executeQuery("select * from accounts where groupid = " + id);
				while(r2.next()) {
					int accountid = r2.getInt("accountid");
					// The &#39; entity is shown as an apostrophe.
					String aname = r2.getString("aname").replaceAll("&#39;", "'");
					String url = r2.getString("url");
					TreeItem ti = new TreeItem(pti, SWT.NONE);
					ti.setText(0, aname);
					ti.setText(1, url);
					ti.setData("id", accountid);
				}
				s2.close();
				r2.close();
			} 
			r.close();
			st.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Opens the database described by ld, or reopens vg.loginData when ld is null, and returns
	 * true once it is open. Any open connection is shut first; a wrong password or a database held
	 * by another process gets its own message box. A new database gets its tables and a first
	 * group, and each success records the path in the settings file.
	 */
	private boolean validateLogin(LoginData ld) {
		LoginData loginData = null;
		if (ld == null)
			loginData = vg.loginData;
		else
			loginData = ld;
		// The tree belongs to the old database, so it is emptied as soon as that one is shut.
		if (vg.conn != null) {
			vg.shutdownDB();
			accountsTree.removeAll();
		}
		String driver = "org.apache.derby.jdbc.EmbeddedDriver";
		String protocol = "jdbc:derby:";
		// The ending ';' lets the connection attributes follow directly.
		String dbName = new StringBuilder().append(loginData.directory)
										   .append(File.separator)
										   .append(loginData.name)
										   .append(";").toString();
		File f = new File(new StringBuilder().append(loginData.directory)
				   							 .append(File.separator)
				   							 .append(loginData.name).toString());
		// Unless a new database is requested, the path must already exist; otherwise create=true
		// below would make a new empty database there.
		if (!loginData.createNewDb && !f.exists()) {
			MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setText("User Error");
			mb.setMessage(
					new StringBuilder().append("Database selected does not exist.\n\n")
											  .append(f.getAbsolutePath())
											  .toString());
			mb.open();
			return false;
		}
		try {
			Properties props = new Properties();
			// Fixed user name; the password property is the new password when one is being set.
			props.put("user", "vaultlocker");
			if (loginData.nPasswd != null)
				props.put("password", loginData.nPasswd);
			else
				props.put("password", loginData.passwd);
			// Loads the embedded Derby driver so DriverManager can find it.
			Class.forName(driver).newInstance();
			// With a new password the database boots with the old bootPassword and changes it to
			// newBootPassword; otherwise bootPassword alone unlocks it. create=true makes a new
			// encrypted database when none exists.
			if (loginData.nPasswd != null)				
				vg.conn = 
					DriverManager.getConnection(new StringBuilder().append(protocol)
							.append(dbName)
							.append("create=true;")
							.append("dataEncryption=true;") 
							.append("encryptionAlgorithm=DESede/CBC/NoPadding;")
							.append("bootPassword=")
							.append(loginData.passwd)
							.append(";newBootPassword=")
							.append(loginData.nPasswd)
							.toString(),
					props);					
			else
				vg.conn = 
					DriverManager.getConnection(new StringBuilder().append(protocol)
							.append(dbName)
							.append("create=true;")
							.append("dataEncryption=true;") 
							.append("encryptionAlgorithm=DESede/CBC/NoPadding;")
							.append("bootPassword=")
							.append(loginData.passwd)
							.toString(),
					props);					
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			// A malformed URL, such as a password with ';', comes without a next exception.
			SQLException cause = e.getNextException() == null ? e : e.getNextException();
			// The cause is told apart by its message text: a wrong boot password and a database
			// already booted elsewhere each get their own box.
			if (cause.getMessage().contains("correct boot password")) {
				MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
				mb.setText("User Error");
				mb.setMessage(new StringBuilder()
											  .append("Invalid pasword given for database selected.")
											  .toString());
				mb.open();
				return false;
			} else if (cause.getMessage().contains("Another instance of Derby")) {
				MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
				mb.setText("User Error");
				mb.setMessage(new StringBuilder()
											  .append("Another program has the database opened.\n")
											  .append("Probably another instance of Vault Locker running.")
											  .toString());
				mb.open();
				return false;
			} else {
				// Other failures are only printed; every SQL failure here returns false.
				e.printStackTrace();
			}
			return false;
		}
		// For an existing database, a path that is gone counts as failure.
		if (!loginData.createNewDb) {
			if (!f.exists()) {
				return false;
			}
		} else {
			Statement st;
			try {
				// A new database gets four tables with identity keys starting at 1, and a
				// "General" group so the tree is not empty.
				st = vg.conn.createStatement();
				String sql =
					"create table groups (" +
					"groupid integer not null generated always as identity " +
					"(start with 1, increment by 1), gname varchar(32), " +
					"tstamp timestamp not null, " +
					"CONSTRAINT groups_pkey PRIMARY KEY (groupid))";
				st.execute(sql);
				st.close();
				PreparedStatement pst = vg.conn.prepareStatement("insert into groups(gname, tstamp) values (?, ?)");
				pst.setString(1, "General");
				Timestamp ts = new Timestamp(System.currentTimeMillis());
				pst.setTimestamp(2, ts);
				pst.executeUpdate();
				pst.close();
				st = vg.conn.createStatement();
				sql =
						"create table accounts (" +
						"accountid integer not null generated always as identity " +
						"(start with 1, increment by 1), aname varchar(128), " +
						"groupid integer, url varchar(128), loginid varchar(128), " +
						"comment varchar(1024), " +
						"tstamp timestamp not null, " +
						"CONSTRAINT accounts_pkey PRIMARY KEY (accountid))";
					st.execute(sql);
					st.close();
				st = vg.conn.createStatement();
				sql =
					"create table passwds (" +
					"passwdid integer not null generated always as identity " +
					"(start with 1, increment by 1), groupid int, " +
					"accountid int, passwd varchar(128), " +
					"cells varchar(1024), " +
					"hexs varchar(1024), " +
					"tstamp timestamp not null, " +
					"CONSTRAINT passwds_pkey PRIMARY KEY (passwdid))";
				st.execute(sql);
				st.close();
				st = vg.conn.createStatement();
				sql =
					"create table files (" +
					"fileid integer not null generated always as identity " +
					"(start with 1, increment by 1), filename varchar(1024), " +
					"tstamp timestamp not null, groupid int, accountid int, " +
					"attachment blob(2M), " +
					"CONSTRAINT files_pkey PRIMARY KEY (fileid))";
				st.execute(sql);
				st.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// The title shows the database name.
		vlTitle = new StringBuilder().append("Vault Locker")
									 .append(" (").append(loginData.name).append(")")
									 .toString();
		// shell is null during the constructor's logins; createContents then applies vlTitle.
		if (shell != null)
			shell.setText(vlTitle);
		// A reopen with null keeps vg.loginData; a new login replaces it.
		if (ld != null)
			vg.loginData = loginData;
		// The database exists now: opening it again makes no tables.
		vg.loginData.createNewDb = false;
		// After a password change the new password becomes the one used for later reopens.
		if (vg.loginData.nPasswd != null) {
			vg.loginData.passwd = loginData.nPasswd;
			vg.loginData.nPasswd = null;
		}
		// The settings section "DataBases" keeps the open path under "current" and every path seen
		// under numbered keys.
		if (vg.info.sectionExists("DataBases")) {
			vg.info.addValuePair("DataBases", "current", f.getAbsolutePath());
			Object[] keys = vg.info.getSectionKeys("DataBases");
			boolean found = false;
			int n = 0;
			int cnt = 0;
			for (Object o : keys) {
				if ("current".equals(o))
					continue;
				String s = vg.info.getSectionValueAsString("DataBases", o);
				if (s.equals(f.getAbsolutePath()))
					found = true;
				try {
					n = Integer.parseInt((String) o);
					if (n > cnt)
						cnt = n;
				} catch (NumberFormatException x) {
					// Non-numeric keys are skipped.
				}
			}
			// The next key is one above the highest number. Example: keys current, 1, 2 and 5 give
			// cnt 5, so a new path is stored under "6"; a path already listed adds nothing.
			++cnt;
			if (!found)
				vg.info.addValuePair("DataBases", new StringBuilder().append(cnt).toString(), f.getAbsolutePath());
		} else {
			// For the first database opened, the section is created with the path as both current
			// and entry 1.
			vg.info.addSection("DataBases");
			vg.info.addValuePair("DataBases", "current", f.getAbsolutePath());
			vg.info.addValuePair("DataBases", "1", f.getAbsolutePath());
		}
		// The settings file is written after each successful login.
		vg.info.writeFile("#\n" +
				  		  "# VaultLocker information.\n"
				  		  );  
		return true;
	}

	/**
	 * Reads the passwds row for a group and account into a PasswdData; returns null when there is
	 * no row or the query fails. Only the first row is read.
	 */
	private PasswdData getPassword(Integer groupid, Integer accountid) {
		PasswdData pd = null;
		Statement st;
		try {
			st = vg.conn.createStatement();
			String sql = new StringBuilder()
					.append("select * from passwds where groupid = ")
					.append(groupid.intValue()).append(" and accountid = ")
					.append(accountid.intValue())
					.toString();
			ResultSet rs = st.executeQuery(sql);
			if (rs.next()) {
				pd = new PasswdData();
				pd.passwdid = rs.getInt("passwdid");
				pd.accountid = rs.getInt("accountid");
				pd.groupid = rs.getInt("groupid");
				pd.passwd = rs.getString("passwd");
				pd.cells = rs.getString("cells");
				pd.hexs = rs.getString("hexs");
				pd.tstamp = rs.getTimestamp("tstamp");
			}
			rs.close();
			st.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return pd;
	}
	
	/**
	 * An account without a password is selected: the grid, the password fields and their count
	 * start empty, ready for a new password.
	 */
	private void showNoPassword() {
		canvas.clearIt();
		canvas.setDisabled(false);
		btnSave.setEnabled(true);
		// The clipboard is emptied so it no longer holds the previously shown password.
		cb.clearContents();
		passwdText1.setText("");
		passwdText2.setText("");
		lblCount.setText("");
		btnClearText.setToolTipText("");
	}

	/**
	 * Opens the account dialog for the selected account; on OK it rewrites the row, adds or
	 * removes attachments, moves the account to the group chosen in the dialog and reloads the
	 * tree. Callers check that something is selected; a selected group does nothing.
	 */
	private void handleShow() {
		TreeItem ti = accountsTree.getSelection()[0];
		// Show account.
		if (ti.getParentItem() != null) {
			ShowAccountWithFiles sa = new ShowAccountWithFiles(getDisplay());
			sa.setKeyId((Integer) ti.getParentItem().getData("id"),
				    	(Integer) ti.getData("id"));
			sa.setKeyName(ti.getParentItem().getText(0),
				    	  ti.getText(0));
			AccountData data = sa.open(getDisplay());
			getShell().setCursor(waitCursor);
			if (data != null) {

				Integer groupid = (Integer) ti.getParentItem().getData("id");
				Integer accountid = (Integer) ti.getData("id");
				if (groupid == 0) {
					messageText.setText("Internal error group ID missing...");
					try {
						vg.conn.releaseSavepoint(savePoint);
						savePoint = null;
					} catch (SQLException x) {
						x.printStackTrace();
					}
					return;
				}
				Statement st;
				try {
					st = vg.conn.createStatement();
					Timestamp ts = new Timestamp(System.currentTimeMillis());
					// Every account field and the time stamp are rewritten from the dialog data.
					String sql =
							new StringBuilder().append("update accounts set aname='")
											   .append(data.aName).append("',")
											   .append("url='")
											   .append(data.url).append("',")
											   .append("loginid='")
											   .append(data.login).append("',")
											   .append("comment='")
											   .append(data.comment).append("',")
											   .append("tstamp='")
											   .append(ts.toString()).append("'")
											   .append(" where accountid = ")
											   .append(accountid)
									           .toString();
					st.executeUpdate(sql);
					st.close();
					for (int i = 0; i < data.attachments.size(); ++i) {
						File f = new File(data.attachments.get(i));
						if (data.flags.get(i) == false) {
							// Only entries without a stored id are new files to insert; those
							// already in the table are left alone.
							if (data.fids.get(i) == null && f.exists()) {
								long flen = f.length();
								InputStream in = new FileInputStream(f);
								PreparedStatement ps = vg.conn.prepareStatement(
									    "insert into files (filename, tstamp, groupid, accountid, attachment) values(?, ?, ?, ?, ?)");
								ps.setString(1, f.getAbsolutePath());
								ps.setString(2, ts.toString());
								ps.setInt(3, groupid);
								ps.setInt(4, accountid);
								ps.setBinaryStream(5, in, flen);
								ps.execute();
								ps.close();
								in.close();
							}
						} else {
							// A row that was never stored has no id and is just dropped.
							if (data.fids.get(i) != null) {
								st = vg.conn.createStatement();
								sql = new StringBuilder()
										.append("delete from files where fileid = ")
										.append(data.fids.get(i).intValue()).toString();
								st.execute(sql);
								st.close();
							}
						}
					}
					// The account, its password and its files move to the group picked in the dialog.
					for (TreeItem g : accountsTree.getItems())
						if (g.getText(0).equals(data.gName))
							groupid = (Integer) g.getData("id");
					// groupid keeps the current group when no top-level item is named data.gName;
					// with duplicate names the last one in the tree wins. The three tables are
					// updated together so the password and files follow the account.
					for (String table : new String[] { "accounts", "passwds", "files" }) {
						PreparedStatement ps = vg.conn.prepareStatement(
								"update " + table + " set groupid = ? where accountid = ?");
						ps.setInt(1, groupid);
						ps.setInt(2, accountid);
						ps.executeUpdate();
						ps.close();
					}
				} catch (SQLException e1) {
					e1.printStackTrace();
					messageText.setText("Insert of accounts record failed...");
					getShell().setCursor(null);
					return;
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				// Reloaded so the account appears under its new group.
				fillGroupTree();
				canvas.setDisabled(false);
				btnRefresh.setEnabled(true);
				messageText.setText("Account added.  Now select password and Save.");
			} else {
				messageText.setText("Account add aborted...");
			}
			getShell().setCursor(null);
		}		
	}

	/**
	 * Tells whether a key's character edits the password: letters, digits, backspace and printable
	 * ASCII punctuation. The ranges cover space through '/', ':' through '@', '[' through '`'
	 * except the backslash, and '{' through '~'; keys with character 0, such as arrows, and delete
	 * return false.
	 */
	private boolean isValidCharacter(char ch) {
		if (Character.isLetterOrDigit(ch))
		    return true;
		if (ch == SWT.BS)
		    return true;
		if (ch >= 0x20 && ch <= 0x2f)
		    return true;
		if (ch >= 0x3a && ch <= 0x40)
		    return true;
		if (ch >= 0x5b && ch <= 0x60 && ch != 0x5c)
		    return true;
		if (ch >= 0x7b && ch <= 0x7e)
		    return true;
		return false;
	}

	/**
	 * Writes the encrypted text dump to f.
	 */
	private void encrypt(File f) {
		doCrypto(Cipher.ENCRYPT_MODE, f);
	}

	private void doCrypto(int mode, File f) {
		// Only mode used is Cipher.ENCRYPT_MODE, f is the output file.
		try {
			// Any other mode does nothing.
			if (mode == Cipher.ENCRYPT_MODE) {
				// The file holds only the ciphertext bytes, with no IV or length stored beside
				// them.
				byte[] encrypted = encrypt(doString(), "0123456789abcdef");
				FileOutputStream out = new FileOutputStream(f);
				out.write(encrypted);
				out.close();
			}
			
		} catch (Exception e) {
			// Failures are printed, and the file may then be missing or partial.
			e.printStackTrace();
		}
	}

	/**
	 * Encrypts the text with AES in CBC mode without padding, from the SunJCE provider; key and IV
	 * are the UTF-8 bytes of the given strings, and the text is first padded with spaces to whole
	 * 16-byte blocks.
	 */
	private byte[] encrypt(String plainText, String encryptionKey) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding", "SunJCE");
		SecretKeySpec key = new SecretKeySpec(encryptionKey.getBytes("UTF-8"), "AES");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec("AODVNUASDNVVAOVF".getBytes("UTF-8")));
		// Pad string to mod 16 for the NoPadding to work.
		int len = plainText.getBytes("UTF-8").length;
		// Counted in UTF-8 bytes and padded with one-byte spaces. Example: 37 bytes gives 37 % 16
		// = 5 and n = 11, so 48 bytes; an exact multiple such as 32 still gets a full 16 spaces.
		int n = 16 - (len % 16);
		for (int i = 0; i < n; ++i)
			plainText = new StringBuilder().append(plainText).append(" ").toString();
		return cipher.doFinal(plainText.getBytes("UTF-8"));
	}

	/**
	 * Builds the plain text dump: a leading newline, then for each group a "Group:" line and for
	 * each of its accounts Account, Login, URL, Comment and Password lines. Example: group "Web"
	 * with one account "Mail" and no password row yields "Group: Web", "Account: Mail", the login,
	 * URL and comment lines, then "Password: " with nothing after it.
	 */
	private String doString() {
		// This detmines the format.
		String txt = "\n";
		Statement st;
		try {
			st = vg.conn.createStatement();
			String sql = "select * from groups";
			ResultSet rs = st.executeQuery(sql);
			while (rs.next()) {
				GroupData gd = new GroupData();
				gd.groupid = rs.getInt("groupid");
				gd.gname = rs.getString("gname");
				gd.tstamp = rs.getTimestamp("tstamp");				
				// build the header for the group
				txt = new StringBuilder().append(txt).append("Group: ").append(gd.gname)
								 .append("\n").toString();
				Statement st2 = vg.conn.createStatement();
				String sql2 = new StringBuilder()
						.append("select * from accounts where groupid = ")
						.append(gd.groupid).toString();
				ResultSet rs2 = st2.executeQuery(sql2);
				while (rs2.next()) {
					AccountData ad = new AccountData();
					ad.accountid = rs2.getInt("accountid");
					ad.aName = rs2.getString("aname");
					ad.login = rs2.getString("loginid");
					ad.url = rs2.getString("url");
					ad.comment = rs2.getString("comment");
					ad.ts = rs2.getTimestamp("tstamp");
					// build the rest of the group section
					txt = new StringBuilder().append(txt).append("Account: ").append(ad.aName)
							 .append("\n").toString();
					txt = new StringBuilder().append(txt).append("Login: ").append(ad.login)
							 .append("\n").toString();
					txt = new StringBuilder().append(txt).append("URL: ").append(ad.url)
							 .append("\n").toString();
					txt = new StringBuilder().append(txt).append("Comment: ").append(ad.comment)
								 .append("\n").toString();
					Statement st3 = vg.conn.createStatement();
					String sql3 = new StringBuilder()
							.append("select * from passwds where groupid = ")
							.append(gd.groupid).append(" and accountid = ")
							.append(ad.accountid)
							.toString();
					ResultSet rs3 = st3.executeQuery(sql3);
					// Only the first password row is used; an account without one gets an empty
					// Password line.
					if (rs3.next()) {
						PasswdData pd = new PasswdData();
						pd.passwdid = rs3.getInt("passwdid");
						pd.cells = rs3.getString("cells");
						pd.hexs = rs3.getString("hexs");
						pd.passwd = rs3.getString("passwd");
						pd.tstamp = rs3.getTimestamp("tstamp");
						txt = new StringBuilder().append(txt).append("Password: ").append(pd.passwd)
								 .append("\n").toString();
						
					} else {
						txt = new StringBuilder().append(txt).append("Password: ")
						 .append("\n").toString();
					}
					rs3.close();
					st3.close();
				}
				st2.close();
				rs2.close();
			}
			rs.close();
			st.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// On an SQL error the text gathered so far is returned.
		return txt;
	}
	
	/**
	 * Check that the subclass is "external" to SWT and thus is a valid
	 * subclass.  Called automatically.
	 */
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
