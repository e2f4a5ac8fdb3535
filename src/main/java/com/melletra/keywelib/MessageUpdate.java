/*
 * Callback that takes a message and its update, both untyped, and returns a boolean.
 */
package com.melletra.keywelib;

public interface MessageUpdate
{
	boolean messageUpdate(Object message, Object messageUpdate);
}
