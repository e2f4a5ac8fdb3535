package com.melletra.keywelib;

/**
 * Callback told when the engine's background task starts and when it ends.
 */
public interface BgTaskNotifier 
{
	/**
	 * isActive is nonzero when the task starts and 0 when it ends.
	 */
	void bgTaskNotifier(int isActive);
}
