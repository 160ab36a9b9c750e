/*
 * Shows help pages in an embedded browser above a Close button and a bottom-left label. Both open
 * overloads block on the given display's event loop until the shell is disposed. The
 * three-argument form loads a file from the working directory. A plain name is loaded directly.
 * For a PDF, the directory is listed through an OnlyPdf filter built from the given string and the
 * last match is loaded; when nothing matches, an error box appears and the shell is never shown.
 */
package com;

import java.io.File;
import java.io.FilenameFilter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class HelpPanel extends Shell {
	private CLabel versionLabel;
	private Browser browser;

	public HelpPanel(Display aDisplay) {
		super(aDisplay, SWT.SHELL_TRIM);
		createContents();
	}

	/**
	 * Shows whatever the browser already holds, since createContents sets no URL.
	 */
	public void open(Display aDisplay) {
		this.open();
		while (!isDisposed()) {
			if (!aDisplay.readAndDispatch())
				aDisplay.sleep();
		}
	}

	public void open(Display aDisplay, String html, boolean isPdf) {
		if (isPdf) {
			// listFiles gives null for an unreadable directory, so null and an empty array both
			// count as missing. It also guarantees no order, so which match comes last depends on
			// the file system.
			File f = new File(System.getProperty("user.dir"));
			FilenameFilter fileNameFilter = new OnlyPdf(html);
			File[] paths = f.listFiles(fileNameFilter);
			if (paths == null || paths.length <= 0) {
				MessageBox mb = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
				mb.setText("Missing File");
				mb.setMessage("The help file is missing.");
				mb.open();
				// Returns before open(), so the shell is not shown and no event loop runs here.
				return;
			}
			browser.setUrl("file://" + System.getProperty("user.dir") + File.separator + paths[paths.length - 1].getName());
		} else {
			browser.setUrl("file://" + System.getProperty("user.dir") + File.separator + html);
		}
		this.open();
		while (!isDisposed()) {
			if (!aDisplay.readAndDispatch())
				aDisplay.sleep();
		}
	}

	protected void createContents() {
		this.setText("Vault Locker Help");
		this.setSize(845, 671);
		this.setLayout(new FormLayout());

		Button closeButton = new Button(this, SWT.CENTER);
		closeButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent evt) {
				HelpPanel.this.close();
			}
		});
		FormData fdCloseButton = new FormData();
		// Close is 65 by 23 px, 5 px in from the bottom-right corner.
		fdCloseButton.top = new FormAttachment(100, -28);
		fdCloseButton.bottom = new FormAttachment(100, -5);
		fdCloseButton.left = new FormAttachment(100, -70);
		fdCloseButton.right = new FormAttachment(100, -5);
		closeButton.setLayoutData(fdCloseButton);
		closeButton.setText("Close");

		browser = new Browser(this, SWT.NONE);
		FormData fd_browser = new FormData();
		// The browser fills everything above Close with 5 px margins.
		fd_browser.bottom = new FormAttachment(closeButton, -5, SWT.TOP);
		fd_browser.right = new FormAttachment(100, -5);
		fd_browser.top = new FormAttachment(0, 5);
		fd_browser.left = new FormAttachment(0, 5);
		browser.setLayoutData(fd_browser);

		versionLabel = new CLabel(this, SWT.NONE);
		FormData fdVersionLabel = new FormData();
		// The label runs from the left margin to 5 px before Close, 19 px tall and level with
		// Close's bottom.
		fdVersionLabel.right = new FormAttachment(closeButton, -5, SWT.LEFT);
		fdVersionLabel.top = new FormAttachment(closeButton, -19, SWT.BOTTOM);
		fdVersionLabel.bottom = new FormAttachment(closeButton, 0, SWT.BOTTOM);
		fdVersionLabel.left = new FormAttachment(0, 5);
		versionLabel.setLayoutData(fdVersionLabel);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
