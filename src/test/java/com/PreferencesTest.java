/*
 * Sets the password length and a cloud folder in the preferences dialog, rebuilds the shared
 * state, and checks that both come back from the settings file. It then generates a 12-character
 * password, exports to the cloud folder and decrypts the file with AES in CBC mode without
 * padding, using the key and IV given here.
 */
package com;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

public class PreferencesTest extends UiTest {

	@Test
	public void preferencesLastAcrossARestartAndDropboxFileDecrypts() throws Exception {
		File dbs = new File(home.toFile(), "dbs");
		File cloud = new File(home.toFile(), "cloud");
		cloud.mkdirs();
		VaultLocker vl = start(dbs, "vault", "secret-pass-1", true);
		on("Preferences Screen", s -> {
			List<Text> texts = find(s, Text.class);
			// Text 1 is the length and text 2 the folder; text 0 is left unchanged.
			texts.get(1).setText("12");
			texts.get(2).setText(cloud.getPath());
			click(button(s, "Save"));
		});
		select(item(vl.getMenuBar(), "Options", "Preferences"));
		vl.close();

		restart();
		assertEquals(cloud.getPath(), VlGlobal.getInstance().cloudDir);
		assertEquals(12, VlGlobal.getInstance().passwdMax);
		vl = start(dbs, "vault", "secret-pass-1", false);
		// A name with é checks that the text decodes as UTF-8.
		addAccount(vl, "General", "Café");
		PaintCanvas canvas = find(vl, PaintCanvas.class).get(0);
		select(item(canvas.getMenu(), "Auto Generate Password"));
		String passwd = PasswordGridTest.shown(vl);
		assertEquals(12, passwd.length());
		click(button(vl, "Save"));

		select(item(vl.getMenuBar(), "Options", "Export to Dropbox"));
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"),
				new IvParameterSpec("AODVNUASDNVVAOVF".getBytes()));
		String text = new String(cipher.doFinal(Files.readAllBytes(new File(cloud, "vault_vldb.txt").toPath())),
				StandardCharsets.UTF_8);
		String expected = "\nGroup: General\nAccount: Café\nLogin: \nURL: www.Café.com\nComment: \nPassword: " + passwd + "\n";
		assertEquals(expected, text.substring(0, expected.length()));
		// Because no padding is removed, everything after the entry must be blank.
		assertTrue(text.substring(expected.length()).isBlank());
	}
}
