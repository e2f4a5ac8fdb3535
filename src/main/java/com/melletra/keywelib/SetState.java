/*
 * Callback that receives a context, a UIViewState and an untyped extra object.
 */
package com.melletra.keywelib;

public interface SetState 
{
	void setState(Object context, UIViewState state, Object extra);
}
