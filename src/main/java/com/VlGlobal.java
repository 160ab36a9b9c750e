package com;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * The program's one shared state: the open database, its login and the settings file in the
 * VaultLocker folder under the user's home.
 */
public class VlGlobal {

	private static VlGlobal instance = null;

	public Connection conn = null;
	public LoginData loginData = null;
	/**
	 * The file is <user.home>/VaultLocker/VaultLocker.ini. It is read once, when the instance is
	 * made.
	 */
	public IniFile info = new IniFile(new File(System.getProperty("user.home") + File.separator + "VaultLocker"
			+ File.separator + "VaultLocker.ini"));
	public String cloudDir = null;
	/**
	 * This default of 24 applies when no passwdmax preference is saved.
	 */
	public int passwdMax = 24;

	private VlGlobal() {
		if (info.sectionExists("Preferences")) {
			cloudDir = info.getSectionValueAsString("Preferences", "clouddir");
			String max = info.getSectionValueAsString("Preferences", "passwdmax");
			if (max != null)
				passwdMax = Integer.parseInt(max);
		}
	}

	public static VlGlobal getInstance() {
		// The instance is created on the first call, without locking.
		if (instance == null)
			instance = new VlGlobal();
		return instance;
	}

	public String getVersion() {
		return "Version 1.0.0";
	}

	public void setPreference(String key, String value) {
		// This changes only the in-memory settings. Nothing reaches disk until info.writeFile is
		// called.
		info.addSection("Preferences");
		info.addValuePair("Preferences", key, value);
	}

	/**
	 * Shuts the open database down, so that its folder can be copied or booted again.
	 */
	public void shutdownDB() {
		if (conn == null)
			return;
		try {
			// The URL looks like jdbc:derby:<directory>/<name>;shutdown=true.
			DriverManager.getConnection("jdbc:derby:" + loginData.directory + File.separator + loginData.name
					+ ";shutdown=true");
		} catch (SQLException e) {
			// Derby reports a database shut down with an exception.
		}
		// This is cleared whatever the shutdown reported.
		conn = null;
	}

	public void delete(File f) throws IOException {
		// Children are deleted before their folder, because File.delete fails on a folder that is
		// not empty. The first failure stops the delete with an IOException.
		File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				delete(c);
		if (!f.delete())
			throw new IOException("Can not delete " + f.getAbsolutePath());
	}

	public void copyFolder(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			dest.mkdirs();
			// Files already in dest are replaced, and files that exist only in dest are kept.
			for (String name : src.list())
				copyFolder(new File(src, name), new File(dest, name));
		} else {
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
