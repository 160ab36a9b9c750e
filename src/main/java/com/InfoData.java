/*
 * Mutable holder for one account's group and account names and ids, login, URL, password and
 * notes.
 */
package com;

public class InfoData {
	public String groupName = null;
	public Integer groupid = null;
	
	public String accountName = null;
	public Integer accountid = null;
	
	public String login = null;
	public String url = null;
	public String passwd = null;
	public String notes = null;
}
