package com.melletra.keywelib;

public interface SetState 
{
	void setState(Object object, UIViewState state, Object callInfo);
}
