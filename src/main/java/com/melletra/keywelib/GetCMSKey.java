/*
 * Callback that takes no arguments and returns a key as a byte array.
 */
package com.melletra.keywelib;

public interface GetCMSKey 
{
	byte[] getCMSKey();
}
