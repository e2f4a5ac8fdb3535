/*
 * Holds a username, password, domain name and realm as plain fields with getters and setters.
 */
package com.melletra.keywelib;

public class AccountInfo {

	public AccountInfo() {}
	
	public void setUsername(String username) 
	{
		this.username = username;
	}
	public String getUsername() 
	{
		return username;
	}
	
	public void setPassword(String password) 
	{
		this.password = password;
	}
	public String getPassword() 
	{
		return password;
	}
	
	public void setDomainname(String domainname) 
	{
		this.domainname = domainname;
	}
	public String getDomainname() 
	{
		return domainname;
	}
	
	public void setRealm(String realm) 
	{
		this.realm = realm;
	}
	public String getRealm() 
	{
		return realm;
	}
	
	private String username;
	private String password;
	private String domainname;
	private String realm;

	private native static void initFIDs();
	
	/**
	 * Runs once, when the class is initialized; the native initFIDs must be linkable by then, or
	 * class initialization fails.
	 */
	static 
	{
		initFIDs();
	}
}
