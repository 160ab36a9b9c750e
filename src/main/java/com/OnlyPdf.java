/*
 * Accepts file names that begin with the given prefix and end with ".pdf"; matching is
 * case-sensitive.
 */
package com;

import java.io.File;
import java.io.FilenameFilter;

public class OnlyPdf implements FilenameFilter {

	String pat = null;
	
	public OnlyPdf(String pat) {
		this.pat = pat;
	}
	
	@Override
	public boolean accept(File dir, String name) {
		if (name.startsWith(pat) && name.endsWith(".pdf")) {
			return true;
		} else {
			return false;
		}
	}

}
