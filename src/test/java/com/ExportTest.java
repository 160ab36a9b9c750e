/*
 * Checks the export of accounts as CSV, XML and plain text by filling one group with three
 * accounts, exporting them and parsing the files back. export queues the export dialog's handler,
 * picks a type by its button, sets the path and selects Options then Exporting, and returns the
 * file written.
 */
package com;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ExportTest extends UiTest {

	static File export(VaultLocker vl, String type, String name) {
		File f = new File(home.toFile(), name);
		on("Exporting Screen", s -> {
			// Text is unticked first so that only the wanted type stays selected.
			button(s, "Text").setSelection(false);
			button(s, type).setSelection(true);
			find(s, Text.class).get(0).setText(f.getPath());
			click(button(s, "Export"));
		});
		select(item(vl.getMenuBar(), "Options", "Exporting"));
		return f;
	}

	@Test
	public void eachAccountIsOneCsvLineAndOneXmlEntryWithItsGroup() throws Exception {
		VaultLocker vl = start(new File(home.toFile(), "dbs"), "export", "secret-pass-1", true);
		addGroup(vl, "Work");
		addAccount(vl, "Work", "mail");
		PaintCanvas canvas = find(vl, PaintCanvas.class).get(0);
		// Cells are found by their letter, so the password is pw wherever those letters sit in the
		// grid.
		PasswordGridTest.clickCell(canvas, canvas.getLetters().indexOf('p'));
		PasswordGridTest.clickCell(canvas, canvas.getLetters().indexOf('w'));
		String passwd = "pw";
		click(button(vl, "Save"));
		addAccount(vl, "Work", "bank");
		// Quotes, & and < in the URL, the comment and the password come back as they were.
		String url = "https://shop.example.com/?a=1&b=2", comment = "Nick \"neo\", buyer", shopPasswd = "Pw<\"&";
		pick(vl, group(vl, "Work"));
		treeMenu(vl, "Add Account", "Add an Account", s -> {
			List<Text> texts = find(s, Text.class);
			texts.get(0).setText("shop");
			texts.get(1).setText(url);
			texts.get(3).setText(comment);
			click(button(s, "Save"));
		});
		// Each character is clicked at its first position in the grid.
		for (char c : shopPasswd.toCharArray())
			PasswordGridTest.clickCell(canvas, canvas.getLetters().indexOf(c));
		click(button(vl, "Save"));

		List<List<String>> csv = new ArrayList<List<String>>();
		// The CSV type's button is labelled CVS.
		for (CSVRecord r : CSVFormat.DEFAULT.parse(new FileReader(export(vl, "CVS", "list.csv"))))
			csv.add(r.toList());
		// A header row comes first, then the accounts in the order they were added. bank has no
		// password, so its last field is empty.
		assertEquals(List.of(List.of("Group", "Account", "Login", "URL", "Comment", "Password"),
				List.of("Work", "mail", "", "www.mail.com", "", passwd),
				List.of("Work", "bank", "", "www.bank.com", "", ""),
				List.of("Work", "shop", "", url, comment, shopPasswd)), csv);

		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(export(vl, "XML", "list.xml"));
		NodeList entries = xml.getElementsByTagName("vaultentry");
		assertEquals(3, entries.getLength());
		// Each vaultentry carries its own group element.
		for (int i = 0; i < 3; i++)
			assertEquals("Work", ((org.w3c.dom.Element) entries.item(i)).getElementsByTagName("group").item(0)
					.getTextContent());
		assertEquals(passwd, xml.getElementsByTagName("passwd").item(0).getTextContent());
		// url, comment and passwd elements are taken in document order, so index 2 is the shop
		// entry.
		assertEquals(url, xml.getElementsByTagName("url").item(2).getTextContent());
		assertEquals(comment, xml.getElementsByTagName("comment").item(2).getTextContent());
		assertEquals(shopPasswd, xml.getElementsByTagName("passwd").item(2).getTextContent());

		// A file that can not be written is told in a message box, which waits for its answer.
		long start = System.currentTimeMillis();
		// Enter is queued before the export so it answers the error box. The elapsed time must
		// reach 700 ms, the delay pressEnter waits, which shows the box blocked until it was
		// answered.
		pressEnter();
		// No folder named missing exists under home, so the file can not be written.
		export(vl, "Text", "missing/list.txt");
		assertTrue(System.currentTimeMillis() - start >= 700);
	}
}
