package com.melletra.keywelib;

/**
 * Fills the given IceInfo, with a callback object passed alongside.
 */
public interface GetIceInfo
{
	void getIceInfo(Object callback, IceInfo iceInfo);
}
