package com.melletra.keywelib;

public interface ControlMedia 
{
	/**
	 * Starts the media session mediaId with the given codec, or stops the media when mediaId is 0.
	 */
	void controlMedia(Object context, long mediaId, int codec);
}
