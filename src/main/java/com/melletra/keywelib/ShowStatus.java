package com.melletra.keywelib;

/**
 * The int display argument is passed alongside the message.
 */
public interface ShowStatus 
{
	void showStatus(Object context, String message, int display);
}
