/*
 * Runs a dialog for entering a new account under a group and hands the result back to the caller.
 * The caller fills the read-only group field with setGroupName and then calls open. open blocks in
 * an event loop until the shell is disposed and then returns the data field. Save builds data from
 * the fields and rejects a blank or already-used name. Save closes the dialog only when both
 * checks pass, and Cancel just closes it.
 */
package com;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class AddAccount extends Shell {
	AccountData data = null;
	private Text accountName;
	private Text accountUrl;
	private Text loginId;
	private Text descText;
	private Text groupName;
	/**
	 * Supplies the shared connection used for the duplicate-name lookup.
	 */
	private VlGlobal vg = VlGlobal.getInstance();

	public AddAccount(Display display) {
		super(display,SWT.SHELL_TRIM);
		setImage(SWTResourceManager.getImage(AddAccount.class, "/images/vl.png"));
		createContents();
		
	}

	/**
	 * Returns non-null only after a successful Save. Cancel, the title-bar close, or a rejected
	 * Save followed by closing all leave data null.
	 */
	public AccountData open(Display display) {
	    this.open();
	    while (!this.isDisposed()) {
	      if (!display.readAndDispatch()) display.sleep();
	    }
	    return data;
	}

	/**
	 * Must run after construction, because createContents creates groupName. The field is
	 * read-only, so the user cannot type a group.
	 */
	public void setGroupName(String gName){
		this.groupName.setText(gName);
	}

	protected void createContents() {
		setText("Add an Account");
		setSize(492, 401);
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
		// Each input starts 6 pixels right of the Comment label, so the fields line up in one
		// column. These attachments are set here because lblDesc is only created now.
		fd_accountName.left = new FormAttachment(lblDesc, 6);
		fd_accountUrl.left = new FormAttachment(lblDesc, 6);
		fd_loginId.left = new FormAttachment(lblDesc, 6);
		FormData fd_lblDesc = new FormData();
		fd_lblDesc.top = new FormAttachment(loginId, 6);
		fd_lblDesc.left = new FormAttachment(lblLoginId, 0, SWT.LEFT);
		lblDesc.setLayoutData(fd_lblDesc);
		lblDesc.setText("Comment:");
		
		descText = new Text(grpAccount, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		FormData fd_descText = new FormData();
		fd_descText.left = new FormAttachment(lblDesc, 6);
		fd_descText.bottom = new FormAttachment(100, -6);
		fd_descText.right = new FormAttachment(loginId, 0, SWT.RIGHT);
		fd_descText.top = new FormAttachment(loginId, 6);
		descText.setLayoutData(fd_descText);
		
		Button btnCancel = new Button(this, SWT.NONE);
		fd_grpAccount.bottom = new FormAttachment(btnCancel, -6);
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
			close();
			}
		});
		FormData fd_btnCancel = new FormData();
		// A left attachment to a control binds to its right edge, so Cancel covers the last 75
		// pixels of the group's width. Its top and bottom follow Save's bottom edge, which keeps
		// both buttons in one 25-pixel row.
		fd_btnCancel.left = new FormAttachment(grpAccount, -75);
		fd_btnCancel.right = new FormAttachment(grpAccount, 0, SWT.RIGHT);
		btnCancel.setLayoutData(fd_btnCancel);
		btnCancel.setText("Cancel");
		
		Button btnSave = new Button(this, SWT.NONE);
		fd_btnCancel.top = new FormAttachment(btnSave, -25);
		fd_btnCancel.bottom = new FormAttachment(btnSave, 0, SWT.BOTTOM);
		btnSave.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// data is assigned before validation, and a rejected save sets it back to null.
				data = new AccountData();
				// An empty string is saved when setGroupName was never called.
				data.gName = groupName.getText();
				// Apostrophes are stored as HTML entities
				data.aName = accountName.getText().replaceAll("'", "&#39;");
				data.url = accountUrl.getText();
				data.login = loginId.getText();
				data.comment = descText.getText().replaceAll("'", "&#39;");
				// Only an empty name is refused. A name made only of spaces has a length above
				// zero and passes.
				if (data.aName != null && data.aName.length() > 0) {
					try {	
						// The query binds the escaped name, so typing a'b searches for a&#39;b. It
						// filters on the name column only, so a matching row in any group blocks
						// the save.
						PreparedStatement st = vg.conn.prepareStatement("select aname from accounts where aname = ?");
						st.setString(1, data.aName);
						ResultSet r = st.executeQuery();				
						// A row means the name is taken. data is dropped and the dialog stays open
						// for another try.
						if (r.next()) {
							MessageBox mb = new MessageBox(getShell(),SWT.OK|SWT.ICON_ERROR);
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
						MessageBox mb = new MessageBox(getShell(),SWT.OK|SWT.ICON_ERROR);
						mb.setText("Database Error");
						mb.setMessage(e1.getMessage());
						mb.open();
						data = null;
						return;
					}
				} else {
					MessageBox mb = new MessageBox(getShell(),SWT.OK|SWT.ICON_ERROR);
					mb.setText("User Error");
					mb.setMessage("Account name field is blank.");
					mb.open();
					data = null;
					return;
				}
				// This is reached only after the name checks pass. Closing disposes the shell and
				// lets open return data.
				close();
				} 
		});
		FormData fd_btnSave = new FormData();
		fd_btnSave.bottom = new FormAttachment(100, -6);
		// A right attachment to a control binds to its left edge, so Save covers the first 75
		// pixels from the group's left edge. Offsets of -31 and -6 from the bottom make it 25
		// pixels tall.
		fd_btnSave.right = new FormAttachment(grpAccount, 75);
		fd_btnSave.left = new FormAttachment(grpAccount, 0, SWT.LEFT);
		
		Label lblGroup = new Label(grpAccount, SWT.NONE);
		fd_lblName.left = new FormAttachment(lblGroup, 0, SWT.LEFT);
		FormData fd_lblGroup = new FormData();
		fd_lblGroup.top = new FormAttachment(0, 6);
		fd_lblGroup.left = new FormAttachment(lblName, 0, SWT.LEFT);
		lblGroup.setLayoutData(fd_lblGroup);
		lblGroup.setText("Group:");
		
		// The right edge stops 204 pixels short of the group's right side, so this field is
		// narrower than the inputs below it.
		groupName = new Text(grpAccount, SWT.BORDER | SWT.READ_ONLY);
		fd_accountName.top = new FormAttachment(groupName, 6);
		fd_accountName.right = new FormAttachment(100, -6);
		fd_lblName.top = new FormAttachment(groupName, 6);
		FormData fd_groupName = new FormData();
		fd_groupName.left = new FormAttachment(accountUrl, 0, SWT.LEFT);
		fd_groupName.right = new FormAttachment(100, -204);
		fd_groupName.top = new FormAttachment(lblGroup, 0, SWT.TOP);
		groupName.setLayoutData(fd_groupName);
		fd_btnSave.top = new FormAttachment(100, -31);
		btnSave.setLayoutData(fd_btnSave);
		btnSave.setText("Save");
	}

	/**
	 * Left empty so SWT allows this subclass of Shell.
	 */
	@Override
	protected void checkSubclass() {
	}
}
