/*
 * Public-field record of group, account and password values; unset numbers are 0, strings null.
 */
package com;

public class Gap {
	public int groupid;
	public int accountid = 0;
	public String gName = null;
	public String aName = null;
	public String url = null;
	public String login = null;
	public String comment = null;
	public int passwdid = 0;
	public String passwd = null;
	public String cells = null;
	public String hexs = null;
}
