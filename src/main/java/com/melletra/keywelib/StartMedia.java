/*
 * Callback that takes action flags as a single long value.
 */
package com.melletra.keywelib;

public interface StartMedia 
{
	void startMedia(long actionFlags);
}
