/*
 * Lets the user pick one of four output formats and a target file, then writes every group, each
 * group's accounts and each account's password from the shared database connection into that file.
 * open(Display) runs the event loop until the shell is disposed and returns okFlag, which doExport
 * sets only after the whole file has been written and closed. The browse arrow fills the file
 * field from a save dialog and adds the chosen format's extension. Export demands a non-empty
 * name, runs doExport and then closes the shell. doExport nests three queries (groups, accounts
 * per group, first password row per account), and a switch on the format at each level writes
 * headers, rows and footers.
 */
package com;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class ExportingScreen extends Shell {
	/**
	 * Result returned by open(Display). It stays false unless doExport reaches the end of its try
	 * block, so Cancel, a declined overwrite or an I/O or SQL error all give false.
	 */
	private boolean okFlag = false;
	private Text fileName;
	private Button btnText;
	private Button btnCsv;
	private Button btnHtml;
	private Button btnXml;
	/**
	 * Shared instance whose conn is the JDBC connection every export query runs on.
	 */
	private VlGlobal vg = VlGlobal.getInstance();

	/**
	 * Format codes that doExport picks from the selected radio button; exportType keeps 0 only if
	 * no radio is selected, and then no switch case writes anything.
	 */
	public static final int EXPORT_TEXT = 1;
	public static final int EXPORT_CSV = 2;
	public static final int EXPORT_HTML = 3;
	public static final int EXPORT_XML = 4;

	/**
	 * Builds every widget before the caller shows the shell; the window icon is loaded as a
	 * classpath resource.
	 */
	public ExportingScreen(Display display) {
		super(display, SWT.SHELL_TRIM);
		setImage(SWTResourceManager.getImage(ExportingScreen.class, "/images/vl.png"));
		createContents();
	}

	/**
	 * Blocks on the calling UI thread, dispatching events until Cancel, Export or the window frame
	 * disposes the shell.
	 */
	public boolean open(Display d) {
		this.open();
		while (!isDisposed()) {
			if (!d.readAndDispatch())
				d.sleep();
		}
		return okFlag;
	}

	/**
	 * FormLayout chains the widgets top to bottom: prompt label, radio row, "Output File:" label,
	 * then the text field with the browse arrow at its right. Some attachments are set only once
	 * the widget they refer to exists.
	 */
	protected void createContents() {
		setText("Exporting Screen");
		setSize(383, 171);
		setLayout(new FormLayout());

		Composite composite = new Composite(this, SWT.NONE);
		// FillLayout gives the four radios equal widths in one row, and as children of one parent
		// SWT makes them mutually exclusive.
		composite.setLayout(new FillLayout(SWT.HORIZONTAL));
		FormData fd_composite = new FormData();
		composite.setLayoutData(fd_composite);

		btnText = new Button(composite, SWT.RADIO);
		// Text starts selected, so one format is chosen before the user clicks anything.
		btnText.setSelection(true);
		btnText.setText("Text");

		btnCsv = new Button(composite, SWT.RADIO);
		btnCsv.setText("CVS");

		btnHtml = new Button(composite, SWT.RADIO);
		btnHtml.setText("HTML");

		btnXml = new Button(composite, SWT.RADIO);
		btnXml.setText("XML");

		Label lblSelectOutput = new Label(this, SWT.NONE);
		// The composite sits 6 px below the prompt label and shares its left edge.
		fd_composite.top = new FormAttachment(lblSelectOutput, 6);
		fd_composite.left = new FormAttachment(lblSelectOutput, 0, SWT.LEFT);
		FormData fd_lblSelectOutput = new FormData();
		fd_lblSelectOutput.top = new FormAttachment(0, 6);
		lblSelectOutput.setLayoutData(fd_lblSelectOutput);
		lblSelectOutput.setText("Select Output Type:");

		Label lblOutputFile = new Label(this, SWT.NONE);
		FormData fd_lblOutputFile = new FormData();
		fd_lblOutputFile.top = new FormAttachment(composite, 6);
		fd_lblOutputFile.left = new FormAttachment(composite, 0, SWT.LEFT);
		lblOutputFile.setLayoutData(fd_lblOutputFile);
		lblOutputFile.setText("Output File:");

		fileName = new Text(this, SWT.BORDER);
		FormData fd_fileName = new FormData();
		fd_fileName.top = new FormAttachment(lblOutputFile, 6);
		fd_fileName.left = new FormAttachment(lblOutputFile, 0, SWT.LEFT);
		fileName.setLayoutData(fd_fileName);

		Button btnBrowse = new Button(this, SWT.ARROW);
		// The radio row's right edge lines up with the browse arrow's right edge, so the row spans
		// the dialog.
		fd_composite.right = new FormAttachment(btnBrowse, 0, SWT.RIGHT);
		btnBrowse.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// The save dialog opens in a VaultLocker folder under the user's home. Its filter
				// list holds the selected format's extension first and all files second.
				FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
				fd.setText("Save");
				fd.setFilterPath(System.getProperty("user.home") + File.separator + "VaultLocker");
				String[] filterExt = new String[2];
				if (btnText.getSelection()) {
					filterExt[0] = "*.txt";
					filterExt[1] = "*.*";
				} else if (btnCsv.getSelection()) {
					filterExt[0] = "*.csv";
					filterExt[1] = "*.*";
				} else if (btnHtml.getSelection()) {
					filterExt[0] = "*.html";
					filterExt[1] = "*.*";
				} else if (btnXml.getSelection()) {
					filterExt[0] = "*.xml";
					filterExt[1] = "*.*";
				}
				fd.setFilterExtensions(filterExt);
				String selected = fd.open();
				// open() gives null when the dialog is cancelled, and the field then keeps its old
				// text.
				if (selected != null) {
					// Adds the selected format's extension when it is missing, e.g. "vault" with
					// HTML becomes "vault.html" while "vault.html" is kept. The check is
					// case-sensitive, so "vault.HTML" becomes "vault.HTML.html".
					if (btnText.getSelection()) {
						if (!selected.endsWith(".txt")) {
							selected += ".txt";
						}
					} else if (btnCsv.getSelection()) {
						if (!selected.endsWith(".csv")) {
							selected += ".csv";
						}
					} else if (btnHtml.getSelection()) {
						if (!selected.endsWith(".html")) {
							selected += ".html";
						}
					} else if (btnXml.getSelection()) {
						if (!selected.endsWith(".xml")) {
							selected += ".xml";
						}
					}
					fileName.setText(selected);
				}
			}
		});
		// The text field stretches to 6 px left of the arrow.
		fd_fileName.right = new FormAttachment(btnBrowse, -6);
		FormData fd_btnBrowse = new FormData();
		// The arrow spans from 23 to 6 px left of the right edge, 17 px wide. Top and bottom
		// attach to the field's top, top + 21, so it is 21 px tall.
		fd_btnBrowse.right = new FormAttachment(100, -6);
		fd_btnBrowse.bottom = new FormAttachment(fileName, 21);
		fd_btnBrowse.top = new FormAttachment(fileName, 0, SWT.TOP);
		fd_btnBrowse.left = new FormAttachment(100, -23);
		btnBrowse.setLayoutData(fd_btnBrowse);
		btnBrowse.setText("New Button");

		Button btnCancel = new Button(this, SWT.NONE);
		// Cancel closes without touching okFlag, so open returns false.
		btnCancel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				close();
			}
		});
		FormData fd_btnCancel = new FormData();
		fd_btnCancel.bottom = new FormAttachment(100, -6);
		// Cancel is 75 px wide, ends at the arrow's right edge and spans 31 to 6 px above the
		// bottom, 25 px tall.
		fd_btnCancel.left = new FormAttachment(btnBrowse, -75);
		fd_btnCancel.right = new FormAttachment(btnBrowse, 0, SWT.RIGHT);
		fd_btnCancel.top = new FormAttachment(100, -31);
		btnCancel.setLayoutData(fd_btnCancel);
		btnCancel.setText("Cancel");

		Button btnExport = new Button(this, SWT.NONE);
		// The prompt label takes the Export button's left edge, 5 px from the left, and the
		// widgets below it inherit that column.
		fd_lblSelectOutput.left = new FormAttachment(btnExport, 0, SWT.LEFT);
		btnExport.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// An empty name shows an error and keeps the dialog open. Any other name runs
				// doExport and then closes the shell even if doExport returned early or failed;
				// the caller learns the outcome from okFlag.
				if (fileName.getText().length() > 0) {
					doExport();
					close();
				} else {
					MessageBox mb = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
					mb.setText("User Error");
					mb.setMessage("Need to give a output filename.");
					mb.open();
				}
			}
		});
		FormData fd_btnExport = new FormData();
		// Export shares Cancel's bottom and 25 px height and spans 5 to 80 px from the left.
		fd_btnExport.top = new FormAttachment(btnCancel, -25);
		fd_btnExport.bottom = new FormAttachment(btnCancel, 0, SWT.BOTTOM);
		fd_btnExport.right = new FormAttachment(0, 80);
		fd_btnExport.left = new FormAttachment(0, 5);
		btnExport.setLayoutData(fd_btnExport);
		btnExport.setText("Export");
	}

	private void doExport() {
		File f = new File(fileName.getText());
		// Asks only when the file already exists. "No" returns before anything is written, and
		// "Yes" lets FileWriter below replace the old content.
		if (f.exists()) {
			MessageBox mb = new MessageBox(getShell(), SWT.YES | SWT.NO | SWT.ICON_QUESTION);
			mb.setText("Overwrite");
			mb.setMessage("File already exists.\n\nOverwrite file?");
			if (mb.open() == SWT.NO) {
				return;
			}
		}
		int exportType = 0;
		if (btnText.getSelection()) {
			exportType = EXPORT_TEXT;
		} else if (btnCsv.getSelection()) {
			exportType = EXPORT_CSV;
		} else if (btnHtml.getSelection()) {
			exportType = EXPORT_HTML;
		} else if (btnXml.getSelection()) {
			exportType = EXPORT_XML;
		}
		try {
			// The writer is opened before any query runs, so an existing file is emptied even if a
			// later query fails.
			BufferedWriter out = new BufferedWriter(new FileWriter(f));

			Statement st = vg.conn.createStatement();
			String sql = "select * from groups";
			ResultSet rs = st.executeQuery(sql);
			// Text has no header. The CSV header lists the six columns in the order each row
			// writes them.
			switch (exportType) {
			case EXPORT_CSV:
				out.write("\"Group\",\"Account\",\"Login\",\"URL\",\"Comment\",\"Password\"\n");
				break;
			case EXPORT_HTML:
				out.write(
						"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\n<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><title>Vault Locker List</title></head><body><h1>Vault Locker List</h1>\n");
				out.write("<table width=\"100%\" border=\"1px\" cellspacing=\"0\" cellpadding=\"1\">\n");
				out.write(
						"<tr><th>Groups</th><th>Account</th><th>Login</th><th>URL</th><th>Comments</th><th>Password</th></tr>\n");
				break;
			case EXPORT_XML:
				out.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n");
				out.write("<vaultlist>\n");
				break;
			}
			// Text writes one "Group:" line per group. The other formats repeat the group name in
			// every account row.
			while (rs.next()) {
				GroupData gd = new GroupData();

				gd.groupid = rs.getInt("groupid");
				gd.gname = rs.getString("gname");
				gd.tstamp = rs.getTimestamp("tstamp");
				switch (exportType) {
				case EXPORT_TEXT:
					out.write("Group: " + gd.gname + "\n");
					break;
				}
				// A JDBC Statement closes its open ResultSet when it runs another query, so each
				// nested query gets its own Statement while rs and rs2 are still being read.
				Statement st2 = vg.conn.createStatement();
				String sql2 = "select * from accounts where groupid = " + gd.groupid;
				ResultSet rs2 = st2.executeQuery(sql2);
				while (rs2.next()) {
					AccountData ad = new AccountData();

					ad.accountid = rs2.getInt("accountid");
					ad.aName = rs2.getString("aname");
					ad.login = rs2.getString("loginid");
					ad.url = rs2.getString("url");
					ad.comment = rs2.getString("comment");
					ad.ts = rs2.getTimestamp("tstamp");

					// CSV writes five quoted fields, each ending with a comma, and the password
					// field written later ends the line. HTML opens a row and XML opens a
					// vaultentry, and the password step closes them.
					switch (exportType) {
					case EXPORT_TEXT:
						out.write("Account: " + ad.aName + "\n");
						out.write("Login: " + ad.login + "\n");
						out.write("URL: " + ad.url + "\n");
						out.write("Comment: " + ad.comment + "\n");
						break;
					case EXPORT_CSV:
						out.write("\"" + escape(gd.gname, exportType) + "\",");
						out.write("\"" + escape(ad.aName, exportType) + "\",");
						out.write("\"" + escape(ad.login, exportType) + "\",");
						out.write("\"" + escape(ad.url, exportType) + "\",");
						out.write("\"" + escape(ad.comment, exportType) + "\",");
						break;
					case EXPORT_HTML:
						out.write("<tr><td>" + escape(gd.gname, exportType) + "</td>");
						out.write("<td>" + escape(ad.aName, exportType) + "</td>\n");
						// An empty or null value becomes &nbsp; so the HTML cell still renders.
						if (ad.login == null || ad.login.length() == 0) {
							out.write("<td>&nbsp;</td>\n");
						} else {
							out.write("<td>" + escape(ad.login, exportType) + "</td>\n");
						}
						if (ad.url == null || ad.url.length() == 0) {
							out.write("<td>&nbsp;</td>\n");
						} else {
							out.write("<td><a href=\"" + escape(ad.url, exportType) + "\">http://" + escape(ad.url, exportType) + "</a></td>\n");
						}
						if (ad.comment == null || ad.comment.length() == 0) {
							out.write("<td>&nbsp;</td>\n");
						} else {
							// Escaping runs first, so the &#xD;&#xA; references that replace each
							// newline keep their & unescaped. One more reference follows the
							// comment.
							out.write("<td>" + escape(ad.comment, exportType).replaceAll("\\n", "&#xD;&#xA;") + "&#xD;&#xA;</td>\n");
						}
						break;
					case EXPORT_XML:
						out.write("<vaultentry>\n");
						out.write("    <group>" + escape(gd.gname, exportType) + "</group>\n");
						out.write("    <account>" + escape(ad.aName, exportType) + "</account>\n");
						if (ad.login == null || ad.login.length() == 0) {
							out.write("    <login></login>\n");
						} else {
							out.write("    <login>" + escape(ad.login, exportType) + "</login>\n");
						}
						if (ad.url == null || ad.url.length() == 0) {
							out.write("    <url></url>\n");
						} else {
							out.write("    <url>" + escape(ad.url, exportType) + "</url>\n");
						}
						if (ad.comment == null || ad.comment.length() == 0) {
							out.write("    <comment></comment>\n");
						} else {
							out.write("    <comment>" + escape(ad.comment, exportType) + "</comment>\n");
						}
						break;
					}
					// Only the first password row for this group and account pair is read. When
					// there is none, the else branch writes empty placeholders so the CSV line,
					// HTML row or XML entry is still ended.
					Statement st3 = vg.conn.createStatement();
					String sql3 = "select * from passwds where groupid = " + gd.groupid + " and accountid = "
							+ ad.accountid;
					ResultSet rs3 = st3.executeQuery(sql3);
					if (rs3.next()) {
						PasswdData pd = new PasswdData();

						pd.passwdid = rs3.getInt("passwdid");
						pd.cells = rs3.getString("cells");
						pd.hexs = rs3.getString("hexs");
						pd.passwd = rs3.getString("passwd");
						pd.tstamp = rs3.getTimestamp("tstamp");
						switch (exportType) {
						case EXPORT_TEXT:
							out.write("Password: " + pd.passwd + "\n");
							break;
						case EXPORT_CSV:
							out.write("\"" + escape(pd.passwd, exportType) + "\"\n");
							break;
						case EXPORT_HTML:
							if (pd.passwd != null && pd.passwd.length() != 0) {
								out.write("    <td>" + escape(pd.passwd, exportType) + "</td></tr>\n");
							} else {
								out.write("    <td>&nbsp;</td></tr>\n");
							}
							break;
						case EXPORT_XML:
							if (pd.passwd != null && pd.passwd.length() != 0) {
								out.write("    <passwd>" + escape(pd.passwd, exportType) + "</passwd>\n");
							} else {
								out.write("    <passwd></passwd>");
							}
							// The timestamp is written with Timestamp.toString, the JDBC escape
							// format.
							out.write("    <tstamp>" + pd.tstamp.toString() + "</tstamp>\n</vaultentry>\n");
							break;
						}
					} else {
						switch (exportType) {
						case EXPORT_TEXT:
							out.write("Password: \n");
							break;
						case EXPORT_CSV:
							out.write("\"\"\n");
							break;
						case EXPORT_HTML:
							out.write("    <td>&nbsp;</td></tr>\n");
							break;
						case EXPORT_XML:
							out.write("    <passwd></passwd>\n");
							out.write("    <tstamp></tstamp>\n</vaultentry>\n");
							break;
						}
					}
					rs3.close();
					st3.close();
				}
				st2.close();
				rs2.close();
			}
			rs.close();
			st.close();
			// HTML and XML close the table or root element here; Text and CSV need no footer.
			switch (exportType) {
			case EXPORT_HTML:
				out.write("</table></body></html>\n");
				break;
			case EXPORT_XML:
				out.write("</vaultlist>\n");
				break;
			}
			// close() flushes the buffer, and okFlag is set only after that succeeds.
			out.close();
			okFlag = true;
		} catch (IOException | SQLException e1) {
			e1.printStackTrace();
			MessageBox mb = new MessageBox(getShell(), SWT.OK | SWT.ICON_ERROR);
			mb.setText("Export Error");
			mb.setMessage(e1.getMessage());
			mb.open();
		}
	}

	/** The value as a CSV field (a quote doubled) or as HTML and XML text (&, <, > and quotes as entities). */
	private String escape(String value, int exportType) {
		// Null is handed back unchanged rather than as an empty string.
		if (value == null)
			return null;
		// CSV only doubles quotes, e.g. say "hi" becomes say ""hi"". The caller supplies the
		// surrounding quotes.
		if (exportType == EXPORT_CSV)
			return value.replace("\"", "\"\"");
		// & is replaced first so the entities added by later replacements are not escaped again,
		// e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
