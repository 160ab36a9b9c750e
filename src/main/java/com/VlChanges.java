/*
 * One recorded change: an add, delete or modify code, a table name and the matching data object.
 */
package com;

public class VlChanges {
	public int changeType;
	public String table = null;
	public PasswdData pwd = null;
	public AccountData ad = null;
	public LoginData ld = null;
	public GroupData gd = null;
	
	public static final int CHANGE_ADD = 1;
	public static final int CHANGE_DEL = 2;
	public static final int CHANGE_MOD = 3;
}
