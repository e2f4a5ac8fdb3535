/*
 * Plain record of one history entry, with a type code, address, name, contact key, start time and
 * duration, all set by its constructor.
 */
package com.melletra.keywe;

public class HistoryRecord {
	public long startTime;
	public int type;
	public String address;
	public long duration;
	public String name;
	public String contactKey;
	
	public HistoryRecord(int type, String address, String name, String contactKey, long startTime, long duration) {
		this.startTime = startTime;
		this.type = type;
		this.address = address;
		this.duration = duration;
		this.name = name;
		this.contactKey = contactKey;
	}

}
