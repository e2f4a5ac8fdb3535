package com.melletra.keywelib;

/**
 * Callback that receives only an int task id.
 */
public interface BgTaskNotifier 
{
	/**
	 * The single argument is the id of the task concerned.
	 */
	void bgTaskNotifier(int mTaskId);
}
