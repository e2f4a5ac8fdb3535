/*
 * The constants carry no values of their own; their ordinals follow declaration order, so
 * reordering them changes those ordinals.
 */
package com.melletra.keywelib;

/**
 * States the engine reports through SetState. The first four are side requests that leave the
 * view state as it is.
 */
public enum UIViewState 
{
	e_View_FriendsList,
	e_View_OptInPubDir,
	e_View_ClearAppData,
	e_View_RegPubKey,
	e_View_Registering,
	e_View_NoAccount,
	e_View_NoConnectivity,
	e_View_Ready,
	e_View_ConnectionCheck,
	e_View_Calling,
	e_View_CallSetup,
	e_View_InCall,
	e_View_IncomingCall
}
