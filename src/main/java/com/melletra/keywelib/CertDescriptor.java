/*
 * Holds a certificate and a key blob, each with its own length field that is set separately from
 * the array. Nothing here checks that a length matches its array, and the arrays are stored and
 * returned by reference.
 */
package com.melletra.keywelib;

public class CertDescriptor 
{
	public CertDescriptor()
	{
		//default constructor
	}
	
	public void setPCertificate(byte[] certificate)
	{
		this.pCertificate = certificate;
	}
	
	public byte[] getPCertificate()
	{
		return pCertificate;
	}
	
	public void setCertLength(int length)
	{
		this.certLength = length;
	}
	
	public int getCertLength()
	{
		return certLength;
	}
	
	public void setPKeyBlob(byte[] blob)
	{
		this.pKeyBlob = blob;
	}
	
	public byte[] getPKeyBlob()
	{
		return pKeyBlob;
	}
	
	public void setKeyBlobLength(int length)
	{
		this.keyBlobLength = length;
	}
	
	public int getKeyBlobLength()
	{
		return keyBlobLength;
	}
	
	private byte[] pCertificate;
	private int certLength;
	private byte[] pKeyBlob;
	private int keyBlobLength;
}
