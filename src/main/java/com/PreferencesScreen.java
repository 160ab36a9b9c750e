/*
 * Shows a small window for editing two shared settings held on the VlGlobal singleton: the
 * password maximum and the cloud directory. The constructor builds the widgets and then copies the
 * current values into them. open(Display) runs the event loop until the shell is disposed and
 * returns whether Save was pressed. Save writes each accepted value both to the singleton field
 * and through setPreference, then closes the window.
 */
package com;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class PreferencesScreen extends Shell {
	/**
	 * Set to true only by the Save handler; Cancel or the window's close box leave it false, and
	 * that is what open(Display) returns.
	 */
	private boolean okFlag = false;
	private Text passwdMin;
	private Text passwdMax;
	private Text cloudDir;
	private VlGlobal vg = VlGlobal.getInstance();
	
	public PreferencesScreen(Display display) {
		super(display, SWT.SHELL_TRIM);
		
		createContents();
		// Runs after createContents, which must come first because it creates the text fields; the
		// stored maximum replaces the default of 24 set there.
		if (vg.cloudDir != null ) cloudDir.setText(vg.cloudDir);
		passwdMax.setText(String.valueOf(vg.passwdMax));
		
	}
	
	public boolean open(Display display) {
		open();
	    // Pumps events until Save or Cancel calls close() and disposes the shell, so the caller is
	    // blocked until then.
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
		setText("Preferences Screen");
		setSize(332, 152);
		setImage(SWTResourceManager.getImage(PreferencesScreen.class, "/images/vl.png"));
		// Six columns. The first row holds Password, Min, the min field, Max and the max field.
		// The seven empty labels fill the last cell of that row and the whole next row, so Cloud
		// Dir starts a fresh row that its label, the 4-cell field and the arrow button fill
		// exactly.
		setLayout(new GridLayout(6, false));
		
		Label lblPassword = new Label(this, SWT.NONE);
		lblPassword.setText("Password");
		
		Label lblMin = new Label(this, SWT.NONE);
		lblMin.setText("Min:");
		
		passwdMin = new Text(this, SWT.BORDER);
		GridData gd_passwdMin = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_passwdMin.widthHint = 25;
		passwdMin.setLayoutData(gd_passwdMin);
		passwdMin.setText("8");
		
		Label lblMax = new Label(this, SWT.NONE);
		lblMax.setText("Max:");
		
		passwdMax = new Text(this, SWT.BORDER);
		GridData gd_passwdMax = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_passwdMax.widthHint = 33;
		passwdMax.setLayoutData(gd_passwdMax);
		passwdMax.setText("24");
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		
		Label lblDropbox = new Label(this, SWT.NONE);
		lblDropbox.setText("Cloud Dir:");
		
		cloudDir = new Text(this, SWT.BORDER);
		cloudDir.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));
		
		Button btnBrowse = new Button(this, SWT.ARROW);
		btnBrowse.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(
						getShell());
				// Starts the chooser at whatever path is already typed in the field.
				dlg.setFilterPath(cloudDir.getText());
				dlg.setText("SWT's DirectoryDialog");
				dlg.setMessage("Select a directory");

				// Calling open() will open and run the dialog.
				// It will return the selected directory, or
				// null if user cancels
				String dir = dlg.open();
				if (dir != null) {
					// Set the text box to the new selection
					cloudDir.setText(dir);
				}
			}
		});
		btnBrowse.setText("New Button");
		
		Button btnSave = new Button(this, SWT.NONE);
		btnSave.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// An empty field leaves the previous cloud directory in place rather than clearing
				// it.
				if (cloudDir.getText().length() > 0 ) {
					vg.cloudDir = cloudDir.getText();
					vg.setPreference("clouddir", vg.cloudDir);
				}
				try {
					// parseInt accepts only an optional sign and digits. "24" stores 24, but " 24"
					// or "24.5" throws and leaves the old maximum. The preference is written only
					// after parsing succeeds.
					vg.passwdMax = Integer.parseInt(passwdMax.getText());
					vg.setPreference("passwdmax", passwdMax.getText());
				} catch (NumberFormatException x) {
					// A maximum that is not a number is not kept.
				}
				// Set even when the maximum failed to parse, so true means Save was pressed, not
				// that every value was kept.
				okFlag = true;
				close();
			}
		});
		GridData gd_btnSave = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_btnSave.widthHint = 66;
		btnSave.setLayoutData(gd_btnSave);
		btnSave.setText("Save");
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		
		Button btnCancel = new Button(this, SWT.NONE);
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		GridData gd_btnCancel = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1);
		gd_btnCancel.widthHint = 68;
		btnCancel.setLayoutData(gd_btnCancel);
		btnCancel.setText("Cancel");

	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
