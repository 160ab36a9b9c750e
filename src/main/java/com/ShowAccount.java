/*
 * Edits one account record of the open database in a window and hands the edited values back to
 * the caller. The constructor builds the widgets and fills the group list from the groups table.
 * setKeyId reads the matching accounts row into infoData and copies it into the fields, and
 * setKeyName preselects a group. open(Display) blocks in an event loop until the shell is
 * disposed, then returns the AccountData built by Update, or null when the window was closed
 * another way. The shell itself only reads from the database.
 */
package com;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class ShowAccount extends Shell {
	/**
	 * Stays null unless Update succeeds with a non-blank name; open(Display) returns it as is, so
	 * null means nothing was accepted.
	 */
	AccountData data = null;
	private Text accountName;
	private Text accountUrl;
	private Text loginId;
	private Text notesText;
	private Combo groupCombo;

	/**
	 * Holds the keys passed to setKeyId and setKeyName and the values last read from the database.
	 */
	private InfoData infoData = new InfoData();
	/**
	 * Filled alongside groupCombo, so position i in this list holds the id of the combo's item i.
	 */
	private ArrayList<Integer> groupIds = new ArrayList<Integer>();
	private VlGlobal vg = VlGlobal.getInstance();
	
	public ShowAccount(Display display) {
		super(display, SWT.SHELL_TRIM);
		setImage(SWTResourceManager.getImage(ShowAccount.class, "/images/vl.png"));
		createContents();
		// Must follow createContents, which creates the groupCombo that this call fills.
		fillGroupCombo();
	}
	
	public AccountData open(Display display) {
		open();
	    while(!isDisposed()){
	    	if(!display.readAndDispatch()){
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
		setSize(530, 390);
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

		notesText = new Text(grpAccount, SWT.BORDER | SWT.WRAP | SWT.MULTI
				| SWT.V_SCROLL);
		FormData fd_notesText = new FormData();
		fd_notesText.left = new FormAttachment(loginId, 0, SWT.LEFT);
		fd_notesText.bottom = new FormAttachment(100, -6);
		fd_notesText.right = new FormAttachment(loginId, 0, SWT.RIGHT);
		fd_notesText.top = new FormAttachment(loginId, 6);
		notesText.setLayoutData(fd_notesText);

		Button btnCancel = new Button(this, SWT.NONE);
		// Set here, once btnCancel exists, so the group box ends 6 px above the button row and
		// takes all the remaining height.
		fd_grpAccount.bottom = new FormAttachment(btnCancel, -6);
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		FormData fd_btnCancel = new FormData();
		// Left at the group's right edge minus 75 and right at that same edge give a 75 px button
		// at the right side of the window.
		fd_btnCancel.left = new FormAttachment(grpAccount, -75);
		fd_btnCancel.right = new FormAttachment(grpAccount, 0, SWT.RIGHT);
		btnCancel.setLayoutData(fd_btnCancel);
		btnCancel.setText("Cancel");
	
		Button btnUpdate = new Button(this, SWT.NONE);
		// Cancel takes Update's top and bottom, so both buttons sit on one 25 px row 6 px above
		// the window's bottom.
		fd_btnCancel.top = new FormAttachment(btnUpdate, -25);
		fd_btnCancel.bottom = new FormAttachment(btnUpdate, 0, SWT.BOTTOM);
		btnUpdate.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				
				// check to have complete params
				data = new AccountData();
				data.gName = groupCombo.getText();
				// Single quotes are replaced with &#39; in the account name and the notes only;
				// the URL and login are stored as typed.
				data.aName = accountName.getText().replaceAll("'","&#39;");
				data.url = accountUrl.getText();
				data.login = loginId.getText();
				data.comment = notesText.getText().replaceAll("'","&#39;");
				// data is set before this check, and a blank-name error sets it back to null.
				if ((data.aName != null) && (data.aName.length() > 0)) {
					// Disposing the shell ends the loop in open(Display), which then returns this
					// data; after a blank-name error the window stays open for another try.
					close();
				} else {
					MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
					mb.setText("User Error");
					mb.setMessage("Account name field is blank.");
					mb.open();
					data = null;
				} 
			}
		});
		FormData fd_btnUpdate = new FormData();
		fd_btnUpdate.bottom = new FormAttachment(100, -6);
		fd_btnUpdate.right = new FormAttachment(grpAccount, 75);
		fd_btnUpdate.left = new FormAttachment(grpAccount, 0, SWT.LEFT);
		
		Label lblGroup = new Label(grpAccount, SWT.NONE);
		// lblName's attachments are filled in now because they refer to lblGroup and groupCombo,
		// created after lblName. The label sits in the group label's column and 6 px below the
		// combo.
		fd_lblName.left = new FormAttachment(lblGroup, 0, SWT.LEFT);
		FormData fd_lblGroup = new FormData();
		fd_lblGroup.top = new FormAttachment(0, 6);
		fd_lblGroup.left = new FormAttachment(lblName, 0, SWT.LEFT);
		lblGroup.setLayoutData(fd_lblGroup);
		lblGroup.setText("Group Name:");
		
		groupCombo = new Combo(grpAccount, SWT.BORDER | SWT.READ_ONLY);
		fd_accountName.top = new FormAttachment(groupCombo, 6);
		fd_accountName.right = new FormAttachment(100, -6);
		fd_lblName.top = new FormAttachment(groupCombo, 6);
		FormData fd_groupCombo = new FormData();
		fd_groupCombo.left = new FormAttachment(lblName, 6);
		// The combo's right edge stays 204 px from the group's right edge, so it is narrower than
		// the fields below it.
		fd_groupCombo.right = new FormAttachment(100, -204);
		fd_groupCombo.top = new FormAttachment(lblGroup, 0, SWT.TOP);
		groupCombo.setLayoutData(fd_groupCombo);
		fd_btnUpdate.top = new FormAttachment(100, -31);
		btnUpdate.setLayoutData(fd_btnUpdate);
		btnUpdate.setText("Update");

	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	/**
	 * Both ids must be non-null, since intValue() on a null Integer throws NullPointerException.
	 * With several matching rows, the last one's values are kept. With no match, or when an
	 * SQLException is caught and printed, infoData keeps its earlier values, and fillAccountFields
	 * still copies them into the widgets.
	 */
	public void setKeyId(Integer groupid, Integer accountid) {
		// here we can set where to load the data fields
		infoData.groupid =  groupid;
		infoData.accountid = accountid;
		try {
			Statement st = vg.conn.createStatement();
			String sql = "select * from accounts where " +
					 "groupid = " + infoData.groupid.intValue() + " and " +
					 "accountid = " + infoData.accountid.intValue();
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
	}
	
	/**
	 * Stores both names but shows only the group. On the read-only combo, setText selects the item
	 * whose text matches, which is why the constructor loads the groups first. A null group name
	 * leaves the current selection unchanged.
	 */
	public void setKeyName(String groupName, String accountName) {
		// here we can set where to load the data fields
		infoData.groupName = groupName;
		infoData.accountName = accountName;
		if (infoData.groupName != null) {
			groupCombo.setText(infoData.groupName);
		}
	}

	/**
	 * Each call appends the rows of the groups table in the order the database returns them;
	 * nothing already in the combo or groupIds is cleared first.
	 */
	public void fillGroupCombo() {
		try {
			Statement st = vg.conn.createStatement();
			String sql = "select * from groups";
            ResultSet rs = st.executeQuery(sql);
            while (rs.next()) {
            	String gn = rs.getString("gname");
            	Integer gid = rs.getInt("groupid");
            	// The id goes into groupIds in the same step as its name goes into the combo,
            	// which keeps the two lists at matching positions.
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
	 * Copies the four text values of infoData into the fields; only setKeyId calls it, at its end.
	 */
	private void fillAccountFields() {
		accountName.setText(infoData.accountName);
		accountUrl.setText(infoData.url);
		loginId.setText(infoData.login);
		notesText.setText(infoData.notes);
	}
	
	
}
