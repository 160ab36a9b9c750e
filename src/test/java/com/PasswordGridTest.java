/*
 * Drives the password grid by clicking cells on its canvas, then checks the password field, the
 * count label, the stored passwds row, the clipboard and the canvas menu. Other tests also use
 * clickCell, shown and count to set and read a password.
 */
package com;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.ResultSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

public class PasswordGridTest extends UiTest {

	static void clickCell(PaintCanvas canvas, int idx) {
		Event e = new Event();
		e.button = 1;
		// Cells are 34 wide in rows of 15 and 30 high, with every odd row shifted right by 17.
		// Index 16 is row 1, column 1, giving x=20+34+17=71 and y=21+30=51.
		e.x = 20 + (idx % 15) * 34 + (idx / 15 % 2) * 17;
		e.y = 21 + (idx / 15) * 30;
		// A down and an up on the same point make one click.
		canvas.notifyListeners(SWT.MouseDown, e);
		canvas.notifyListeners(SWT.MouseUp, e);
	}

	static String shown(VaultLocker vl) {
		// The password field is the Text that has the PASSWORD style.
		for (Text t : find(vl, Text.class))
			if ((t.getStyle() & SWT.PASSWORD) != 0)
				return t.getText();
		return null;
	}

	static String count(VaultLocker vl) {
		for (Label l : find(vl, Label.class))
			if ("Number of characters in password.".equals(l.getToolTipText()))
				return l.getText();
		return null;
	}

	@Test
	public void clickedPasswordIsSavedAndShownAgain() throws Exception {
		VaultLocker vl = start(new File(home.toFile(), "dbs"), "grid", "secret-pass-1", true);
		addAccount(vl, "General", "mail");
		PaintCanvas canvas = find(vl, PaintCanvas.class).get(0);
		String letters = canvas.getLetters();
		int q = letters.indexOf('q');
		int x1 = letters.indexOf('x');
		// A second x makes the password repeat a letter, so the stored cells must be distinguished
		// by index rather than by letter.
		int x2 = letters.indexOf('x', x1 + 1);
		clickCell(canvas, q);
		clickCell(canvas, x1);
		clickCell(canvas, x2);
		assertEquals("qxx", shown(vl));
		click(button(vl, "Save"));
		ResultSet rs = VlGlobal.getInstance().conn.createStatement().executeQuery("select passwd, cells from passwds");
		assertTrue(rs.next());
		assertEquals("qxx", rs.getString(1));
		// Cells are stored as grid indexes joined by commas, in the order they were clicked.
		assertEquals(q + "," + x1 + "," + x2, rs.getString(2));

		// Selecting the account again, search with Enter and Abort each clear the grid, then show it.
		TreeItem general = group(vl, "General");
		pick(vl, general);
		assertEquals("", shown(vl));
		pick(vl, general.getItem(0));
		assertEquals("qxx", shown(vl));
		assertEquals("3", count(vl));
		assertEquals(q + "," + x1 + "," + x2, canvas.getCells());
		// Selecting the account also puts its password on the clipboard.
		assertEquals("qxx", new Clipboard(display).getContents(TextTransfer.getInstance()));
		pick(vl, general);
		Text search = find(vl, Text.class).get(0);
		search.setText("ma");
		Event enter = new Event();
		enter.keyCode = 13;
		// keyCode 13 is Enter, sent here as a KeyUp.
		search.notifyListeners(SWT.KeyUp, enter);
		assertEquals("qxx", shown(vl));
		assertEquals(letters, canvas.getLetters());
		pick(vl, general.getItem(0));
		select(item(canvas.getMenu(), "Clear Password"));
		click(button(vl, "Abort"));
		assertEquals("qxx", shown(vl));
		assertEquals(q + "," + x1 + "," + x2, canvas.getCells());

		select(item(canvas.getMenu(), "Auto Generate Password"));
		// 24 is passwdMax's starting value, which sets the generated length.
		assertEquals(24, shown(vl).length());
		assertEquals(24, canvas.getCells().split(",").length);
		select(item(canvas.getMenu(), "Clear Password"));
		// Clearing sets the cells to null, not to an empty string.
		assertNull(canvas.getCells());
		select(item(canvas.getMenu(), "Modify Password"));
		// Modify brings back the saved password.
		assertEquals("qxx", shown(vl));

		// Add Account from an account with a password: the new one gets only the cells clicked next.
		click(button(vl, "Abort"));
		pick(vl, general.getItem(0));
		treeMenu(vl, "Add Account", "Add an Account", s -> {
			find(s, Text.class).get(0).setText("echo");
			click(button(s, "Save"));
		});
		assertEquals("", shown(vl));
		// The grid's first two letters, which cells 0 and 1 hold.
		String picked = canvas.getLetters().substring(0, 2);
		clickCell(canvas, 0);
		clickCell(canvas, 1);
		click(button(vl, "Save"));
		rs = VlGlobal.getInstance().conn.createStatement().executeQuery(
				"select p.passwd from passwds p, accounts a where p.accountid = a.accountid and a.aname = 'echo'");
		assertTrue(rs.next());
		assertEquals(picked, rs.getString(1));
		click(button(vl, "Abort"));
		assertEquals(picked, shown(vl));

		// A password longer than the database keeps stays on screen, to be saved again.
		VlGlobal.getInstance().passwdMax = 129;
		select(item(canvas.getMenu(), "Auto Generate Password"));
		click(button(vl, "Save"));
		assertEquals(129, shown(vl).length());
		// Save stays enabled because that password was not stored.
		assertTrue(button(vl, "Save").isEnabled());
		vl.close();
	}
}
