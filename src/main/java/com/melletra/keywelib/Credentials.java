/*
 * Holds a certificate chain and a private key as ByteBuffers and returns them through array(),
 * which gives each buffer's whole backing array and fails for read-only buffers or buffers with no
 * backing array.
 */
package com.melletra.keywelib;

import java.nio.ByteBuffer;

public class Credentials 
{
	private ByteBuffer[] certChain = null;
	private ByteBuffer privateKey = null;
	
	public void setCertChain(ByteBuffer[] chain)
	{
		this.certChain = chain;
	}

	public void setPrivateKey(ByteBuffer key)
	{
		this.privateKey = key;
	}
	
	public byte[][] getCertChain()
	{
		byte[][] retCerts;
		// An unset chain yields null rather than an empty array.
		if(certChain == null)
		{
			retCerts = null;
		}
		else
		{
			retCerts = new byte[certChain.length][];
			for(int i = 0; i < certChain.length; i++)	
			{
				retCerts[i] = certChain[i].array();
			}
		}
		
		return retCerts;
	}
	
	public byte[] getPrivateKey()
	{
		return ((null == privateKey) ? null : privateKey.array());
	}
}
