/*
 * Carries a caller address; class initialization calls native initFIDs, which must be linkable by
 * then.
 */
package com.melletra.keywelib;

public class CallerInfo 
{
    private String callerAddress;
    
	public CallerInfo()
	{
	}
	
	public void setCallerAddress (String callerAddress)
	{
		this.callerAddress = callerAddress;
	}
	public String getCallerAddress() 
	{
		return callerAddress;
	}
	
	private native static void initFIDs();
	
	static 
	{
		initFIDs();
	}
	
}
