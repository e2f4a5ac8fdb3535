package com.melletra.keywelib;

/**
 * Fills the given IceInfo; context is the one handed to createStateMachine.
 */
public interface GetIceInfo
{
	void getIceInfo(Object context, IceInfo iceInfo);
}
