/*
 * Copies the currently attached database to a Backups folder inside a VaultLocker folder in the
 * user's home directory. open(Display) runs the event loop until the shell is disposed and returns
 * nothing, so the result is shown only in the status label. Backup shuts the database down through
 * vg, deletes any earlier copy of the same name, copies the source path, and reports success or
 * failure. The status label is built in the constructor after createContents because its layout
 * attaches to lblBackupNote and btnCancel, which must already exist.
 */
package com;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class BackupVaultLocker extends Shell {

	private Text lblBackupNote;
	
	private VlGlobal vg = VlGlobal.getInstance();
	private Button btnCancel;
	private CLabel lblStatus;

	/**
	 * Create the shell.
	 * @param display
	 */
	public BackupVaultLocker(Display display) {
		super(display, SWT.SHELL_TRIM);
		setImage(SWTResourceManager.getImage(BackupVaultLocker.class, "/images/vl.png"));
		createContents();
		lblBackupNote.setText("This will copy the database you are currently attached to the backup directory.\nThis will overwrite any existing backup of the database.");
		
		lblStatus = new CLabel(this, SWT.CENTER);
		lblStatus.setForeground(SWTResourceManager.getColor(SWT.COLOR_BLUE));
		FormData fd_lblStatus = new FormData();
		// The status fills the space between the note and the buttons, with its right edge aligned
		// to Cancel.
		fd_lblStatus.bottom = new FormAttachment(btnCancel, -6);
		fd_lblStatus.right = new FormAttachment(btnCancel, 0, SWT.RIGHT);
		fd_lblStatus.top = new FormAttachment(lblBackupNote, 6);
		fd_lblStatus.left = new FormAttachment(lblBackupNote, 0, SWT.LEFT);
		lblStatus.setLayoutData(fd_lblStatus);
		lblStatus.setText("");
	}

	public void open(Display display) {
		this.open();
		while (!isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("Backup Vault Locker");
		setSize(407, 179);
		
		setLayout(new FormLayout());
		
		// A read-only, wrapping multi-line Text is used instead of a Label so the two-sentence
		// note wraps inside its fixed 64-pixel-high box.
		lblBackupNote = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP);
		lblBackupNote.setFont(SWTResourceManager.getFont("Segoe UI", 11, SWT.NORMAL));
		lblBackupNote.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_BLUE));
		FormData fd_lblBackupNote = new FormData();
		fd_lblBackupNote.bottom = new FormAttachment(0, 70);
		fd_lblBackupNote.right = new FormAttachment(100, -6);
		fd_lblBackupNote.top = new FormAttachment(0, 6);
		fd_lblBackupNote.left = new FormAttachment(0, 6);
		lblBackupNote.setLayoutData(fd_lblBackupNote);
		
		btnCancel = new Button(this, SWT.NONE);
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		
		FormData fd_btnCancel = new FormData();
		fd_btnCancel.bottom = new FormAttachment(100, -6);
		// Cancel is 80 pixels wide and right-aligned with the note; Backup below mirrors it on the
		// left.
		fd_btnCancel.left = new FormAttachment(lblBackupNote, -80);
		fd_btnCancel.right = new FormAttachment(lblBackupNote, 0, SWT.RIGHT);
		fd_btnCancel.top = new FormAttachment(100, -31);
		btnCancel.setLayoutData(fd_btnCancel);
		btnCancel.setText("Cancel");
		
		Button btnBackup = new Button(this, SWT.NONE);
		btnBackup.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// With no open connection the button does nothing and the status stays blank.
				if (vg.conn != null)
				{
					// The database is shut down before copying so its files are not being written
					// during the copy. VaultLocker opens it again when this dialog closes.
					vg.shutdownDB();
					
					// The target is <home>/VaultLocker/Backups; mkdirs creates both levels when
					// they are missing.
					File workingDir = new File(System.getProperty("user.home") + File.separator + "VaultLocker");
					File backupDir = new File(workingDir.getAbsolutePath() + File.separator + "Backups");
					
					if (!backupDir.exists())
						backupDir.mkdirs();

					// Source and target share the same final name, so each database name has
					// exactly one backup slot, and a new backup replaces the old one.
					File f = new File(vg.loginData.directory + File.separator + vg.loginData.name);
					File t = new File(backupDir.getAbsolutePath() + File.separator + vg.loginData.name);
					
					// An old backup is deleted first. If deletion fails, the backup fails.
					if (t.exists())
					{
						try {
							vg.delete(t);
						} catch (IOException e1) {
							e1.printStackTrace();
							lblStatus.setText("Backup failed.");
							return;
						}
					}
					
					try {
						vg.copyFolder(f, t);
						// Success is shown only when copyFolder returns without throwing; any
						// IOException leaves "Backup failed." instead.
						lblStatus.setText("Backup successful.");
					} catch (IOException e1) {
						e1.printStackTrace();
						lblStatus.setText("Backup failed.");
					}
				}
			}
		});
		FormData fd_btnBackup = new FormData();
		fd_btnBackup.top = new FormAttachment(btnCancel, -25);
		fd_btnBackup.bottom = new FormAttachment(btnCancel, 0, SWT.BOTTOM);
		fd_btnBackup.right = new FormAttachment(lblBackupNote, 80);
		fd_btnBackup.left = new FormAttachment(lblBackupNote, 0, SWT.LEFT);
		btnBackup.setLayoutData(fd_btnBackup);
		btnBackup.setText("Backup");
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
