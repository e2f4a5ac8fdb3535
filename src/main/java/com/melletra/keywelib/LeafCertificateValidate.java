/*
 * Callback that decides whether one certificate, given as a byte array, is valid.
 */
package com.melletra.keywelib;

public interface LeafCertificateValidate 
{
	boolean leafCertificateValidate(byte[] cert);
}
