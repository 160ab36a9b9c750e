/*
 * Builds an export window with a filename field, an arrow button beside it, a row of radio buttons
 * for output formats, and Cancel and Export buttons. Call the constructor, then open(Display),
 * which blocks on the display's event loop until the shell is disposed and then returns okFlag.
 * Cancel closes the window without touching okFlag.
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class ExportVaultLocker extends Shell {
	/**
	 * Value returned by open once the window is gone; it starts false.
	 */
	private boolean okFlag = false;
	private Text fileNameText;

	/**
	 * Create the shell.
	 * @param d
	 */
	public ExportVaultLocker(Display d) {
		super(d, SWT.SHELL_TRIM);
		setImage(SWTResourceManager.getImage(ExportVaultLocker.class, "/images/vl.png"));
		createContents();
	}
	
	/**
	 * Same blocking loop as the other dialogs: show, dispatch events or sleep until disposed, then
	 * report okFlag.
	 */
	public boolean open(Display d)
	{
		this.open();
		while (!this.isDisposed()) {
			if (!d.readAndDispatch()) {
				d.sleep();
			}
		}
		
		return okFlag;
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		setText("Export Vault Locker");
		setSize(450, 300);
		setLayout(new FormLayout());
		
		Label lblFilename = new Label(this, SWT.NONE);
		FormData fd_lblFilename = new FormData();
		fd_lblFilename.top = new FormAttachment(0, 10);
		fd_lblFilename.left = new FormAttachment(0, 6);
		lblFilename.setLayoutData(fd_lblFilename);
		lblFilename.setText("Filename:");
		
		fileNameText = new Text(this, SWT.BORDER);
		FormData fd_fileNameText = new FormData();
		fd_fileNameText.top = new FormAttachment(0, 6);
		fd_fileNameText.left = new FormAttachment(lblFilename, 6);
		fileNameText.setLayoutData(fd_fileNameText);
		
		Button btnBrowse = new Button(this, SWT.ARROW);
		// The field's right edge is set only here because it depends on btnBrowse existing. The
		// field stretches from 6 pixels past the label to 6 pixels before the arrow button.
		fd_fileNameText.right = new FormAttachment(btnBrowse, -6);
		btnBrowse.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
			}
		});
		FormData fd_btnBrowse = new FormData();
		fd_btnBrowse.right = new FormAttachment(100, -6);
		fd_btnBrowse.bottom = new FormAttachment(fileNameText, 21);
		fd_btnBrowse.top = new FormAttachment(fileNameText, 0, SWT.TOP);
		// Left at 100%-23 and right at 100%-6 fix the arrow button at 17 pixels wide against the
		// shell's right edge.
		fd_btnBrowse.left = new FormAttachment(100, -23);
		btnBrowse.setLayoutData(fd_btnBrowse);
		btnBrowse.setText("New Button");
		
		// These radio buttons share one parent, so SWT lets only one of them be selected at a
		// time. They sit in a row under the field, each 6 pixels right of the one before.
		Button btnText = new Button(this, SWT.RADIO);
		FormData fd_btnText = new FormData();
		fd_btnText.top = new FormAttachment(fileNameText, 6);
		fd_btnText.left = new FormAttachment(lblFilename, 0, SWT.LEFT);
		btnText.setLayoutData(fd_btnText);
		btnText.setText("Text");
		
		Button btnCsv = new Button(this, SWT.RADIO);
		FormData fd_btnCsv = new FormData();
		fd_btnCsv.top = new FormAttachment(fileNameText, 6);
		fd_btnCsv.left = new FormAttachment(btnText, 6);
		btnCsv.setLayoutData(fd_btnCsv);
		btnCsv.setText("CVS");
		
		Button btnHtml = new Button(this, SWT.RADIO);
		FormData fd_btnHtml = new FormData();
		// HTML, XML and the DB option align their tops with the previous radio, while Text and CSV
		// attach 6 pixels below the field.
		fd_btnHtml.top = new FormAttachment(btnCsv, 0, SWT.TOP);
		fd_btnHtml.left = new FormAttachment(btnCsv, 6);
		btnHtml.setLayoutData(fd_btnHtml);
		btnHtml.setText("HTML");
		
		Button btnXml = new Button(this, SWT.RADIO);
		FormData fd_btnXml = new FormData();
		fd_btnXml.top = new FormAttachment(btnHtml, 0, SWT.TOP);
		fd_btnXml.left = new FormAttachment(btnHtml, 6);
		btnXml.setLayoutData(fd_btnXml);
		btnXml.setText("XML");
		
		Button btnVaultlockerDb = new Button(this, SWT.RADIO);
		FormData fd_btnVaultlockerDb = new FormData();
		fd_btnVaultlockerDb.top = new FormAttachment(btnXml, 0, SWT.TOP);
		fd_btnVaultlockerDb.left = new FormAttachment(btnXml, 6);
		btnVaultlockerDb.setLayoutData(fd_btnVaultlockerDb);
		btnVaultlockerDb.setText("Vault Locker DB");
		
		Button btnCancel = new Button(this, SWT.NONE);
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		FormData fd_btnCancel = new FormData();
		fd_btnCancel.bottom = new FormAttachment(100, -6);
		// Cancel is 70 pixels wide, right-aligned with the arrow button, and pinned 6 to 31 pixels
		// above the shell's bottom edge.
		fd_btnCancel.left = new FormAttachment(btnBrowse, -70);
		fd_btnCancel.right = new FormAttachment(btnBrowse, 0, SWT.RIGHT);
		fd_btnCancel.top = new FormAttachment(100, -31);
		btnCancel.setLayoutData(fd_btnCancel);
		btnCancel.setText("Cancel");
		
		Button btnExport = new Button(this, SWT.NONE);
		btnExport.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
			}
		});
		FormData fd_btnExport = new FormData();
		// Export takes Cancel's height and bottom edge, and is 70 pixels wide, left-aligned with
		// the Text radio.
		fd_btnExport.top = new FormAttachment(btnCancel, -25);
		fd_btnExport.bottom = new FormAttachment(btnCancel, 0, SWT.BOTTOM);
		fd_btnExport.right = new FormAttachment(btnText, 70);
		fd_btnExport.left = new FormAttachment(btnText, 0, SWT.LEFT);
		btnExport.setLayoutData(fd_btnExport);
		btnExport.setText("Export");

	}

	/**
	 * Empty override so SWT allows this Shell subclass.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
