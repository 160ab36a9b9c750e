/*
 * Writes a text export with four entries and a sample entry, loads it in the import dialog and
 * imports all but one entry. readKeePass is private, so it is called through reflection inside the
 * dialog's loop; the table is therefore filled before its rows are copied out and one is unticked.
 */
package com;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

public class KeePassTest extends UiTest {

	static String entry(String name, String group, String passwd) {
		return "[" + name + "]\nGroup: " + group + "\nUser Name: " + name + "-user\nURL: www." + name
				+ ".com\nPassword: " + passwd + "\nNotes: first line\nsecond line\n\n";
	}

	@Test
	public void everyEntryIsReadAndTheCheckedOnesImported() throws Exception {
		File file = new File(home.toFile(), "keepass.txt");
		// A sample entry after notes is skipped; a password with a fourth "b" is not printed.
		Files.writeString(file.toPath(), "\uFEFF" + entry("mail", "Internet", "m41l-pass")
				+ "[Sample Entry]\nGroup: Sample\nUser Name: sample\n\n" + entry("bank", "Money", "bbbb4nk")
				+ entry("shop", "Internet", "sh0p") + entry("work", "General", "w0rk"), StandardCharsets.UTF_8);
		VaultLocker vl = start(new File(home.toFile(), "dbs"), "kp", "secret-pass-1", true);
		String[][] rows = new String[4][];
		on("Import KeePass", s -> {
			find(s, Text.class).get(0).setText(file.getPath());
			try {
				Method read = ImportKeePass.class.getDeclaredMethod("readKeePass");
				read.setAccessible(true);
				read.invoke(s);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			Table table = find(s, Table.class).get(0);
			// At most four rows are copied, each with its six columns, its checked state and the
			// table's row count.
			for (int i = 0; i < table.getItemCount() && i < 4; i++) {
				TableItem ti = table.getItem(i);
				rows[i] = new String[] { ti.getText(0), ti.getText(1), ti.getText(2), ti.getText(3), ti.getText(4),
						ti.getText(5), String.valueOf(ti.getChecked()), String.valueOf(table.getItemCount()) };
			}
			// Unticking row 2, shop, leaves three entries to import.
			table.getItem(2).setChecked(false);
			click(button(s, "Import"));
		});
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		select(item(vl.getMenuBar(), "Options", "Importing", "KeePass"));
		System.setOut(out);
		// The password bbbb4nk must not appear in anything the import prints.
		assertFalse(printed.toString().contains("bbbb4nk"));
		assertArrayEquals(new String[] { "Internet", "mail", "mail-user", "m41l-pass", "www.mail.com",
				"first line\nsecond line", "true", "4" }, rows[0]);
		assertEquals("work", rows[3][1]);

		// General stays at index 0. Internet holds only mail because shop was unticked, and Money
		// comes next.
		assertEquals("Internet", tree(vl).getItem(1).getText(0));
		TreeItem mail = tree(vl).getItem(1).getItem(0);
		assertEquals(1, tree(vl).getItem(1).getItemCount());
		assertEquals("Money", tree(vl).getItem(2).getText(0));
		pick(vl, mail);
		assertEquals("m41l-pass", PasswordGridTest.shown(vl));
		ResultSet rs = VlGlobal.getInstance().conn.createStatement()
				.executeQuery("select count(*) from passwds where cells is not null");
		rs.next();
		// Three imported passwords have stored cells.
		assertEquals(3, rs.getInt(1));
	}
}
