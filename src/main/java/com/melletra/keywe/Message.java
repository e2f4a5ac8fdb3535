/*
 * Data record for one message: its id, peer, direction, text, timestamp, attachments, status and
 * row id.
 */
package com.melletra.keywe;

public class Message {

	public String messageId;
	public String peer;
	public boolean isReceived;
	public String text;
	public long date;
	public String attachments;
	public int status;
	public int rowId;

	/**
	 * The constructor does not set rowId, so it stays 0 until it is assigned.
	 */
	public Message(String id, String peerName, boolean received,
			String msgText, long dt, String attach, int status) {
		messageId = id;
		peer = peerName;
		isReceived = received;
		text = msgText;
		date = dt;
		attachments = attach;
		this.status = status;
	}
	

}
