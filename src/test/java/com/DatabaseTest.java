/*
 * Checks the database actions on the menu bar: backup, a failed reopen followed by Cancel, and
 * Save As followed by a password change. Each dialog's handler is queued with on before its menu
 * item is selected, because selecting the item opens a dialog that runs its own loop until the
 * handler closes it.
 */
package com;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

public class DatabaseTest extends UiTest {

	/**
	 * Walks the menu bar by item text, e.g. File then Open DB.
	 */
	static void menu(VaultLocker vl, String... path) {
		select(item(vl.getMenuBar(), path));
	}

	@Test
	public void backupCopiesTheDatabaseAndTheProgramGoesOn() {
		VaultLocker vl = start(new File(home.toFile(), "dbs"), "safe", "secret-pass-1", true);
		addAccount(vl, "General", "mail");
		on("Backup Vault Locker", s -> {
			click(button(s, "Backup"));
			s.close();
		});
		menu(vl, "Options", "Backup DB");
		// A copied database folder contains service.properties, so its presence shows the backup
		// reached Backups under home.
		assertTrue(new File(home.toFile(), "VaultLocker/Backups/safe.vldb/service.properties").exists());
		// Using the tree and adding a group afterwards shows the program still works on its
		// database after the backup.
		pick(vl, group(vl, "General").getItem(0));
		addGroup(vl, "Work");
		assertEquals("Work", tree(vl).getItem(1).getText(0));
	}

	@Test
	public void failedOpenDbThenCancelKeepsTheOpenDatabase() {
		VaultLocker vl = start(new File(home.toFile(), "dbs"), "kept", "secret-pass-1", true);
		on("Login Screen", ls -> {
			pressEnter();
			// The wrong password brings a message box that Enter answers; the login screen then
			// opens again and is cancelled.
			fillLogin(ls, null, "kept", "wrong-pass-1", false);
			on("Login Screen", ls2 -> click(button(ls2, "Cancel")));
		});
		menu(vl, "File", "Open DB");
		// The first database is still open: its General group shows and a new group can be added.
		assertEquals("General", tree(vl).getItem(0).getText(0));
		addGroup(vl, "Work");
		assertEquals("Work", tree(vl).getItem(1).getText(0));
	}

	@Test
	public void saveAsCopiesAndNewPasswordIsNeededAtTheNextLogin() throws Exception {
		File dir = new File(home.toFile(), "dbs");
		VaultLocker vl = start(dir, "orig", "secret-pass-1", true);
		addGroup(vl, "Work");
		File notADirectory = new File(home.toFile(), "notes.txt");
		notADirectory.createNewFile();
		// Set inside the dialog's loop and read once the menu call returns.
		boolean[] stayed = new boolean[1];
		// A copy that fails is told and the dialog stays for another directory.
		on("Save DB As", s -> {
			find(s, Text.class).get(0).setText("copy");
			find(s, Text.class).get(1).setText(notADirectory.getPath());
			pressEnter();
			// A plain file given as the target directory makes the copy fail.
			click(button(s, "Save As"));
			stayed[0] = !s.isDisposed();
			find(s, Text.class).get(1).setText(dir.getPath());
			click(button(s, "Save As"));
		});
		menu(vl, "File", "Save As");
		assertTrue(stayed[0]);
		assertTrue(new File(dir, "copy.vldb/service.properties").exists());
		on("Change DB Password", s -> {
			List<Text> texts = find(s, Text.class);
			texts.get(0).setText("secret-pass-1");
			texts.get(1).setText("other-pass-22");
			texts.get(2).setText("other-pass-22");
			click(button(s, "Change"));
		});
		menu(vl, "Options", "New DB Password");
		vl.close();

		// orig now needs the new password, while copy, taken before the change, still opens with
		// the old one.
		vl = start(dir, "orig", "other-pass-22", false);
		assertEquals("Work", tree(vl).getItem(1).getText(0));
		vl.close();
		// The copy is the database as it was, with its first password.
		vl = start(dir, "copy", "secret-pass-1", false);
		assertEquals("Work", tree(vl).getItem(1).getText(0));
	}
}
