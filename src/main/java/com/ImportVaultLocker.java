/*
 * Shows the groups, accounts and passwords read through the shared connection in a checkable
 * table, and copies the checked rows back into the groups, accounts and passwds tables. The
 * constructor builds the widgets, and open(Display) then runs the event loop until the shell is
 * disposed, returning whether any row was imported. Choosing a directory with the arrow button
 * fills the path field and calls readVaultLocker, which rebuilds both the table and the gaps list.
 * The Import button calls importIt, which reads each checked row's cell text, inserts group,
 * account and password rows, and closes the shell.
 */
package com;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;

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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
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

public class ImportVaultLocker extends Shell {

    /**
     * Result returned by open(Display); becomes true only when importIt stores at least one
     * checked row without an SQLException.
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
     * Used by importIt to produce the cells and hexs strings stored with each imported password.
     */
    private PaintCanvas canvas = null;
    /**
     * One entry per table row in row order, cleared and refilled by readVaultLocker.
     */
    private ArrayList<Gap> gaps = new ArrayList<Gap>();
    /**
     * Shared singleton whose conn field carries every query and insert made here.
     */
    private VlGlobal vg = VlGlobal.getInstance();

    /**
     * Create the shell.
     * @param display
     */
    public ImportVaultLocker(Display display, PaintCanvas canvas) {
        super(display, SWT.SHELL_TRIM);
        this.canvas = canvas;
        setImage(SWTResourceManager.getImage(ImportVaultLocker.class, "/images/vl.png"));
        createContents();
    }

    /**
     * Open the dialog.
     * @return the result
     */
    public boolean open(Display display) {
        open();
        // Blocks the caller by dispatching events until Cancel or importIt closes the shell, or
        // the window is closed.
        while (!isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return okFlag;
    }

    /**
     * Create contents of the shell.
     */
    protected void createContents() {
        setText("Import Vault Locker");
        setSize(625, 329);
        setLayout(new FormLayout());
        
        Button btnClose = new Button(this, SWT.NONE);
        btnClose.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                // Closes without importing, so open returns false.
                close();
            }
        });
        // Pins Cancel to the bottom-right corner with a 6-pixel margin: right and bottom at 100%
        // minus 6, left at minus 76 and top at minus 31, giving a 70 by 25 button.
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
        lblFile.setText("Database:");
        
        fileName = new Text(this, SWT.BORDER);
        FormData fd_fileName = new FormData();
        fd_fileName.top = new FormAttachment(0, 6);
        fd_fileName.left = new FormAttachment(0, 65);
        fileName.setLayoutData(fd_fileName);
        
        Button btnBrowse = new Button(this, SWT.ARROW);
        btnBrowse.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseUp(MouseEvent e) {
                // A directory, not a file, is chosen; a cancelled dialog returns null and leaves
                // the field and table as they were.
                DirectoryDialog fd = new DirectoryDialog(getShell(), SWT.OPEN);
                fd.setText("Open");
                // Starts browsing in a VaultLocker folder under the user's home directory.
                fd.setFilterPath(System.getProperty("user.home") + File.separator + "VaultLocker");
                String selected = fd.open();
                if (selected != null) {
                    fileName.setText(selected);
                    // readVaultLocker returns without changes unless the chosen path exists.
                    readVaultLocker();
                }
            }
        });
        // Set only after btnBrowse exists, since the text field's right edge sits 6 pixels left of
        // the arrow button.
        fd_fileName.right = new FormAttachment(btnBrowse, -6);
        FormData fd_btnBrowse = new FormData();
        // The arrow is 17 pixels wide, ending at Cancel's right edge, and 21 pixels tall from the
        // text field's top.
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
        // Import sits on Cancel's row, 25 pixels tall, and spans 70 pixels from the Database
        // label's left edge.
        fd_btnImport.top = new FormAttachment(btnClose, -25);
        fd_btnImport.bottom = new FormAttachment(btnClose, 0, SWT.BOTTOM);
        fd_btnImport.right = new FormAttachment(lblFile, 70);
        fd_btnImport.left = new FormAttachment(lblFile, 0, SWT.LEFT);
        btnImport.setLayoutData(fd_btnImport);
        btnImport.setText("Import");
        
        composite = new Composite(this, SWT.NONE);
        composite.setLayout(new FillLayout(SWT.HORIZONTAL));
        FormData fd_composite = new FormData();
        // The table area fills the space between the text field and Cancel, 6 pixels from each.
        fd_composite.bottom = new FormAttachment(btnClose, -6);
        fd_composite.right = new FormAttachment(100, -6);
        fd_composite.top = new FormAttachment(fileName, 6);
        fd_composite.left = new FormAttachment(0, 6);
        composite.setLayoutData(fd_composite);
        
        // CHECK gives each row a checkbox; importIt copies only checked rows.
        importTable = new Table(composite, SWT.BORDER | SWT.CHECK | SWT.FULL_SELECTION);
        importTable.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                Rectangle area = composite.getClientArea();
                Point size = importTable.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                ScrollBar vBar = importTable.getVerticalBar();
                // Notes gets what remains of the client area after the table trim, a 5-pixel
                // margin and the other five columns. Example: area 600, trim 4 and five 100-pixel
                // columns give 600 - 4 - 5 - 500 = 91.
                int width = area.width - importTable.computeTrim(0, 0, 0, 0).width - 5;
                int staticColumnWidth = tblclmnName.getWidth();
                staticColumnWidth += tblclmnLogin.getWidth();
                staticColumnWidth += tblclmnUrl.getWidth();
                staticColumnWidth += tblclmnPassword.getWidth();
                staticColumnWidth += tblclmnGroup.getWidth();
                width -= staticColumnWidth;
                // When the rows need more height than the area plus header, a vertical scrollbar
                // shows, so its width is also taken off; with a 17-pixel bar the 91 above becomes
                // 74.
                if (size.y > area.height + importTable.getHeaderHeight()) {
                    Point vBarSize = vBar.getSize();
                    width -= vBarSize.x;
                }
                Point oldSize = importTable.getSize();
                // When shrinking, Notes narrows before the table does, and when growing the table
                // widens first, so the columns are never wider than the table during the change.
                if (oldSize.x > area.width) {
                    tblclmnNotes.setWidth(width);
                    importTable.setSize(area.width, area.height);
                } else {
                    importTable.setSize(area.width, area.height);
                    tblclmnNotes.setWidth(width);
                }
            }
        });
        importTable.setHeaderVisible(true);
        importTable.setLinesVisible(true);
        
        // Column creation order fixes the cell indexes used by readVaultLocker and importIt: 0
        // Group, 1 Name, 2 Login, 3 Password, 4 URL, 5 Notes.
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
        
        // Context menu on the table to check or uncheck every row at once.
        menu = new Menu(importTable);
        importTable.setMenu(menu);
        
        mntmSelectAll = new MenuItem(menu, SWT.NONE);
        mntmSelectAll.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Checks every row; importIt reads these check states.
                TableItem[] tis = importTable.getItems();
                for (TableItem ti : tis) {
                    ti.setChecked(true);
                }
            }
        });
        mntmSelectAll.setText("Select All");
        
        mntmUnselectAll = new MenuItem(menu, SWT.NONE);
        mntmUnselectAll.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                TableItem[] tis = importTable.getItems();
                for (TableItem ti : tis) {
                    ti.setChecked(false);
                }
            }
        });
        mntmUnselectAll.setText("Unselect All");
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents sub classing of shells since we're extending shell!
    }
    
    /**
     * Rebuilds the table from vg.conn: for each groups row it queries that group's accounts, and
     * for each account takes the first matching passwds row if there is one. An SQLException is
     * printed and ends the walk, leaving the rows added so far in place.
     */
    private void readVaultLocker() {
        File f = new File(fileName.getText());
        if (!f.exists())
            return;
        // Both are cleared together so gaps stays aligned with the table rows.
        importTable.removeAll();
        gaps.clear();
        try {
            Statement st = vg.conn.createStatement();
            String sql = "select * from groups";
            ResultSet rs = st.executeQuery(sql);
            Gap gap = null;
            while (rs.next()) {
                int groupid = rs.getInt("groupid");
                String gName = rs.getString("gname");
                
                // A separate statement is needed because rs is still being read while each group's
                // accounts are fetched.
                Statement st2 = vg.conn.createStatement();
                String sql2 = "select * from accounts where groupid = " + groupid;
                ResultSet rs2 = st2.executeQuery(sql2);
                while (rs2.next()) {
                    // One row for each account, with its group.
                    gap = new Gap();
                    gap.groupid = groupid;
                    gap.gName = gName;
                    gap.accountid = rs2.getInt("accountid");
                    gap.aName = rs2.getString("aname");
                    gap.login = rs2.getString("loginid");
                    gap.url = rs2.getString("url");
                    gap.comment = rs2.getString("comment");
                    
                    Statement st3 = vg.conn.createStatement();
                    String sql3 = "select * from passwds where groupid = " + gap.groupid + " and accountid = " + gap.accountid;
                    ResultSet rs3 = st3.executeQuery(sql3);
                    // Only the first passwds row is used; without one, cells, hexs and passwd are
                    // not set here and a null passwd shows as a blank Password cell.
                    if (rs3.next()) {
                        gap.cells = rs3.getString("cells");
                        gap.hexs = rs3.getString("hexs");
                        gap.passwd = rs3.getString("passwd");
                    }
                    rs3.close();
                    st3.close();
                    gaps.add(gap);
                    TableItem ti = new TableItem(importTable, SWT.NONE);
                    // Group, name and login are set as read; the other three cells map null to an
                    // empty string.
                    ti.setText(0, gap.gName);
                    ti.setText(1, gap.aName);
                    ti.setText(2, gap.login);
                    ti.setText(3, gap.passwd == null ? "" : gap.passwd);
                    ti.setText(4, gap.url == null ? "" : gap.url);
                    ti.setText(5, gap.comment == null ? "" : gap.comment);
                }
                rs2.close();
                st2.close();
            }
            rs.close();
            st.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Inserts each checked row as a new account, reusing or creating its group by name and adding
     * a passwds row when the Password cell is non-empty. Each row has its own try, so an
     * SQLException is printed with the failing SQL and the loop goes on to the next row. After the
     * loop the shell closes.
     */
    private void importIt() {
        TableItem[] tis = importTable.getItems();
        int count = 0;
        for (TableItem ti : tis) {
            if (ti.getChecked()) {
                String sql = null;
                try {
                    sql = "select * from groups where gname = ?";
                    PreparedStatement st = vg.conn.prepareStatement(sql);
                    st.setString(1, ti.getText(0));
                    ResultSet rs = st.executeQuery();
                    // Zero stands for no group with this name; when several share it, the first
                    // returned row is used.
                    int groupid = 0;
                    if (rs.next())
                        groupid = rs.getInt("groupid");
                    rs.close();
                    st.close();
                    // Creates the missing group and takes its id from the generated key; if no key
                    // comes back groupid stays 0 and the account is inserted with 0.
                    if (groupid == 0) {
                        Timestamp ts = new Timestamp(System.currentTimeMillis());
                        sql = "insert into groups(gname, tstamp) values (?, ?)";
                        st = vg.conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                        st.setString(1, ti.getText(0));
                        st.setString(2, ts.toString());
                        st.executeUpdate();
                        rs = st.getGeneratedKeys();
                        if (rs.next())
                            groupid = rs.getInt(1);
                        rs.close();
                        st.close();
                    }
                    
                    int accountid = 0;
                    Timestamp ts = new Timestamp(System.currentTimeMillis());
                    sql = "insert into accounts(aname, groupid, url, loginid, comment, tstamp) values (?, ?, ?, ?, ?, ?)";
                    st = vg.conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                    // Single quotes in the name and notes are stored as the HTML entity &#39;;
                    // login and URL are stored unchanged.
                    st.setString(1, ti.getText(1).replaceAll("'", "&#39;"));
                    st.setInt(2, groupid);
                    st.setString(3, ti.getText(4));
                    st.setString(4, ti.getText(2));
                    st.setString(5, ti.getText(5).replaceAll("'", "&#39;"));
                    st.setString(6, ts.toString());
                    st.executeUpdate();
                    rs = st.getGeneratedKeys();
                    if (rs.next())
                        accountid = rs.getInt(1);
                    rs.close();
                    st.close();
                    
                    // A password row is written only when the account insert returned a key and
                    // the Password cell is non-empty. The canvas is cleared and given the
                    // password, then its getCells and getLetters results are stored as cells and
                    // hexs.
                    if (accountid > 0 && ti.getText(3).length() > 0) {
                        canvas.clearIt();
                        canvas.setPassword(ti.getText(3));
                        PreparedStatement pst = vg.conn.prepareStatement("insert into passwds(groupid, accountid, passwd, cells, hexs, tstamp) values (?, ?, ?, ?, ?, ?)");
                        pst.setInt(1, groupid);
                        pst.setInt(2, accountid);
                        pst.setString(3, ti.getText(3));
                        pst.setString(4, canvas.getCells());
                        pst.setString(5, canvas.getLetters());
                        ts = new Timestamp(System.currentTimeMillis());
                        // Unlike the group and account inserts, which bind the timestamp's string
                        // form, this one binds it as a Timestamp.
                        pst.setTimestamp(6, ts);
                        pst.executeUpdate();
                        pst.close();
                    }
                    // Counted only when every statement for this row succeeded.
                    count++;
                } catch (SQLException e1) {
                    System.out.println("SQL: " + sql);
                    e1.printStackTrace();
                }
            }
        }
        // okFlag stays false when nothing was checked or every checked row failed.
        if (count > 0)
            okFlag = true;
        close();
    }
}
