/*
 * Carries an encryption level and a callee address; class initialization calls native initFIDs,
 * which must be linkable by then.
 */
package com.melletra.keywelib;

public class CallInfo 
{
    private int encryptionLevel;
    private String calleeAddress;
    
	public CallInfo()
	{
	}
	
	public void setEncryptionLevel (int encryptionLevel)
	{
		this.encryptionLevel = encryptionLevel;
	}
	public int getEncryptionLevel() 
	{
		return encryptionLevel;
	}
	
	public void setCalleeAddress (String calleeAddress)
	{
		this.calleeAddress = calleeAddress;
	}
	public String getCalleeAddress() 
	{
		return calleeAddress;
	}
	
	private native static void initFIDs();
	
	static 
	{
		initFIDs();
	}
	
}
