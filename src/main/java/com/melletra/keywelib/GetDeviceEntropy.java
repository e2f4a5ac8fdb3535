/*
 * Callback that returns entropy bytes, with both of its flags passed as ints.
 */
package com.melletra.keywelib;

public interface GetDeviceEntropy 
{
	byte[] getDeviceEntropy(int isNew, int isProtected);
}
