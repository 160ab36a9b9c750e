package com;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ExportTest extends UiTest {

	static File export(VaultLocker vl, String type, String name) {
		File f = new File(home.toFile(), name);
		on("Exporting Screen", s -> {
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
		PasswordGridTest.clickCell(canvas, canvas.getLetters().indexOf('p'));
		PasswordGridTest.clickCell(canvas, canvas.getLetters().indexOf('w'));
		String passwd = "pw";
		click(button(vl, "Save"));
		addAccount(vl, "Work", "bank");

		List<String> csv = Files.readAllLines(export(vl, "CVS", "list.csv").toPath());
		assertEquals(List.of("\"Group\",\"Account\",\"Login\",\"URL\",\"Comment\",\"Password\"",
				"\"Work\",\"mail\",\"\",\"www.mail.com\",\"\",\"" + passwd + "\"",
				"\"Work\",\"bank\",\"\",\"www.bank.com\",\"\",\"\""), csv);

		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(export(vl, "XML", "list.xml"));
		NodeList entries = xml.getElementsByTagName("vaultentry");
		assertEquals(2, entries.getLength());
		for (int i = 0; i < 2; i++)
			assertEquals("Work", ((org.w3c.dom.Element) entries.item(i)).getElementsByTagName("group").item(0)
					.getTextContent());
		assertEquals(passwd, xml.getElementsByTagName("passwd").item(0).getTextContent());
	}
}
