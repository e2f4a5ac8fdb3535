package com.melletra.keywelib;

public interface ControlMedia 
{
	/**
	 * Applies the int action to the media identified by mediaId.
	 */
	void controlMedia(Object context, long mediaId, int action);
}
