/*
 * Lets the user copy the currently open database to a new name and directory. The caller may
 * prefill the fields with setName and setDirectory and then call open(Display), which blocks in an
 * event loop until the shell is disposed. It returns true only after a successful copy. The Save
 * As handler validates the two fields, adds the .vldb extension and offers to overwrite an
 * existing target. It then shuts the database down through VlGlobal and copies the folder named by
 * vg.loginData to the target path.
 */
package com;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class SaveAs extends Shell {
	private Text dbName;
	private Text dirName;
	private Button btnBrowse;
	/**
	 * Becomes true only on the success path of the Save As handler; every error return and Cancel
	 * leave it false.
	 */
	private boolean okFlag = false;
	private VlGlobal vg = VlGlobal.getInstance();

	public SaveAs(Display display) {
		super(display, SWT.SHELL_TRIM);
		setImage(SWTResourceManager.getImage(SaveAs.class, "/images/vl.png"));
		 
		createContents();
	}
	
	public boolean open(Display display) {
		open();
	    while(!isDisposed()){
	    	if(!display.readAndDispatch()){
	    		display.sleep();
	    	}
	    }
	    
	    return this.okFlag;
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("Save DB As");
		setSize(450, 140);
		setLayout(new FormLayout());
		
		Label lblDbName = new Label(this, SWT.NONE);
		FormData fd_lblDbName = new FormData();
		fd_lblDbName.top = new FormAttachment(0, 5);
		fd_lblDbName.left = new FormAttachment(0, 6);
		lblDbName.setLayoutData(fd_lblDbName);
		lblDbName.setText("DB Name:");
		
		dbName = new Text(this, SWT.BORDER);
		FormData fd_dbName = new FormData();
		// The DB Name field spans from x=100 to x=245 whatever the window width.
		fd_dbName.right = new FormAttachment(0, 245);
		fd_dbName.top = new FormAttachment(lblDbName, 0, SWT.TOP);
		fd_dbName.left = new FormAttachment(0, 100);
		dbName.setLayoutData(fd_dbName);
		
		Label lblDirectory = new Label(this, SWT.NONE);
		FormData fd_lblDirectory = new FormData();
		fd_lblDirectory.top = new FormAttachment(dbName, 6);
		fd_lblDirectory.left = new FormAttachment(0, 6);
		lblDirectory.setLayoutData(fd_lblDirectory);
		lblDirectory.setText("Directory:");
		
		dirName = new Text(this, SWT.BORDER);
		FormData fd_dirName = new FormData();
		fd_dirName.top = new FormAttachment(dbName, 6);
		fd_dirName.left = new FormAttachment(dbName, 0, SWT.LEFT);
		dirName.setLayoutData(fd_dirName);
		
		btnBrowse = new Button(this, SWT.ARROW);
		btnBrowse.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				
				// Create a basic DirectoryDialog
				DirectoryDialog dlg = new DirectoryDialog(
						getShell());
				dlg.setFilterPath(dirName.getText());
				dlg.setMessage("Select a directory");

				// Calling open() will open and run the dialog.
				// It will return the selected directory, or
				// null if user cancels
				String dir = dlg.open();
				if (dir != null) {
					// Set the text box to the new selection
					dirName.setText(dir);
				}		
			}
		});
		// Set here rather than with the other dirName attachments because it refers to btnBrowse,
		// which only now exists; the field stretches to 6 px left of the arrow button.
		fd_dirName.right = new FormAttachment(btnBrowse, -6);
		
		FormData fd_btnBrowse = new FormData();
		// With the left edge at width-23 and the right edge at width-6, the arrow button is 17 px
		// wide and pinned to the right side.
		fd_btnBrowse.right = new FormAttachment(100, -6);
		fd_btnBrowse.bottom = new FormAttachment(dbName, 27, SWT.BOTTOM);
		fd_btnBrowse.top = new FormAttachment(dbName, 6);
		fd_btnBrowse.left = new FormAttachment(100, -23);
		btnBrowse.setLayoutData(fd_btnBrowse);
		btnBrowse.setText("New Button");
		
		Button btnCancel = new Button(this, SWT.NONE);
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
	
		FormData fd_btnCancel = new FormData();
		fd_btnCancel.bottom = new FormAttachment(100, -6);
		// A left attachment to a control ties to that control's right edge, so this and the right
		// attachment give a 75 px wide button ending where the browse button ends. Top at
		// height-31 and bottom at height-6 make it 25 px tall.
		fd_btnCancel.left = new FormAttachment(btnBrowse, -75);
		fd_btnCancel.right = new FormAttachment(btnBrowse, 0, SWT.RIGHT);
		fd_btnCancel.top = new FormAttachment(100, -31);
		btnCancel.setLayoutData(fd_btnCancel);
		btnCancel.setText("Cancel");
		
		Button btnSaveAs = new Button(this, SWT.NONE);
		btnSaveAs.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				
				// Both field checks run before any file work, so a blank field only shows an error
				// and keeps the dialog open.
				if (dbName.getText().length() <= 0) {
					MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
					mb.setText("User Error");
					mb.setMessage("Must give a DB Name.");
					mb.open();
					return;
				}
				
				if (dirName.getText().length() <= 0) {
					MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
					mb.setText("User Error");
					mb.setMessage("Must give a directory path.");
					mb.open();
					return;
				}
				
				String name = dbName.getText();
				// Adds the extension only when it is missing: "work" becomes "work.vldb", while
				// "work.vldb" stays as is.
				if (!name.endsWith(".vldb")){
					name = name + ".vldb";
				}
				
				// check to see if it exists
				File f = new File(dirName.getText() + File.separator +
								 name);
				// Choosing No returns with the dialog still open; choosing Yes falls through to
				// the deletion below.
				if (f.exists()) {
					MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.YES | SWT.NO);
					mb.setText("User Error");
					mb.setMessage("DB with that name already exists." + 
									"\n\nDo you want to overwrite it?");
					if (mb.open() == SWT.NO) {
						return;
					}
				}
				
				// At this point this is true only when the user agreed to overwrite, so the old
				// target is removed before the copy.
				if (f.exists()) { 
					try {
						vg.delete(f);
					} catch (IOException e1) {
						e1.printStackTrace();
						MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
						mb.setText("Save As Error");
						mb.setMessage(e1.getMessage());
						mb.open();
						return;
					}
				}
				
				// close the database
				vg.shutdownDB();
				
				// copy the entire current database to the new location
				try {
					// The source is loginData.directory joined with loginData.name. A database
					// open as /data/home is copied whole to the chosen target, such as
					// /backup/work.vldb.
					vg.copyFolder(new File(vg.loginData.directory + 
							File.separator + vg.loginData.name), f);
				} catch (IOException e1) {
					e1.printStackTrace();
					MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
					mb.setText("Save As Error");
					mb.setMessage(e1.getMessage());
					mb.open();
					return;
				}
				// okFlag becomes true only once the copy is made.
				okFlag = true;
				close();
			
			}
		});
		FormData fd_btnSaveAs = new FormData();
		fd_btnSaveAs.top = new FormAttachment(btnCancel, -25);
		fd_btnSaveAs.bottom = new FormAttachment(btnCancel, 0, SWT.BOTTOM);
		// Save As is 75 px wide and left-aligned with the Directory label; its top and bottom
		// attachments put it on the same row as Cancel.
		fd_btnSaveAs.right = new FormAttachment(lblDirectory, 75);
		fd_btnSaveAs.left = new FormAttachment(lblDirectory, 0, SWT.LEFT);
		btnSaveAs.setLayoutData(fd_btnSaveAs);
		btnSaveAs.setText("Save As");

	}
	
	/**
	 * Must be called after the constructor, which creates the text field, and before open(Display)
	 * so that the value shows when the window appears.
	 */
	public void setName(String name) {
		dbName.setText(name);
	}
	
	public void setDirectory(String dir) {
		dirName.setText(dir);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
