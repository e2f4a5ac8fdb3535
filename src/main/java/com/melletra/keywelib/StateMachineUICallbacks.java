/*
 * Each public field takes an implementation of the interface type it is declared with. None has a
 * default, so any field left unset stays null when the object is handed over.
 */
package com.melletra.keywelib;

/**
 * The callbacks handed to createStateMachine. The engine calls each through its field.
 */
public class StateMachineUICallbacks 
{
	public SetState setStateImpl;
	public ShowStatus showStatusImpl;
	public ControlMedia controlMediaImpl;
	public CertificateChainVerify certificateChainVerifyImpl;
	public RetrieveCredentials retrieveCredentialsImpl;
	public MessageUpdate messageUpdateImpl;
	public LeafCertificateValidate leafCertificateValidateImpl;
	public GetIceInfo getIceInfoImpl;
	public GetDeviceEntropy getDeviceEntropyImpl;
	public GetUserAgent getUserAgentImpl;
	public FormatLocalizedMessage formatLocalizedMessageImpl;
	public GetFilePath getFilePathImpl;
	public BgTaskNotifier bgTaskNotifierImpl;
	public OCSPRevokedCertificate ocspRevokedCertificateImpl;
	public GetCMSKey getCMSKeyImpl;
}
