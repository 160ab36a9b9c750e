/*
 * Builds a fixed-size about window with a logo, a centered read-only styled text and a Close
 * button. The constructor must call createContents first, because that method creates the text
 * widget the constructor then fills and styles. open then blocks in the event loop until the shell
 * is disposed.
 */
package com;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class About extends Shell {
	private StyledText text;
	private FormData fd_text;
	
	public About(Display display) {
		super(display,SWT.SHELL_TRIM);
		setImage(SWTResourceManager.getImage(About.class, "/images/vl.png"));
		createContents();
		text.setText("Vault Locker\nWritten by\nAlex Martin\nVersion 1.0.0, 2015/06/13\nCopyright 2015");
		 
		 // Colors and fonts made here are SWT resources owned by this shell's code, not by the
		 // widgets that use them; they are disposed with the shell.
		 Color black = new Color(display,0,0,0);
		 Color blue = new Color(display,0,0,255);
		 
		 // Sizes are in points: 20 for the first line, 14 for the second, 16 for the third and 10
		 // for the last two.
		 Font vlheader = new Font(getShell().getDisplay(), "Times New Roman",20,SWT.BOLD);
		 Font header = new Font(getShell().getDisplay(), "Times New Roman",16,SWT.BOLD);
		 Font release = new Font(getShell().getDisplay(), "Times New Roman",10,SWT.BOLD);
		 Font released = new Font(getShell().getDisplay(), "Times New Roman",14,SWT.BOLD);
		 addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				black.dispose();
				blue.dispose();
				vlheader.dispose();
				header.dispose();
				release.dispose();
				released.dispose();
			}
		 });
		 StyleRange sr = new StyleRange();
		 
		 // Style ranges are character offsets into the text above
		 sr.start = 0;
		 // The first line is 12 characters, so this range stops before the newline at offset 12.
		 // The later ranges include their trailing newline: 13 + 11 = 24 is where the third line
		 // starts, and 62 + 14 ends at the text's length, 76. Changing the text means recomputing
		 // every offset.
		 sr.length = 12;
		 sr.font = vlheader;
		 sr.foreground = black;
		 text.setStyleRange(sr);

		 sr = new StyleRange(); 
		 sr.start = 13;
		 sr.length = 11;
		 sr.font = released;
		 sr.foreground = black;
		 text.setStyleRange(sr);
		 
		 sr = new StyleRange();
		 sr.start = 24;
		 sr.length = 12;
		 sr.font = header;
		 sr.foreground = blue;
		 text.setStyleRange(sr);
		 

		 sr = new StyleRange(); 
		 sr.start = 36;
		 sr.length = 26;
		 sr.font = release;
		 sr.foreground = black;
		 text.setStyleRange(sr);

		 sr = new StyleRange(); 
		 sr.start = 62;
		 sr.length = 14;
		 sr.font = release;
		 sr.foreground = black;
		 text.setStyleRange(sr);
		 
	}
	/**
	 * Blocks the caller, sleeping whenever no event is pending, until the shell is disposed.
	 */
	public void open(Display display) {
	    this.open();
	    while (!this.isDisposed()) {
	      if (!display.readAndDispatch()) display.sleep();
	    }
	  }
	
	protected void createContents() {
		setText("About Vault Locker");
		setSize(450, 205);
		setLayout(new FormLayout());
		
		text = new StyledText(this, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.MULTI | SWT.CENTER);
		fd_text = new FormData();
		fd_text.right = new FormAttachment(100, -6);
		fd_text.top = new FormAttachment(0, 6);
		text.setLayoutData(fd_text);
		
		Button btnClose = new Button(this, SWT.NONE);
		fd_text.bottom = new FormAttachment(btnClose, -6);
		// close disposes the shell, which ends the loop in open and runs the dispose listener.
		btnClose.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
			close();
			} 
		});
		FormData fd_btnClose = new FormData();
		fd_btnClose.bottom = new FormAttachment(100, -6);
		// A left attachment to a control binds to that control's right edge, so the button covers
		// the last 75 pixels of the text's width. Offsets of -31 and -6 from the bottom make it 25
		// pixels tall.
		fd_btnClose.left = new FormAttachment(text, -75);
		fd_btnClose.right = new FormAttachment(text, 0, SWT.RIGHT);
		fd_btnClose.top = new FormAttachment(100, -31);
		btnClose.setLayoutData(fd_btnClose);
		btnClose.setText("Close");
		
		Label lblLogo = new Label(this, SWT.NONE);
		lblLogo.setImage(SWTResourceManager.getImage(About.class, "/images/vl_96x96.png"));
		lblLogo.setAlignment(SWT.CENTER);
		// The text starts 6 pixels right of the logo. The logo's column runs from x = 5 to x =
		// 110, and its bottom sits 6 pixels above 80 percent of the client height.
		fd_text.left = new FormAttachment(lblLogo, 6);
		FormData fd_lblLogo = new FormData();
		fd_lblLogo.bottom = new FormAttachment(80, -6);
		fd_lblLogo.right = new FormAttachment(0, 110);
		fd_lblLogo.top = new FormAttachment(text, 0, SWT.TOP);
		fd_lblLogo.left = new FormAttachment(0, 5);
		lblLogo.setLayoutData(fd_lblLogo);
	}

	/**
	 * Left empty so SWT allows this subclass of Shell.
	 */
	@Override
	protected void checkSubclass() {
	}
}
