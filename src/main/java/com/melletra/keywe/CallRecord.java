/*
 * Holds the facts of a single call: its direction, the peer address, when the record was made, and
 * optional connect and end times. Duration in whole seconds is derived from those two times. A
 * record counts as missed until setMissed(false) is called.
 */
package com.melletra.keywe;

public class CallRecord {
    private boolean initiated;
    /**
     * This is the record's date, taken when the record is created. It is separate from
     * callStartTime, which marks when the call connected.
     */
    private long startTime = System.currentTimeMillis();
    private String address;
    private long callStartTime = 0;
    private long callEndTime = 0;
    private boolean missed = true;

    public CallRecord(boolean initiated, String address) {
        this.initiated = initiated;
        this.address = address;
    }

    public boolean isMissed() { 
    	return this.missed; 
    }
    public boolean initiated() { 
    	return this.initiated; 
    }
    public long getDate() { 
    	return this.startTime; 
    }
    public String getAddress() { 
    	return this.address; 
    }
    public long getDuration() {
    	// A call that never connected reports 0 even if setEndTime was called.
    	if (0 == callStartTime) return 0;
        // Integer division truncates. For example, a start at 5000 ms and an end at 12500 ms give
        // 7 seconds.
        return (callEndTime - callStartTime) / 1000;
    }
    public void setMissed(boolean flag) {
    	this.missed = flag;
    }
    public void setStartTime() {
    	// Only the first call has effect, so later calls cannot move the connect time.
    	if (0 == this.callStartTime) {
    		this.callStartTime = System.currentTimeMillis();
    	}
    }
    public void setEndTime() {
    	this.callEndTime = System.currentTimeMillis();
    }
}
