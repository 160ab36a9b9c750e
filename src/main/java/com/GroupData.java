/*
 * One groups row: id, name and timestamp, filled by doExport.
 */
package com;

import java.sql.Timestamp;

public class GroupData {
	public int groupid = 0;
	public String gname = null;
	public Timestamp tstamp = null;
}
