/*
 * Pairs a setting id with an int value; class initialization calls native initFIDs, which must be
 * linkable by then.
 */
package com.melletra.keywelib;

public class SettingInfo 
{
	public SettingInfo() 
	{
	}
	
	public void setId(int id) 
	{
		this.sid = id;
	}
	public int getId() 
	{
		return sid;
	}
	public void setIntValue(int intValue) 
	{
		this.intValue = intValue;
	}
	public int getIntValue() 
	{
		return intValue;
	}
	
	private int sid;
	private int intValue;
	
	private native static void initFIDs();
	static 
	{
		initFIDs();
	}
}
