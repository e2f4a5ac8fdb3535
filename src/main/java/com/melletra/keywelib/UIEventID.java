/*
 * Gives each UI event a fixed number from 1 to 12. val is set once by the constructor and does not
 * depend on ordinal, so reordering the constants leaves the numbers unchanged.
 */
package com.melletra.keywelib;

/**
 * Events from the UI to the engine. val is what onUIEvent passes as eventId; the engine looks the
 * values up here by name, so this is the one place they are kept.
 */
public enum UIEventID 
{
	e_UI_AccountChanged(1),
	e_UI_ButtonClicked(2),
	e_UI_CallAccepted(3),
	e_UI_Connectivity(4),
	e_UI_ProgramCall(5),
	e_UI_TopSecretButtonClicked(6),
	e_UI_SendMessage(7),
	e_UI_DeleteAttachments(8),
	e_UI_ProcessAttachments(9),
	e_UI_GetFriendsList(10),
	e_UI_SettingsChanged(11),
	e_UI_RegisterPubKey(12);

	public final int val;

	UIEventID(int val) 
	{
		this.val = val;
	}
}
