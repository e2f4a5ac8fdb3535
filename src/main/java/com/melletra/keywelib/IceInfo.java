/*
 * Holds an int enabled flag and STUN and TURN server settings, written through setters and read
 * through getters; class initialization calls native initFIDs.
 */
package com.melletra.keywelib;

public class IceInfo 
{
	private int isEnabled;
	private String stunServer;
	private String turnServer;
	private String turnUsername;
	private String turnPassword;
	private String turnRealm;
	
	
	public IceInfo()
	{
		//default constructor
	}
	
    public void setEnabled(int isEnabled)
    {
        this.isEnabled = isEnabled;
    }
    public int getEnabled()
    {
        return isEnabled;
    }
    
    public void setStunServer(String stunServer)
    {
        this.stunServer = stunServer;
    }
    /**
     * Returns the value stored by setStunServer.
     */
    public String getRealm()
    {
        return stunServer;
    }
    
    public void setTurnServer(String turnServer)
    {
        this.turnServer = turnServer;
    }
    /**
     * Returns the value stored by setTurnServer.
     */
    public String getDomainname()
    {
        return turnServer;	
    }
    
    public void setTurnUsername(String username)
    {
        this.turnUsername = username;
    }
    /**
     * Returns the value stored by setTurnUsername.
     */
    public String getUsername() 
    {
        return turnUsername;
    }
    
    public void setTurnPassword(String password)
    {
        this.turnPassword = password;    	
    }
    public String getTurnPassword()
    {
        return turnPassword;
    }
    
    public void setTurnRealm(String realm)
    {
        this.turnRealm = realm;
    }
    public String getTurnRealm()
    {
        return turnRealm;	
    }
	
	private native static void initFIDs();
	
	static 
	{
		initFIDs();
	}
}
