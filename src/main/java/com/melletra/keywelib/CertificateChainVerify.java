/*
 * Callback that decides whether a list of certificate descriptors verifies against given
 * credentials.
 */
package com.melletra.keywelib;

public interface CertificateChainVerify
{
	boolean certificateChainVerify(boolean isFirst, CertDescriptor[] certList, Credentials chainCredentials, Credentials trustCredentials);
}
