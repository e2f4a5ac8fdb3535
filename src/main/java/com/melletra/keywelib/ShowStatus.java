package com.melletra.keywelib;

/**
 * A nonzero isId means message is the name of a string resource.
 */
public interface ShowStatus 
{
	void showStatus(Object context, String message, int isId);
}
