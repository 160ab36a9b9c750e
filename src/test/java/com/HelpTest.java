/*
 * Opens Help and About from the menu bar and checks their contents. It then unlocks the disabled
 * Debug menu by sending Ctrl+D and Ctrl+E key-down events to the tree, and captures what its Show
 * Grp DB item prints.
 */
package com;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.Test;

/** One window in this JVM: the Debug menu's key filter stays with the first one made. */
public class HelpTest extends UiTest {

	@Test
	public void helpAboutAndTheHiddenDebugMenu() {
		VaultLocker vl = start(new File(home.toFile(), "dbs"), "help", "secret-pass-1", true);
		String[] shown = new String[2];
		on("Vault Locker Help", s -> {
			shown[0] = s.getText();
			s.close();
		});
		select(item(vl.getMenuBar(), "Help", "Help"));
		assertEquals("Vault Locker Help", shown[0]);
		on("About Vault Locker", s -> {
			shown[1] = find(s, org.eclipse.swt.custom.StyledText.class).get(0).getText();
			click(button(s, "Close"));
		});
		select(item(vl.getMenuBar(), "Help", "About"));
		assertTrue(shown[1].contains("Version 1.0.0"));

		MenuItem debug = item(vl.getMenuBar(), "Help", "Debug");
		assertFalse(debug.isEnabled());
		// Keys go in order, d then e, each with Control held.
		for (char key : new char[] { 'd', 'e' }) {
			Event e = new Event();
			e.keyCode = key;
			e.stateMask = SWT.CONTROL;
			tree(vl).notifyListeners(SWT.KeyDown, e);
		}
		assertTrue(debug.isEnabled());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped out and restored in finally, so a failing item does not leave
		// output captured.
		System.setOut(new PrintStream(printed));
		try {
			select(item(debug.getMenu(), "Show Grp DB"));
		} finally {
			System.setOut(out);
		}
		// (?s) lets .* cross line breaks, so anything may follow the General row.
		assertTrue(printed.toString().matches("(?s)Database: groups\\s+1 General .*"));
	}
}
