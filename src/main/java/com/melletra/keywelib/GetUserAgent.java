/*
 * Callback that returns a user-agent string as bytes for the given kind.
 */
package com.melletra.keywelib;

public interface GetUserAgent 
{
	byte[] getUserAgent(int kind);
}
