/*
 * Describes one message: its peer, id, attachments, file, type, status, progress, a received flag
 * and its text. The text is kept twice, as a String and as a byte array that ends in a 0 byte; the
 * constructors and setText fill both, and getText rebuilds the String from the bytes. Class
 * initialization calls native initFIDs.
 */
package com.melletra.keywelib;

import java.io.UnsupportedEncodingException;

public class MessageInfo 
{
    private int msgType = 0;
    private String peer;
    private String text;
    private String attachments;
	private String msgId;
	private boolean isReceived = false;
	private int status;
	private int progress;
	private String file;
	private byte textBytes[];
	
	/**
	 * Starts with empty strings and a textBytes holding a single 0 byte, so getText returns an
	 * empty string.
	 */
	public MessageInfo() 
	{
		status = 0;
		peer = "";
		msgId = "";
		text = "";
		attachments = "";
		status = 0;
		file = "";
		progress = 0;
		
		textBytes = new byte[1];
		textBytes[0] = 0;
	}	
	
	/**
	 * text must not be null because its bytes are taken at once; progress and msgType stay 0 and
	 * file stays null.
	 */
	public MessageInfo(String msgId, String peer, String text, String attachments) 
	{
		this.peer = peer;
		this.text = text;
		this.attachments = attachments;
		this.msgId = msgId;
		this.isReceived = false;
		status = 0;

		// The bytes use the platform default charset and get one trailing 0, e.g. "hi" becomes 3
		// bytes.
		byte[] textB = text.getBytes();
		textBytes = new byte[textB.length + 1];
		System.arraycopy(textB, 0, textBytes, 0, textB.length);
		textBytes[textB.length] = 0;
	}
	
	public int getMsgType()
	{
		return msgType;
	}
	public void setMsgType(int msgType)
	{
		this.msgType = msgType;
	}
	public String getPeer()
	{
		return peer;
	}
	public void setPeer(String peer)
	{
		this.peer = peer;
	}
    public String getText() 
    {
    	// Decodes textBytes without the terminator (the engine's copies come without one). It
    	// also overwrites text.
    	text = "";
		try {
			int n = textBytes.length;
			// At most one trailing 0 is dropped; a 2-byte array without a 0 at the end is decoded
			// in full.
			if (n > 0 && 0 == textBytes[n - 1]) n--;
			text =  new String(textBytes, 0, n, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return text;
    }
    public void setText(String text) 
    {
    	this.text = text;
		byte[] textB = text.getBytes();
		textBytes = new byte[textB.length + 1];
		System.arraycopy(textB, 0, textBytes, 0, textB.length);
		textBytes[textB.length] = 0;
    }
	public String getAttachments() {
		return attachments;
	}

	public void setAttachments(String attachments) {
		this.attachments = attachments;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	
	public boolean getIsReceived()
	{
		return this.isReceived;
	}

	public void setIsReceived(boolean isReceived)
	{
		this.isReceived = isReceived;
	}
	
	public int getStatus()
	{
		return this.status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}
	
	public int getProgress()
	{
		return this.progress;
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
	}
	
	public String getFile()
	{
		return this.file;
	}

	public void setFile(String file)
	{
		this.file = file;
	}
	
	private native static void initFIDs();
	static 
	{
		initFIDs();
	}
}
