/*
 * Carries details of a call in progress: caller, codec, profile and cipher names, an initiated
 * flag, a peer certificate, a phase and a relay value, each with a setter and a getter. Class
 * initialization calls native initFIDs, which must be linkable by then.
 */
package com.melletra.keywelib;

public class InCallInfo {

	public InCallInfo() {}
	
	public void setCallerName (String callerName)
	{
	    this.callerName = callerName;
	}
    public String getCallerName() 
    {
             return callerName;
    }
    public void setCodecName (String codecName)
    {
            this.codecName = codecName;
    }
    public String getCodecName() 
    {
        return codecName;
    }    
    public void setProfileName (String profileName)
    {
        this.profileName = profileName;
    }
    public String getProfileName() 
    {
        return profileName;
    }
    public void setCipherName (String cipherName)
    {
        this.cipherName = cipherName;
    }
    public String getCipherName() 
    {
        return cipherName;
    }
    public void setInitiated (int initiated)
    {
        this.initiated = initiated;
    }
    /**
     * Stored as an int but read as a boolean: any nonzero value, e.g. 2, gives true, and 0 gives
     * false.
     */
    public boolean getInitiated()
    {
        return (initiated != 0); 
    }
    /**
     * The array is stored and returned by reference, not copied.
     */
    public void setPeerCertificate (byte[] peerCertificate)
    {
            this.peerCertificate = peerCertificate;
    }
    public byte[] getPeerCertificate() 
    {
        return peerCertificate;
    }      
    public void setPhase (int phase)
    {
        this.phase = phase;
    }
    public int getPhase() 
    {
        return phase;
    }   
    public void setRelay (int relay)
    {
        this.relay = relay;
    }
    public int getRelay() 
    {
        return relay;
    }        
	private native static void initFIDs();
	    
    private String callerName;
    private String codecName;
    private String profileName;
    private String cipherName;
    private int initiated;
    private byte[] peerCertificate;
    private int phase;
    private int relay;
	
	static 
	{
		initFIDs();
	}
}
