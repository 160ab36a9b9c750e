/*
 * Shows a password-change window with old, new and retyped password fields, then hands the new
 * password back to the caller. Call the constructor, then open(Display), which blocks by pumping
 * the display's events until the shell is disposed. Only the Change button sets a result, and only
 * after its checks pass. Its first check compares the old password with loginData.passwd on the
 * shared VlGlobal instance. open returns nPasswd, which is still null if the user pressed Cancel
 * or closed the window, so callers must treat null as "no change".
 */
package com;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class ChangeDBPasswd extends Shell {
	/**
	 * Result returned by open; it stays null unless every check in the Change handler passes.
	 */
	private String nPasswd = null;
	private Text oldPasswd;
	private Text passwd;
	private Label lblRetype;
	private Text retype;
	/**
	 * Shared singleton, read only here; its loginData.passwd is the value the old-password field
	 * must equal exactly.
	 */
	private VlGlobal vg = VlGlobal.getInstance();

	/**
	 * Create the shell.
	 * @param d
	 */
	public ChangeDBPasswd(Display d) {
		super(d, SWT.SHELL_TRIM);
		setImage(SWTResourceManager.getImage(ChangeDBPasswd.class, "/images/vl.png"));
		createContents();
	}
	
	/**
	 * Shows the shell and runs the event loop until the shell is disposed by Cancel, by a
	 * successful Change or by the window being closed, so the caller gets a result only after the
	 * user finishes.
	 */
	public String open(Display d)
	{
		this.open();
		while (!this.isDisposed()) {
			if (!d.readAndDispatch()) {
				// Sleep when no events are pending so the loop waits instead of spinning the CPU.
				d.sleep();
			}
		}
		
		return nPasswd;
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("Change DB Password");
		setSize(333, 170);
		setLayout(new FormLayout());
		
		Label lblOldPassword = new Label(this, SWT.NONE);
		FormData fd_lblOldPassword = new FormData();
		fd_lblOldPassword.top = new FormAttachment(0, 6);
		fd_lblOldPassword.left = new FormAttachment(0, 6);
		lblOldPassword.setLayoutData(fd_lblOldPassword);
		lblOldPassword.setText("Old Password:");
		
		oldPasswd = new Text(this, SWT.BORDER | SWT.PASSWORD);
		FormData fd_oldPasswd = new FormData();
		fd_oldPasswd.right = new FormAttachment(100, -6);
		fd_oldPasswd.top = new FormAttachment(0, 6);
		// A 105-pixel left offset keeps the field clear of the label column; the new and retype
		// fields attach to this field's left and right edges, so all three share its width.
		fd_oldPasswd.left = new FormAttachment(0, 105);
		oldPasswd.setLayoutData(fd_oldPasswd);
		
		Label lblNewPassword = new Label(this, SWT.NONE);
		FormData fd_lblNewPassword = new FormData();
		fd_lblNewPassword.top = new FormAttachment(oldPasswd, 6);
		fd_lblNewPassword.left = new FormAttachment(0, 6);
		lblNewPassword.setLayoutData(fd_lblNewPassword);
		lblNewPassword.setText("New Password:");
		
		passwd = new Text(this, SWT.BORDER | SWT.PASSWORD);
		FormData fd_passwd = new FormData();
		fd_passwd.right = new FormAttachment(oldPasswd, 0, SWT.RIGHT);
		fd_passwd.top = new FormAttachment(oldPasswd, 6);
		fd_passwd.left = new FormAttachment(oldPasswd, 0, SWT.LEFT);
		passwd.setLayoutData(fd_passwd);
		
		lblRetype = new Label(this, SWT.NONE);
		lblRetype.setAlignment(SWT.RIGHT);
		FormData fd_lblRetype = new FormData();
		fd_lblRetype.right = new FormAttachment(lblNewPassword, 0, SWT.RIGHT);
		fd_lblRetype.top = new FormAttachment(passwd, 6);
		fd_lblRetype.left = new FormAttachment(lblNewPassword, 0, SWT.LEFT);
		lblRetype.setLayoutData(fd_lblRetype);
		lblRetype.setText("Retype:");
		
		retype = new Text(this, SWT.BORDER | SWT.PASSWORD);
		FormData fd_retype = new FormData();
		fd_retype.right = new FormAttachment(passwd, 0, SWT.RIGHT);
		fd_retype.top = new FormAttachment(passwd, 6);
		fd_retype.left = new FormAttachment(passwd, 0, SWT.LEFT);
		retype.setLayoutData(fd_retype);
		
		Button btnCancel = new Button(this, SWT.NONE);
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		FormData fd_btnCancel = new FormData();
		fd_btnCancel.bottom = new FormAttachment(100, -6);
		// Cancel is 70 pixels wide and right-aligned with the retype field; top -31 and bottom -6
		// from the shell's bottom make it 25 pixels tall.
		fd_btnCancel.left = new FormAttachment(retype, -70);
		fd_btnCancel.right = new FormAttachment(retype, 0, SWT.RIGHT);
		fd_btnCancel.top = new FormAttachment(100, -31);
		btnCancel.setLayoutData(fd_btnCancel);
		btnCancel.setText("Cancel");
		
		Button btnChange = new Button(this, SWT.NONE);
		btnChange.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// check to see if old password entered is valid
				if (oldPasswd.getText().length() <= 0)
				{
					MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
					mb.setText("User Error");
					mb.setMessage("Must give old password.");
					mb.open();
					return;
				}
				
				// check to see if old is correct
				if (! vg.loginData.passwd.equals(oldPasswd.getText()))
				{
					MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
					mb.setText("User Error");
					mb.setMessage("Old password is incorrect.");
					mb.open();
					return;
				}
				
				// check new passwords for non empty, 10 length, and match
				if (passwd.getText().length() <= 0 || retype.getText().length() <= 0)
				{
					// new password and/or retyped are blank
					MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
					mb.setText("User Error");
					mb.setMessage("New password or retyped password can not be blank.");
					mb.open();
					return;
				}
				// Only the first new field is length-checked; the equality test that follows
				// covers the retyped copy.
				if (passwd.getText().length() < 10)
				{
					// passwd not long enough
					MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
					mb.setText("User Error");
					mb.setMessage("New password must be at lest 10 characters in length.");
					mb.open();
					return;
				}
				if (! passwd.getText().equals(retype.getText()))
				{
					// passwords do not match
					MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
					mb.setText("User Error");
					mb.setMessage("New password and retyped password do not match.");
					mb.open();
					return;
				}
				
				// The result is stored before close() because closing disposes the shell, which
				// ends open's loop and returns nPasswd.
				nPasswd = passwd.getText();
				close();
			}
		});
		FormData fd_btnChange = new FormData();
		// Attaching to Cancel's top with -25 and to its bottom gives Change the same 25-pixel
		// height; it is left-aligned with the Retype label and 70 pixels wide.
		fd_btnChange.top = new FormAttachment(btnCancel, -25);
		fd_btnChange.bottom = new FormAttachment(btnCancel, 0, SWT.BOTTOM);
		fd_btnChange.right = new FormAttachment(lblRetype, 70);
		fd_btnChange.left = new FormAttachment(lblRetype, 0, SWT.LEFT);
		btnChange.setLayoutData(fd_btnChange);
		btnChange.setText("Change");
	}

	/**
	 * SWT normally throws when Shell is subclassed, so this empty override is what lets the class
	 * extend Shell.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
