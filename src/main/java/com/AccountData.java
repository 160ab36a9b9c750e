/*
 * Mutable holder for one account's fields, read and written directly through public fields.
 */
package com;

import java.sql.Timestamp;
import java.util.ArrayList;

public class AccountData {
	public int accountid = 0;
	public String gName = null;
	public String aName = null;
	public String url = null;
	public String login = null;
	public String comment = null;
	public Timestamp ts = null;

	/**
	 * These lists start empty rather than null.
	 */
	public ArrayList <String> attachments = new ArrayList <String>();
	public ArrayList <Boolean> flags = new ArrayList <Boolean>();
	public ArrayList <Integer> fids = new ArrayList <Integer>();
}
