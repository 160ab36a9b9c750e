/*
 * Public-field holder linking a file name and timestamp to three ids.
 */
package com;

import java.sql.Timestamp;

public class FileData {
	public int fileid;
	public int groupid;
	public int accountid;
	public String filename;
	public Timestamp ts;
}
