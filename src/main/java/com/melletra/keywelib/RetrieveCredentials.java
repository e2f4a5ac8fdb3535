/*
 * Callback that is handed a Credentials object and returns nothing.
 */
package com.melletra.keywelib;

public interface RetrieveCredentials 
{
	void retrieveCredentials(Credentials creds);
}
