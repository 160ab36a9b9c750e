/*
 * Drives the account dialogs the way a user would and checks what reaches the files table by
 * querying the shared connection directly. show opens Show Info on an account, records the file
 * names listed in its table, renames the account, can attach one more path and ticks Delete boxes
 * by index before pressing Update. The tests cover storing, deleting and moving attachments,
 * moving an account to another group together with its password, and refusing a blank or duplicate
 * name.
 */
package com;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

public class AccountsTest extends UiTest {

	/**
	 * Reads the files table in fileid order, so names come back in the order they were stored, and
	 * keeps only the last path part, e.g. a.txt.
	 */
	static List<String> files() throws Exception {
		List<String> names = new ArrayList<String>();
		ResultSet rs = VlGlobal.getInstance().conn.createStatement()
				.executeQuery("select filename from files order by fileid");
		while (rs.next())
			names.add(new File(rs.getString(1)).getName());
		return names;
	}

	/** Show Info on the account: the dialog's rows are given to action, then Update. */
	static List<String> show(VaultLocker vl, TreeItem account, String newName, String attach, int... delete) {
		List<String> rows = new ArrayList<String>();
		pick(vl, account);
		treeMenu(vl, "Show Info", "Show Account", s -> {
			Table table = find(s, Table.class).get(0);
			for (TableItem ti : table.getItems())
				rows.add(new File(ti.getText(0)).getName());
			find(s, Text.class).get(0).setText(newName);
			if (attach != null)
				attach(s, attach);
			// The check boxes sit under the table in the order their rows were added, so index 0
			// ticks the first listed file.
			List<Button> boxes = find(table, Button.class);
			for (int i : delete)
				boxes.get(i).setSelection(true);
			click(button(s, "Update"));
		});
		return rows;
	}

	@Test
	public void attachedFilesAreStoredShownAndDeleted() throws Exception {
		File a = Files.writeString(home.resolve("a.txt"), "a").toFile();
		File b = Files.writeString(home.resolve("b.txt"), "b").toFile();
		File c = Files.writeString(home.resolve("c.txt"), "c").toFile();
		VaultLocker vl = start(new File(home.toFile(), "dbs"), "acct", "secret-pass-1", true);
		addAccount(vl, "General", "bank", a.getPath(), b.getPath());
		TreeItem account = group(vl, "General").getItem(0);
		assertEquals("bank", account.getText(0));
		assertEquals("www.bank.com", account.getText(1));
		assertEquals(List.of("a.txt", "b.txt"), files());

		// Ticking box 0 removes a.txt at Update, and the rename to bank2 is applied in the same
		// step.
		assertEquals(List.of("a.txt", "b.txt"), show(vl, account, "bank2", null, 0));
		assertEquals(List.of("b.txt"), files());
		account = group(vl, "General").getItem(0);
		assertEquals("bank2", account.getText(0));

		// A file added and ticked Delete in the same Update is dropped; one only added is stored.
		assertEquals(List.of("b.txt"), show(vl, account, "bank2", a.getPath(), 1));
		assertEquals(List.of("b.txt"), files());
		show(vl, group(vl, "General").getItem(0), "bank2", c.getPath());
		assertEquals(List.of("b.txt", "c.txt"), files());

		// Show Info with another group picked moves the account with its password and its files.
		addGroup(vl, "Work");
		pick(vl, group(vl, "General").getItem(0));
		PaintCanvas canvas = find(vl, PaintCanvas.class).get(0);
		// Clicks cell 0 and saves, so the later move can be checked to carry the password along.
		PasswordGridTest.clickCell(canvas, 0);
		click(button(vl, "Save"));
		// Cell 0 was the only cell clicked, so the password is the grid's first letter.
		String passwd = canvas.getLetters().substring(0, 1);
		pick(vl, group(vl, "General").getItem(0));
		treeMenu(vl, "Show Info", "Show Account", s -> {
			find(s, Combo.class).get(0).setText("Work");
			click(button(s, "Update"));
		});
		assertEquals(0, group(vl, "General").getItemCount());
		pick(vl, group(vl, "Work").getItem(0));
		assertEquals(passwd, PasswordGridTest.shown(vl));
		assertEquals(List.of("b.txt", "c.txt"), show(vl, group(vl, "Work").getItem(0), "bank2", null));

		// Deleting the account, then a group with an account, leaves no file of theirs.
		pick(vl, group(vl, "Work").getItem(0));
		// The Yes answer is queued before Delete because the confirmation box blocks until it is
		// answered.
		clickYes();
		select(item(tree(vl).getMenu(), "Delete"));
		assertEquals(List.of(), files());
		addAccount(vl, "Work", "shop", a.getPath());
		pick(vl, group(vl, "Work"));
		clickYes();
		select(item(tree(vl).getMenu(), "Delete"));
		assertEquals(List.of(), files());
		vl.close();
	}

	@Test
	public void blankOrUsedAccountNameIsRefused() throws Exception {
		VaultLocker vl = start(new File(home.toFile(), "dbs"), "names", "secret-pass-1", true);
		addAccount(vl, "General", "mail");
		// One flag for each attempt, each read right after Save and before the dialog is closed.
		boolean[] open = new boolean[2];
		treeMenu(vl, "Add Account", "Add an Account", s -> {
			// Enter answers the message box that the blank name brings up.
			pressEnter();
			click(button(s, "Save"));
			open[0] = !s.isDisposed();
			find(s, Text.class).get(0).setText("mail");
			pressEnter();
			click(button(s, "Save"));
			open[1] = !s.isDisposed();
			s.close();
		});
		// Both flags true means the dialog stayed open after each refused Save; the group still
		// holds only mail.
		assertTrue(open[0] && open[1]);
		assertEquals(1, group(vl, "General").getItemCount());
		vl.close();
	}
}
