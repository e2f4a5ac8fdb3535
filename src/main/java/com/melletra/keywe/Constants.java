/*
 * Holds package-level constants shared across the app: intent action and component names built
 * from the package name, dotted identifiers used as keys for imported account settings, and
 * integer codes for message status, audio format and setting indexes.
 */
package com.melletra.keywe;

/**
 * Intent action and component names are prefixed with the package name. For example, IA_CALL is
 * "com.melletra.keywe.ACTION_CALL".
 */
public class Constants {
    /**
     * Every IA_ and PROVIDER_ name below is built from this value, so changing it renames all of
     * them.
     */
    final static String package_name = "com.melletra.keywe";
    final static String IA_CALL = package_name + ".ACTION_CALL";
    final static String IA_INCOMING_CALL = package_name + ".ACTION_INCOMING_CALL";
    final static String IA_MISSED_CALL = package_name + ".ACTION_MISSED_CALL";
    final static String IA_MISSED_IM = package_name + ".ACTION_MISSED_IM";
    final static String IA_REFRESH = package_name + ".ACTION_REFRESH";

    /**
     * Component names append a class name. The ".sendto", ".pick" and ".import" suffixes give
     * distinct names for variants of the same view.
     */
    final static String IA_MAIN_VIEW = package_name + ".MainViewController";
    final static String IA_HISTORY_VIEW = package_name + ".HistoryView";
    final static String IA_CALL_RECORD_VIEW = package_name + ".CallRecordView";
    final static String IA_MESSAGE_VIEW = package_name + ".MessageView";
    final static String IA_MESSAGE_DETAIL_VIEW = package_name + ".MessageDetailView";
    final static String IA_MESSAGE_COMPOSE_VIEW = package_name + ".MessageComposeView";
    final static String IA_MESSAGE_COMPOSE_VIEW_SENDTO = package_name + ".MessageComposeView.sendto";
    final static String IA_CONTACT_VIEW = package_name + ".ContactView";
    final static String IA_CONTACT_VIEW_PICK = package_name + ".ContactView.pick";
    final static String IA_CONTACT_EDITOR = package_name + ".ContactEditor";
    final static String IA_ACCOUNT_VIEW = package_name + ".AccountView";
    final static String IA_ACCOUNT_VIEW_IMPORT = package_name + ".AccountView.import";
    final static String IA_ACCOUNTS_VIEW = package_name + ".AccountsView";

    final static String PROVIDER_AUTHORITY_ATTACHMENT = package_name + ".AttachmentProvider";

    /**
     * Base identifier; each entry below appends one more component, .1 to .10. For example,
     * oid_sip_realm is "1.3.6.1.4.1.14421.2.1". CertificateImporter matches the realm, password,
     * ICE, STUN and TURN entries as Bundle keys.
     */
    final static String oid_melletra_voip = "1.3.6.1.4.1.14421.2";
    final static String oid_sip_realm = oid_melletra_voip + ".1";
    final static String oid_sip_password = oid_melletra_voip + ".2";
    /**
     * The proxy and user certificate entries have no branch in
     * CertificateImporter.setAccountInfoExtra, so keys equal to them are ignored there.
     */
    final static String oid_proxy_certificate = oid_melletra_voip + ".3";
    final static String oid_ice_enabled = oid_melletra_voip + ".4";
    final static String oid_stun_server = oid_melletra_voip + ".5";
    final static String oid_turn_server = oid_melletra_voip + ".6";
    final static String oid_turn_user = oid_melletra_voip + ".7";
    final static String oid_turn_realm = oid_melletra_voip + ".8";
    final static String oid_turn_password = oid_melletra_voip + ".9";
    final static String oid_user_certificate = oid_melletra_voip + ".10";

    // Message status
    final static int MESSAGE_STATUS_UNKNOWN = 0;
    final static int MESSAGE_STATUS_RECEIVED = 1;
    final static int MESSAGE_STATUS_FAILED_TO_SEND = 2;
    final static int MESSAGE_STATUS_DELIVERED = 3;
    final static int MESSAGE_STATUS_ACCEPTED = 4;
    final static int MESSAGE_STATUS_NOT_FOUND = 5;
    final static int MESSAGE_STATUS_NO_RESPONSE = 6;
    final static int MESSAGE_STATUS_SERVER_ERROR = 7;
    final static int MESSAGE_STATUS_PENDING = 1000;
    final static int MESSAGE_STATUS_SEND_RECV_ERROR = 1001;

    // Audio format
    final static int mAudioFormatLinearPCM = 0;
    final static int mAudioFormatULaw = 1;
    final static int mAudioFormatALaw = 2;
    final static int mAudioFormatG729 = 3;
    final static int mAudioFormatiLBC_20 = 4;
    final static int mAudioFormatiLBC_30 = 5;

    // application settings
    final static int mSettingMmsWifiOnly = 0;
    final static int mSettingTwoPhaseCall = 1;
    final static int mSettingOcspValidationRequired = 2;
    final static int mSettingOptInPubDir = 3;
}
