/*
 * Declares native calls for a state machine; createStateMachine takes its handle as a long array,
 * and the other calls take a single long handle value.
 */
package com.melletra.keywelib;

public class StateMachineProxy 
{
	public native void createStateMachine(long mohandle[], String instanceId, StateMachineUICallbacks callbacks, Object context);
	public native void destroyStateMachine(long mohandle);
	public native void onUIEvent(long mohandle, int eventId, Object data);
	public native void setSecurityLevel(long mohandle, int value);
	public native void setOcspMode(long mohandle, boolean enabled);
	public native void setMmsWifiMode(long mohandle, boolean enabled);
	public native void setTwoPhaseSecureCall(long mohandle, boolean enabled);
}
