package com;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

public class LoginTest extends UiTest {

	@Test
	public void createdDatabaseIsListedAndOpensAgainAfterARestart() throws Exception {
		File dir = new File(home.toFile(), "dbs");
		// A password with ';' opens no database, and the login screen comes again.
		on("Login Screen", ls -> fillLogin(ls, dir, "semi", "secret;pass-1", true));
		VaultLocker vl = start(dir, "work", "secret-pass-1", true);
		// The title shows the database folder name, which carries the .vldb ending.
		assertEquals("Vault Locker (work.vldb)", vl.getText());
		assertEquals("General", tree(vl).getItem(0).getText(0));
		assertTrue(new File(dir, "work.vldb").isDirectory());
		click(button(vl, "Quit"));
		assertTrue(vl.isDisposed());
		// Quit shuts the database down, which clears conn.
		assertNull(VlGlobal.getInstance().conn);

		restart();
		String[] combos = new String[2];
		// A wrong password is refused with the program's message box, then the right one opens it.
		on("Login Screen", ls -> {
			combos[0] = find(ls, Combo.class).get(0).getText();
			combos[1] = find(ls, Combo.class).get(1).getText();
			pressEnter();
			fillLogin(ls, null, combos[0], "wrong-pass-1", false);
			on("Login Screen", ls2 -> fillLogin(ls2, null, combos[0], "secret-pass-1", false));
		});
		vl = new VaultLocker(display);
		assertEquals("work", combos[0]);
		// The login screen remembers both the last database name and its directory.
		assertEquals(dir.getAbsolutePath(), combos[1]);
		assertNotNull(VlGlobal.getInstance().conn);
		assertEquals("General", tree(vl).getItem(0).getText(0));
		vl.close();

		// Enter with a new database and a different retype is refused; Cancel after it is no login.
		boolean[] refused = new boolean[1];
		on("Login Screen", ls -> {
			List<Text> texts = find(ls, Text.class);
			texts.get(0).setText("other-pass-1");
			button(ls, "Create new database").setSelection(true);
			texts.get(1).setText("other-pass-2");
			Event enter = new Event();
			enter.keyCode = SWT.CR;
			// Enter arrives as a KeyDown with SWT.CR on the first password field.
			texts.get(0).notifyListeners(SWT.KeyDown, enter);
			for (Label l : find(ls, Label.class))
				refused[0] |= l.getText().equals("Password and retype field do not match.");
			click(button(ls, "Cancel"));
		});
		// open returns null when the login is cancelled.
		assertNull(new LoginScreen(display).open(display));
		assertTrue(refused[0]);
	}
}
