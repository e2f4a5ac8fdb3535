/*
 * Callback that reports a revoked certificate, given a context and the certificate bytes.
 */
package com.melletra.keywelib;

public interface OCSPRevokedCertificate 
{
	void ocspRevokedCertificate(Object context, byte[] cert);
}
