/*
 * Mutable holder for one entry's group, name, URL, user, password and notes.
 */
package com;

public class KeePassData {
	public String group = null;
	public String name = null;
	public String url = null;
	public String user = null;
	public String passwd = null;
	public String notes = null;
}
