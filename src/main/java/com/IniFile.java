/*
 * Keeps an INI-style settings file in memory as an ordered map of sections, each an ordered map of
 * keys to values, so a rewrite keeps the order in which sections and keys were first added. The
 * constructor loads the file if it exists. addSection and addValuePair change only the maps, and
 * nothing reaches disk until writeFile rewrites the whole file.
 */
package com;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * The settings file: an INI-style text file of [section] headers and key=value lines, read when
 * it is made and written again by writeFile.
 */
public class IniFile {

	private File file;
	private LinkedHashMap<String, LinkedHashMap<String, String>> sections = new LinkedHashMap<String, LinkedHashMap<String, String>>();

	public IniFile(File file) {
		this.file = file;
		if (!file.exists())
			return;
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			String str;
			String section = null;
			while ((str = in.readLine()) != null) {
				str = str.trim();
				// A line such as "[Preferences]" starts that section. Lines before any header,
				// lines starting with # and lines whose '=' is missing or first are dropped.
				if (str.startsWith("[") && str.endsWith("]")) {
					section = str.substring(1, str.length() - 1);
					addSection(section);
				} else if (section != null && !str.startsWith("#") && str.indexOf('=') > 0) {
					// Only the first '=' splits, so "a=b=c" gives key a and value b=c. Only the
					// whole line is trimmed, so "a = b" gives key "a " and value " b". A repeated
					// key keeps the later value.
					addValuePair(section, str.substring(0, str.indexOf('=')), str.substring(str.indexOf('=') + 1));
				}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean sectionExists(String section) {
		return sections.containsKey(section);
	}

	public void addSection(String section) {
		if (!sectionExists(section))
			sections.put(section, new LinkedHashMap<String, String>());
	}

	public void addValuePair(String section, String key, String value) {
		// The section must already exist: an unknown section makes get return null and this call
		// throw NullPointerException.
		sections.get(section).put(key, value);
	}

	public Object[] getSectionKeys(String section) {
		return sections.get(section).keySet().toArray();
	}

	public String getSectionValueAsString(String section, Object key) {
		return sections.get(section).get(key);
	}

	public void writeFile(String header) {
		file.getParentFile().mkdirs();
		try {
			FileWriter out = new FileWriter(file);
			// The header is written as given, so it must carry its own line break and comment
			// sign.
			out.write(header);
			for (String section : sections.keySet()) {
				out.write("[" + section + "]\n");
				for (String key : sections.get(section).keySet())
					out.write(key + "=" + sections.get(section).get(key) + "\n");
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
