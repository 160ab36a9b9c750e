/*
 * Mutable record for one password entry: ids, password text, cells, hexs and a timestamp.
 */
package com;

import java.sql.Timestamp;

public class PasswdData {

	public int passwdid = 0;
	public int groupid = 0;
	public int accountid = 0;
	public String passwd = null;
	public String cells = null;
	public String hexs = null;
	public Timestamp tstamp = null;

}
