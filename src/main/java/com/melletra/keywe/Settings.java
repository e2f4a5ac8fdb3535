/*
 * Runs the settings screen and provides static read and write helpers for the app's default
 * SharedPreferences. onCreate inflates the preference XML and attaches change listeners that
 * reject no-op changes, ask for confirmation, or forward on/off values to the service through
 * ServiceMessenger. onResume registers this activity for shared-preference changes and refreshes
 * the summaries, and onPause unregisters it, so the summaries only track changes while the screen
 * is visible. Intents carrying a data URI go through onNewIntent: certificate files go to the
 * proxy-store importer, remote URIs are first fetched by DownloadTask, and anything else goes to
 * AccountView. The static helpers let other components share the stored values, including
 * generated identifiers and a persistent message counter.
 */
package com.melletra.keywe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.Toast;

import com.melletra.keywe.KeyStoreManager.KeyStoreType;
import com.melletra.keywelib.IceInfo;
import com.melletra.keywelib.SettingInfo;
import com.melletra.keywelib.UIEventID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.UUID;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/*
 * This class handles user interactions with Settings View
 * It inflates and shows Preference panels, and updates 
 * preference storage.
 */

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	// definition of all the stored preference keys
	public static final String PREF_CA_CERT = "trustedCAPref";
	/**
	 * These keys name preference views, not stored values: the DISPLAY group gets one entry per
	 * certificate and the SETTING screen's summary lists the subject names, so both must match the
	 * keys in the preference XML.
	 */
	public static final String PREF_DISPLAY_CA = "displayCAs";
	public static final String PREF_CA_CERT_SETTING = "trustedCASettings";

	public static final String PREF_PROXY_CERT = "proxyCertPref";
	public static final String PREF_DISPLAY_PROXY = "displayProxyCerts";
	public static final String PREF_PROXY_CERT_SETTING = "trustedProxySettings";

	public static final String PREF_ENROLL_SMS_NUMBER = "smsNumber";
	public static final String PREF_ENROLL_EMAIL = "enrollEmail";

	/**
	 * Codec checkbox keys; setCodecSummary and getEnabledCodecs both walk them in this order, so
	 * the summary and the returned codec list share the same ordering.
	 */
	public static final String PREF_ILBC = "ilbc";
	public static final String PREF_G729 = "g729";
	public static final String PREF_G711U = "g711u";
	public static final String PREF_G711A = "g711a";
	public static final String PREF_LPCM = "lpcm";

	/**
	 * getIceInfo and setIceOnOffSwitchListener read these stored values through literal strings
	 * equal to these constants, so changing a constant's value alone would split reader and
	 * writer.
	 */
	public static final String PREF_ICE_ENABLED = "iceEnabled";
	public static final String PREF_STUN_SERVER = "stunServer";
	public static final String PREF_TURN_SERVER = "turnServer";
	public static final String PREF_TURN_USER = "turnUsername";
	public static final String PREF_TURN_PASSWORD = "turnPassword";
	public static final String PREF_TURN_REALM = "turnRealm";

	public static final String PREF_CALL_MESSAGE_REPLY = "callMessageReply";
	public static final String PREF_DEFAULT_COUNTRY_CODE = "defaultCountryCode";
	public static final String PREF_NUM_MISSED_CALL = "numMissedCalls";

	/**
	 * Boolean keys; the first four that are wired in onCreate are mirrored to the service on every
	 * real change through setOnOffPrefListener.
	 */
	public static final String PREF_CALL_PHASE = "twoPhaseSecureCall";
	public static final String PREF_FULL_THROTTLE = "fullThrottle";
	public static final String PREF_OCSP_VALIDATION = "ocspValidation";
	public static final String PREF_OPTIN_PUBDIR = "optInPubDir";
	public static final String PREF_WIFI_ONLY = "wifiOnly";
	public static final String PREF_SMS_TEST_SERVER = "smsTestServer";
	public static final String PREF_SMS_URI = "smsUri";
	/**
	 * Stored as an int that defaults to 0 when absent; see getWelcomeState.
	 */
	public static final String PREF_WELCOME_STATE = "welcomeState";
	public static final String PREF_WAKE_LOCK = "wakeLock";
	public static final String PREF_GHOST_MODE = "ghostMode";

	/**
	 * Kept so that onNewIntent can return to the top-level screen, and so that summary updates can
	 * find preferences through the root even while a nested screen is shown.
	 */
	private PreferenceScreen root;
	/**
	 * Shared messenger used to push setting changes to the service and to unbind from and stop the
	 * service on exit.
	 */
	private ServiceMessenger mServiceMessenger;
	/**
	 * This activity, kept for the anonymous listeners and the DownloadTask, which need an activity
	 * context for dialogs and toasts.
	 */
	private Context mContext;
	private AccountData mAccountData;

	static {
		// Inserting at position 1 makes Bouncy Castle the most preferred JCA provider once this
		// class loads, ahead of the platform providers for every later security lookup in the
		// process.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Must run before any findPreference call below; without it every lookup returns null.
		addPreferencesFromResource(R.xml.preferences);
		root = getPreferenceScreen();
		// Singleton; setAcctSummary asks it for the active account summary on every resume.
		mAccountData = AccountData.getInstance(this);
		mServiceMessenger = ServiceMessenger.getInstance(this);

		// message preference listener
		setMessageReplyPrefListener();

		// codec preference listeners
		setCodecPrefListener(Settings.PREF_ILBC);
		setCodecPrefListener(Settings.PREF_G729);
		setCodecPrefListener(Settings.PREF_G711U);
		setCodecPrefListener(Settings.PREF_G711A);
		setCodecPrefListener(Settings.PREF_LPCM);

		// on/off preference listeners that notify the service
		setOnOffPrefListener(Settings.PREF_CALL_PHASE, Constants.mSettingTwoPhaseCall);
		setOnOffPrefListener(Settings.PREF_WIFI_ONLY, Constants.mSettingMmsWifiOnly);
		setOnOffPrefListener(Settings.PREF_OCSP_VALIDATION, Constants.mSettingOcspValidationRequired);
		setOnOffPrefListener(Settings.PREF_OPTIN_PUBDIR, Constants.mSettingOptInPubDir);

		// ICE preference listeners
		setIceOnOffSwitchListener(Settings.PREF_ICE_ENABLED);
		setIcePrefListener(Settings.PREF_STUN_SERVER);
		setIcePrefListener(Settings.PREF_TURN_SERVER);
		setIcePrefListener(Settings.PREF_TURN_USER);
		setIcePrefListener(Settings.PREF_TURN_PASSWORD);
		setIcePrefListener(Settings.PREF_TURN_REALM);

		// display warning when enabling Full Throttle
		findPreference(Settings.PREF_FULL_THROTTLE)
				.setOnPreferenceChangeListener(
						new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(
									Preference pref, Object newValue) {
								CheckBoxPreference cbPref = (CheckBoxPreference) pref;
								boolean oldValue = cbPref.isChecked();
								boolean newBoolValue = ((Boolean) newValue)
										.booleanValue();

								// Rejecting an unchanged value avoids needless work; the checkbox
								// stays as it is.
								if (oldValue == newBoolValue)
									return false;
								// Turning the option on is deferred: the listener returns false so
								// the box stays unchecked, and only the dialog's positive button
								// checks it. Turning it off falls through and is accepted at once,
								// without a dialog.
								if (newBoolValue) {
									DialogInterface.OnClickListener diListener = new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// setChecked stores the new value itself and does not
											// call this change listener again, so the dialog
											// cannot reopen in a loop.
											CheckBoxPreference pref = (CheckBoxPreference) findPreference(Settings.PREF_FULL_THROTTLE);
											if (which == DialogInterface.BUTTON_NEGATIVE) {
												// "Disable" button was clicked,
												// return without changing.
												return;
											} else if (which == DialogInterface.BUTTON_POSITIVE) {
												// "Enable" button was clicked,
												// continue with changing the
												// pref.
												pref.setChecked(true);
											}
										}
									};
									AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(
											mContext);
									aDialogBuilder
											.setMessage(getString(R.string.fullThrottleWarning));
									// "Enable" button pushed means change
									// pref,
									// this is done inside diListener.
									aDialogBuilder
											.setPositiveButton(
													R.string.buttonEnable,
													diListener);
									// "Disable" button pushed, do not change pref.
									// this is done inside diListener.
									aDialogBuilder
											.setNegativeButton(
													R.string.buttonDisable,
													diListener);
									aDialogBuilder.create().show();
									// the pref is only changed from the dialog
									return false;
								}
								return true;
							}
						});

		// hook up import certificate with accounts intent (if un-consumed)
		Intent intent = getIntent();
		// A launch intent carrying data, such as a file opened with this app, takes the same
		// import path as an intent delivered later to a running instance.
		Uri data = intent.getData();
		if (data != null) {
			onNewIntent(getIntent());
		}

		// Opens the privacy-policy URL from the string resources in whatever app handles
		// ACTION_VIEW for it.
		findPreference("privacy_link")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference pref) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse(getResources().getString(
												R.string.privacy_policy_link)));
								startActivity(intent);
								return true;
							}
						});

		// Shutdown the app, sequence to unbind and stop service should be close
		// to each other.
		findPreference("exitApp")
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference pref) {
								// Both calls run before finish so that the service is released
								// while this activity still exists.
								mServiceMessenger.unbindService();
								mServiceMessenger.stopService();
								finish();
								return true;
							}
						});

		// If it's not a debug build remove debug settings.
		final PreferenceCategory advancedPref = (PreferenceCategory) findPreference("advanced");
		// In debug builds the list's summary shows the chosen server URI and follows each change.
		// In release builds the entry is removed, and getSmsServerUri ignores the stored value and
		// returns the string resource instead.
		final ListPreference serverList = (ListPreference) findPreference(PREF_SMS_TEST_SERVER);
		if (Utils.isDebugBuild(this)) {
			serverList.setSummary(serverList.getValue());
			serverList
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {
							serverList.setSummary((CharSequence) newValue);
							return true;
						}
					});
		} else {
			advancedPref.removePreference(serverList);
		}

		// prevent users from turning on OCSP validation
		setBooleanPrefValue(mContext, Settings.PREF_OCSP_VALIDATION, false);
		// Writing false before removing the view means getOcspMode reports false even if true was
		// stored earlier, and with the view gone nothing in this screen can set it back.
		advancedPref.removePreference(findPreference(PREF_OCSP_VALIDATION));

	}

	/**
	 * Present a UI panel to list/display certificates and their properties as
	 * appropriate
	 * 
	 * @param isProxy true for the proxy trust store, false for the CA store
	 */
	private void addTrustCertDisplayDialog(boolean isProxy) {
		// Picks the trust store and its two preference keys from isProxy, then rebuilds that
		// store's entries and summary from scratch.
		KeyStoreManager trustStore;
		String displayPref;
		String stringPref;

		if (isProxy) {
			trustStore = KeyStoreManager.getInstance(this,
					KeyStoreType.CERTSTORE_TYPE_PROXY);
			displayPref = Settings.PREF_DISPLAY_PROXY;
			stringPref = Settings.PREF_PROXY_CERT_SETTING;
		} else {
			trustStore = KeyStoreManager.getInstance(this,
					KeyStoreType.CERTSTORE_TYPE_CA);
			displayPref = Settings.PREF_DISPLAY_CA;
			stringPref = Settings.PREF_CA_CERT_SETTING;
		}

		if (trustStore != null) {
			StringBuilder sb = new StringBuilder();

			PreferenceGroup trustedCAGroup = (PreferenceGroup) findPreference(displayPref);
			PreferenceScreen trustCA = (PreferenceScreen) findPreference(stringPref);
			// Clearing first lets repeated onResume calls rebuild the list without adding
			// duplicate entries; an empty store leaves an empty group and an empty summary.
			trustedCAGroup.removeAll();
			trustCA.setSummary("");
			ArrayList<CertInfo> infoList = getCertInfos(trustStore);
			if (infoList != null) {
				for (CertInfo certInfo : infoList) {
					addCertDisplayDialog(isProxy, certInfo.alias,
							certInfo.subjectCN, certInfo.isValid,
							trustedCAGroup);
					// Add certificate subjects (like android store does).
					if (sb.length() > 0)
						sb.append(", ");
					// Subject names are joined with ", ", so certificates named A and B give the
					// summary "A, B".
					sb.append(certInfo.subjectCN);
				}
				trustCA.setSummary(sb.toString());
				return;
			}
		}
	}

	/**
	 * Builds one certificate row keyed by its store alias, so a row is identified by the alias
	 * even when two certificates show the same subject name.
	 */
	private void addCertDisplayDialog(boolean isProxy, String alias,
			String subjectCN, boolean isValid, PreferenceGroup prefGroup) {
		DisplayCertificate custom = new DisplayCertificate(this);
		custom.setDialogLayoutResource(R.layout.certificate_view);
		// All rows from one store get the same order value, the store type's enum ordinal.
		custom.setOrder(isProxy ? KeyStoreType.CERTSTORE_TYPE_PROXY.ordinal()
				: KeyStoreType.CERTSTORE_TYPE_CA.ordinal());
		custom.setTitle(subjectCN);
		custom.setKey(alias);
		// Certificates that fail the validity-date check are shown with the whole title in red.
		if (isValid) {
			custom.setTitle(subjectCN);
		} else {
			// display the red text instead
			Spannable span = new SpannableString(subjectCN); 
			span.setSpan(new ForegroundColorSpan(Color.RED), 0, subjectCN.length(), 0); 
			custom.setTitle(span);
		}
		prefGroup.addPreference(custom);
	}

	/**
	 * Holds the display data for one store entry: its alias, whether it is inside its validity
	 * dates, and the name to show.
	 */
	private class CertInfo {
		String alias;
		boolean isValid;
		String subjectCN;

		CertInfo(String alias, boolean isValid, String subjectCN) {
			this.alias = alias;
			this.isValid = isValid;
			this.subjectCN = subjectCN;
		}
	}

	/**
	 * Walks the store's aliases in enumeration order and builds one CertInfo for each, so the list
	 * has exactly one entry per alias.
	 */
	private ArrayList<CertInfo> getCertInfos(KeyStoreManager trustStore) {
		ArrayList<CertInfo> cnList = new ArrayList<CertInfo>();

		Enumeration<String> aliasList = trustStore.aliases();
		while (aliasList.hasMoreElements()) {
			String alias = aliasList.nextElement();
			X509Certificate cert = trustStore.getCertificate(alias);
			boolean isValid;
			try {
				// checkValidity compares against the current time; an expired or not-yet-valid
				// certificate is marked invalid rather than left out.
				cert.checkValidity();
				isValid = true;
			} catch (CertificateExpiredException ceex) {
				isValid = false;
			} catch (CertificateNotYetValidException cnye) {
				isValid = false;
			}
			String subjectCN = CertUtil.getCertSubjectCN(cert);
			// Falls back to the alias when the certificate has no subject CN, so the displayed
			// name is never null.
			if (subjectCN == null)
				subjectCN = alias;
			cnList.add(new CertInfo(alias, isValid, subjectCN));
		}
		return cnList;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause, so onSharedPreferenceChanged only fires
		// while the screen is in the foreground.
		getSharedPreferences(this).registerOnSharedPreferenceChangeListener(
				this);
		// Only the proxy store's rows are rebuilt on resume; the CA summary is refreshed only when
		// PREF_CA_CERT changes.
		addTrustCertDisplayDialog(true);
		setVersionSummary();
		setAcctSummary();
		setCodecSummary();
		setIceSummary();
	}

	/*
	 * Downloads the file named by params[0] from the URL in params[1] into
	 * the app's private files and hands the local copy to onNewIntent.
	 */
	class DownloadTask extends AsyncTask<String, String, String> {

		/**
		 * params[0] is the local file name and params[1] the source URL. The body is copied into
		 * app-private storage under that name, replacing any earlier file with the same name, and
		 * the method returns its absolute path, or null after an IOException.
		 */
		@Override
		protected String doInBackground(String... params) {
			try {
				FileOutputStream fos = mContext.openFileOutput(params[0],
						Context.MODE_PRIVATE);
				URL url = new URL(params[1]);
				InputStream input = url.openConnection().getInputStream();
				int bufferLen = 0;
				byte[] data = new byte[1024];
				// read returns -1 at end of stream, which ends the loop; the data is written in
				// chunks of up to 1024 bytes.
				while ((bufferLen = input.read(data)) > 0) {
					fos.write(data, 0, bufferLen);
				}
				fos.close();
				input.close();
				return mContext.getFilesDir().getPath() + "/" + params[0];
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs on the UI thread. A failed download shows a toast; a successful one is
		 * re-dispatched as a file URI, which onNewIntent then opens through its "file" branch.
		 */
		protected void onPostExecute(String result) {
			if (result == null) {
				Toast.makeText(mContext,
						getString(R.string.alertDownloadError), Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent();
			intent.setData(Uri.fromFile(new File(result)));
			onNewIntent(intent);
		}

	}

	/*
	 * Handles an intent carrying the URI of a certificate or account file.
	 * Certificates are imported into the proxy trust store, anything else is
	 * passed on to AccountView.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Intents without data are ignored, so an ordinary relaunch changes nothing.
		Uri data = intent.getData();

		if (data != null) {
			// Reset to the root screen so that the preference view hierarchy
			// is reassembled.
			setPreferenceScreen(root);
			try {
				String filename = null;
				InputStream is;

				// A content URI gets its display name from the resolver, or "unknown" if none is
				// found; since "unknown" has no certificate extension, such content is passed to
				// AccountView.
				if ("content".equals(data.getScheme())) {
					filename = Utils.getFilenameFromUri(getContentResolver(),
							data);
					if (filename == null)
						filename = "unknown";
					is = getContentResolver().openInputStream(data);
				} else {
					// Only files are read here: a network address is downloaded off the UI thread.
					if (!"file".equals(data.getScheme())) {
						// Any scheme other than content and file, such as http, is fetched in the
						// background, and the method returns right away; the file is processed
						// later when the download finishes.
						filename = data.getLastPathSegment();
						DownloadTask dt = new DownloadTask();
						dt.execute(filename, data.toString());
						return;
					} else {
						filename = data.getLastPathSegment();
						// File URIs are read through java.net.URL, which handles the file scheme
						// directly.
						URL url = new URL(data.toString());
						is = url.openConnection().getInputStream();
					}
				}

				// The name can only be null here for a file URI with no path segment.
				if (filename == null) {
					Utils.messageDialog(this, getString(R.string.alertAcctFileErrorTitle),
						getString(R.string.alertAcctFileError).replaceAll(
								"&gt;", ">"), true, true);
				} else {

					// The extension is the text after the last dot, so "proxy.cert.der" gives
					// "der", and a name without any dot is compared as a whole.
					String[] filenameArray = filename.split("\\.");
					String extension = filenameArray[filenameArray.length - 1];
	
					if ("der".equalsIgnoreCase(extension)
							|| "crt".equalsIgnoreCase(extension)
							|| "cer".equalsIgnoreCase(extension)) {
						// The importer is the preference stored under PREF_PROXY_CERT, looked up
						// through the root, which setPreferenceScreen(root) has just restored.
						CertificateImporter importer = (CertificateImporter) (root
								.findPreference(PREF_PROXY_CERT));
						//specify that this cert goes to the proxy ts. 
						importer.importDERFile(filename, is, true);
					} else if ("kpc".equalsIgnoreCase(extension)) {
						CertificateImporter importer = (CertificateImporter) (root
								.findPreference(PREF_PROXY_CERT));
						// specify that this cert goes to the proxy ts.
						importer.importDERFile(filename, is, true);
	
					} else {
						is.close(); // AccountView opens the file itself
						intent = new Intent(this, AccountView.class);
						intent.setData(data);
						// NEW_TASK with CLEAR_TASK starts AccountView in a fresh task and drops
						// this activity's task; finish then closes this screen as well.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// A file that cannot be read is reported.
				Utils.showErrorDialog(this, getString(R.string.alertAcctFileErrorTitle),
						getString(R.string.alertAcctFileError));
			} catch (NullPointerException e) {
				e.printStackTrace();
				// Message is not an intent for our app.
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		getSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(
				this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Routes each change to the summary it affects. Changes to the TURN password or realm
		// refresh nothing, because setIceSummary shows only the STUN server, the TURN user and the
		// TURN server.
		if (key.equals(PREF_CA_CERT))
			setTrustedCertsSummary(false);
		else if (key.equals(PREF_PROXY_CERT))
			setTrustedCertsSummary(true);
		else if (key.equals(PREF_ICE_ENABLED) || key.equals(PREF_STUN_SERVER)
				|| key.equals(PREF_TURN_SERVER) || key.equals(PREF_TURN_USER))
			setIceSummary();
		else if (key.equals(PREF_ILBC) || key.equals(PREF_G729)
				|| key.equals(PREF_G711U) || key.equals(PREF_G711A)
				|| key.equals(PREF_LPCM))
			setCodecSummary();
	}

	/*
	 * Accepts a codec checkbox change only when the value actually changes.
	 */
	public void setCodecPrefListener(final String codecName) {
		// preference listener for Codecs settings.
		Preference codecPref = findPreference(codecName);
		// Returning false for an unchanged value rejects the change; the listener allows a change
		// to any codec, so all codecs can be off.
		codecPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref,
							Object newValue) {
						CheckBoxPreference cbPref = (CheckBoxPreference) pref;
						boolean oldValue = cbPref.isChecked();
						boolean newBoolValue = ((Boolean) newValue)
								.booleanValue();

						if (oldValue == newBoolValue)
							return false;

						return true;
					}
				});
	}

	/**
	 * The STUN and TURN sections start enabled or disabled according to the stored flag, and then
	 * follow every accepted toggle of the switch.
	 */
	public void setIceOnOffSwitchListener(final String prefName) {
		final Preference stunSettings;
		final Preference turnSettings;
		boolean currOnOffValue;

		// The literal "iceEnabled" is the same value as PREF_ICE_ENABLED; when the key is absent,
		// both sections start disabled.
		currOnOffValue = getSharedPreferences(this).getBoolean("iceEnabled",
				false);
		stunSettings = findPreference("stunSection");
		turnSettings = findPreference("turnSection");
		stunSettings.setEnabled(currOnOffValue);
		turnSettings.setEnabled(currOnOffValue);

		Preference codecPref = findPreference(prefName);
		codecPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref,
							Object newValue) {
						CheckBoxPreference cbPref = (CheckBoxPreference) pref;
						boolean oldValue = cbPref.isChecked();
						boolean newBoolValue = ((Boolean) newValue)
								.booleanValue();

						if (oldValue == newBoolValue)
							return false;

						stunSettings.setEnabled(newBoolValue);
						turnSettings.setEnabled(newBoolValue);
						return true;
					}

				});

	}

	/**
	 * An empty or null value shows as the emptySummary string in angle brackets; a password shows
	 * as six asterisks whatever its length, so "secret123" displays as "******".
	 */
	private void setPrefSummary(EditTextPreference pref, String newValueStr,
			boolean isPwd) {
		if (newValueStr == null || newValueStr.length() == 0)
			pref.setSummary("<" + getString(R.string.emptySummary) + ">");
		else
			 if (!isPwd)
				pref.setSummary(newValueStr);
			else
				pref.setSummary("******");

		// Asks the activity to redraw its content so the new summary appears at once.
		onContentChanged();
	}

	/**
	 * Does nothing if the key is not in the inflated XML. Otherwise it sets the summary from the
	 * current text and keeps it in step with each edit.
	 */
	public void setIcePrefListener(final String prefName) {
		EditTextPreference pref = (EditTextPreference) findPreference(prefName);

		if (pref == null)
			return;

		String currValue = pref.getText();
		setPrefSummary(pref, currValue, prefName
				.equals(Settings.PREF_TURN_PASSWORD));

		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				EditTextPreference etPref = (EditTextPreference) pref;
				String prefKey = pref.getKey();
				String newValueStr = (String) newValue;

				// Password masking is decided from the preference's own key, so the initial
				// summary and later edits use the same rule.
				setPrefSummary(etPref, newValueStr, prefKey
						.equals(Settings.PREF_TURN_PASSWORD));

				return true;
			}
		});
	}

	/**
	 * On open, a stored message is shown with its line breaks turned into spaces; an empty stored
	 * value shows as a blank summary, while editing it to empty shows the placeholder.
	 */
	public void setMessageReplyPrefListener() {
		final Preference pref = findPreference(PREF_CALL_MESSAGE_REPLY);

		pref.setSummary(getStringPrefValue(this, PREF_CALL_MESSAGE_REPLY)
				.replace("\n", " ")); // Show the message as a single line.
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				String newValueStr = (String) newValue;

				if (newValueStr == null || newValueStr.length() == 0)
					pref.setSummary("<" + getString(R.string.emptySummary)
							+ ">");
				else
					pref.setSummary(newValueStr.replace("\n", " ")); // Show the message as a single line.
				return true;
			}
		});

	}

	/**
	 * The service is told only about real changes. For example, unchecking wifi-only sends
	 * mSettingMmsWifiOnly with value 0, and the change is then accepted and stored.
	 */
	public void setOnOffPrefListener(final String prefStr, final int settingId) {

		Preference pref = findPreference(prefStr);
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				boolean oldValue = ((CheckBoxPreference) pref).isChecked();
				boolean newBoolValue = ((Boolean) newValue).booleanValue();
				if (oldValue != newBoolValue) {
					SettingInfo si = new SettingInfo();
					si.setId(settingId);
					si.setIntValue((newBoolValue ? 1 : 0));
					mServiceMessenger.onUIEvent(
							UIEventID.e_UI_SettingsChanged, si);

					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Shows the installed package's versionName, or a fixed fallback text if the package manager
	 * cannot find this package.
	 */
	public void setVersionSummary() {
		PreferenceScreen pref = (PreferenceScreen) findPreference("appVersion");
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			pref.setSummary(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			pref.setSummary("Unknown version");
		}
	}

	/**
	 * Rebuilds only the comma-joined summary for one store and leaves the per-certificate rows as
	 * they are; it is called when a certificate key changes.
	 */
	public void setTrustedCertsSummary(boolean isProxy) {
		KeyStoreManager trustedCertStore = null;
		PreferenceScreen trustedCAPref;
		String trustedPrefName;

		if (isProxy) {
			trustedCertStore = KeyStoreManager.getInstance(this,
					KeyStoreType.CERTSTORE_TYPE_PROXY);
			trustedPrefName = PREF_PROXY_CERT_SETTING;
		} else {
			trustedCertStore = KeyStoreManager.getInstance(this,
					KeyStoreType.CERTSTORE_TYPE_CA);
			trustedPrefName = PREF_CA_CERT_SETTING;
		}

		if (trustedCertStore != null) {
			trustedCAPref = (PreferenceScreen) root
					.findPreference(trustedPrefName);

			ArrayList<CertInfo> infoList = getCertInfos(trustedCertStore);
			StringBuilder sb = new StringBuilder();
			for (CertInfo certInfo : infoList) {
				// Add certificate subjects (like android store does).
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(certInfo.subjectCN);
			}
			trustedCAPref.setSummary(sb.toString());

			onContentChanged();
		}
	}

	/**
	 * When the stored "kslocked" flag is true, a lock icon is added to the Accounts title; the
	 * summary always comes from AccountData.
	 */
	public void setAcctSummary() {

		PreferenceScreen pref = (PreferenceScreen) root
				.findPreference("acctSettings");

		boolean ks_locked = getBooleanPrefValue(mContext,
				"kslocked");
		if (ks_locked == true) {
			ImageSpan lockIconSpan = new ImageSpan(mContext,
					R.drawable.ic_lock_idle_lock);

			// Two spaces are appended and the icon span covers only the last one. For example,
			// "Accounts" becomes 10 characters, with the icon over index 9 and a space left before
			// it.
			SpannableString lockIconSS = new SpannableString(getString(R.string.prefTitleAccounts) + "  ");

			// the lock icon replaces the last character of the title
			lockIconSS.setSpan(lockIconSpan, lockIconSS.length() - 1,
					lockIconSS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			pref.setTitle(lockIconSS);

		}

		pref.setSummary(mAccountData.getActiveAccountSummary(this));
	}

	/**
	 * With ICE on, the summary reads "STUN: s; TURN: u@t" for STUN server s, TURN user u and TURN
	 * server t; unset values read as empty text, giving "STUN: ; TURN: @". With ICE off, it shows
	 * the off string.
	 */
	public void setIceSummary() {
		SharedPreferences settings = getSharedPreferences(this);
		String stunSummary = "STUN: "
				+ settings.getString(PREF_STUN_SERVER, "");
		String turnSummary = "TURN: "
				+ settings.getString(PREF_TURN_USER, "")
				+ "@"
				+ settings.getString(PREF_TURN_SERVER, "");
		PreferenceScreen pref = (PreferenceScreen) root
				.findPreference("iceSetting");
		if (settings.getBoolean("iceEnabled", false))
			pref.setSummary(stunSummary + "; " + turnSummary);
		else
			pref.setSummary(getString(R.string.off));

		onContentChanged();
	}

	/**
	 * Lists the titles of the checked codecs in fixed order. The ", " separator is added only once
	 * something has been added, so G.729 and LPCM checked give "<G.729 title>, <LPCM title>", and
	 * nothing checked gives the none string.
	 */
	public void setCodecSummary() {
		PreferenceScreen pref = (PreferenceScreen) findPreference("codecSettings");
		String codecs[] = { PREF_ILBC, PREF_G729, PREF_G711U, PREF_G711A,
				PREF_LPCM };
		String codecString = new String();
		String delimiter = "";
		CheckBoxPreference cbPref;

		for (int i = 0; i < codecs.length; i++) {
			cbPref = (CheckBoxPreference) findPreference(codecs[i]);
			if (codecString.length() == 0)
				delimiter = "";
			else
				delimiter = ", ";
			if (cbPref.isChecked())
				codecString += delimiter + cbPref.getTitle();
		}

		if (codecString.length() == 0)
			codecString = getString(R.string.none);

		pref.setSummary(codecString);

		onContentChanged();
	}

	/**
	 * Generated once and stored; later calls return the same value until resetAll clears it. The
	 * stored form wraps the UUID as "<urn:uuid:…>" inside literal double quotes.
	 */
	public static String getUUID(Context ctx) {
		SharedPreferences settings = getSharedPreferences(ctx);
		String uuidStr = settings.getString("uuid", "");
		if (uuidStr.equals("")) {
			UUID uuid = UUID.randomUUID();
			uuidStr = "\"<urn:uuid:" + uuid.toString() + ">\"";

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("uuid", uuidStr);
			editor.commit();
		}

		return uuidStr;
	}

	/**
	 * A separate plain UUID, stored under "msguuid", that serves as the prefix of message ids.
	 */
	private static String getMsgUUID(Context ctx) {
		SharedPreferences settings = getSharedPreferences(ctx);
		String uuidStr = settings.getString("msguuid", "");
		if (uuidStr.equals("")) {
			UUID uuid = UUID.randomUUID();
			uuidStr = uuid.toString();

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("msguuid", uuidStr);
			editor.commit();
		}

		return uuidStr;
	}

	/**
	 * Class-level synchronization keeps concurrent callers in this process from reading the same
	 * counter value. The first call finds no stored value and uses -1 + 1 = 0, giving "<uuid>-0",
	 * then "<uuid>-1", and so on; the counter is committed before the id is returned.
	 */
	public static synchronized String getNewMsgId(Context ctx) {
		String uuidStr = Settings.getMsgUUID(ctx);

		long newmsgid = getSharedPreferences(ctx).getLong("msgid", -1L) + 1;
		Settings.setLongPrefValue(ctx, "msgid", newmsgid);

		return uuidStr + "-" + Long.toString(newmsgid);
	}

	/**
	 * Every static helper reads and writes through this method, so all of them share the one
	 * default preferences file.
	 */
	private static SharedPreferences getSharedPreferences(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx
				.getApplicationContext());
	}

	/**
	 * Returns "" for a missing key, never null, which is why callers such as
	 * setMessageReplyPrefListener can call replace on the result directly.
	 */
	public static String getStringPrefValue(Context ctx, String prefName) {
		SharedPreferences settings = getSharedPreferences(ctx);

		// There should always be a default value for the preference.
		return settings.getString(prefName, "");
	}

	public static String getStringPrefValueWithDefault(Context ctx,
			String prefName, String defaultVal) {
		SharedPreferences settings = getSharedPreferences(ctx);

		// There should always be a default value for the preference.
		return settings.getString(prefName, defaultVal);
	}

	/**
	 * commit writes synchronously on the calling thread, so the value is stored before this method
	 * returns.
	 */
	public static void setLongPrefValue(Context ctx, String prefName,
			long prefValue) {
		SharedPreferences settings = getSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(prefName, prefValue);
		editor.commit();
	}

	/**
	 * A missing key reads as 0.
	 */
	public static long getLongPrefValue(Context ctx, String prefName) {
		SharedPreferences settings = getSharedPreferences(ctx);
		return settings.getLong(prefName, 0);
	}

	public static void setStringPrefValue(Context ctx, String prefName,
			String prefValue) {
		SharedPreferences settings = getSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(prefName, prefValue);
		editor.commit();
	}

	// default value is used, most likely, READ only.
	public static boolean getBooleanPrefValue(Context ctx, String prefName) {
		// A missing key reads as false.
		SharedPreferences settings = getSharedPreferences(ctx);

		return settings.getBoolean(prefName, false);
	}

	public static boolean getBooleanPrefValueWithDefault(Context ctx,
			String prefName, boolean defaultVal) {
		SharedPreferences settings = getSharedPreferences(ctx);

		return settings.getBoolean(prefName, defaultVal);
	}

	public static void setBooleanPrefValue(Context ctx, String prefName,
			boolean prefValue) {
		SharedPreferences settings = getSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(prefName, prefValue);
		editor.commit();
	}

	/**
	 * With readAgain false, the XML defaults are applied only if they have not been applied
	 * before, and values already stored are left untouched.
	 */
	public static void setDefaults(Context ctx) {
		PreferenceManager.setDefaultValues(ctx, R.xml.preferences, false);
	}

	/**
	 * The argument must be a Context or the cast throws. Codec ids are added in fixed order, so
	 * iLBC and G.711A enabled give [mAudioFormatiLBC_20, mAudioFormatALaw], and no codecs enabled
	 * give an empty array.
	 */
	public static int[] getEnabledCodecs(Object ctxObj) {
		Context ctx = (Context) ctxObj;
		ArrayList<Integer> nCodecs = new ArrayList<Integer>();
		SharedPreferences settings = getSharedPreferences(ctx);

		if (settings.getBoolean(Settings.PREF_ILBC, false))
			nCodecs.add(Integer.valueOf(Constants.mAudioFormatiLBC_20));
		if (settings.getBoolean(Settings.PREF_G729, false))
			nCodecs.add(Integer.valueOf(Constants.mAudioFormatG729));
		if (settings.getBoolean(Settings.PREF_G711U, false))
			nCodecs.add(Integer.valueOf(Constants.mAudioFormatULaw));
		if (settings.getBoolean(Settings.PREF_G711A, false))
			nCodecs.add(Integer.valueOf(Constants.mAudioFormatALaw));
		if (settings.getBoolean(Settings.PREF_LPCM, false))
			nCodecs.add(Integer.valueOf(Constants.mAudioFormatLinearPCM));

		int[] rCodecs = new int[nCodecs.size()];
		for (int i = 0; i < nCodecs.size(); i++)
			rCodecs[i] = nCodecs.get(i);

		return rCodecs;
	}

	public static boolean getTwoPhaseSecureCall(Context ctx) {
		return Settings.getBooleanPrefValue(ctx, Settings.PREF_CALL_PHASE);
	}

	/**
	 * A missing wifi-only value means the option is off.
	 */
	public static boolean getMmsWifiMode(Context ctx) {
		return Settings.getBooleanPrefValueWithDefault(ctx,
				Settings.PREF_WIFI_ONLY, false);
	}

	public static boolean getOcspMode(Context ctx) {
		return Settings.getBooleanPrefValue(ctx, Settings.PREF_OCSP_VALIDATION);
	}

	public static boolean getOptInPubDirMode(Context ctx) {
		return Settings.getBooleanPrefValue(ctx, Settings.PREF_OPTIN_PUBDIR);
	}

	/**
	 * Copies the stored ICE fields into ii: enabled becomes 1 or 0, and missing strings become "".
	 */
	public static void getIceInfo(Context ctx, IceInfo ii) {
		SharedPreferences settings = getSharedPreferences(ctx);

		ii.setEnabled((settings.getBoolean("iceEnabled", false) ? 1 : 0));
		ii.setStunServer(settings.getString("stunServer", ""));
		ii.setTurnServer(settings.getString("turnServer", ""));
		ii.setTurnUsername(settings.getString("turnUsername", ""));
		ii.setTurnPassword(settings.getString("turnPassword", ""));
		ii.setTurnRealm(settings.getString("turnRealm", ""));
	}

	/**
	 * Writes the stored value directly; an open settings screen picks this up through
	 * onSharedPreferenceChanged and refreshes the codec summary.
	 */
	public static void disableCodecG729(Context ctx) {
		Settings.setBooleanPrefValue(ctx, Settings.PREF_G729, false);
	}

	public static int getNumMissedCalls(Context ctx) {
		return getSharedPreferences(ctx).getInt(PREF_NUM_MISSED_CALL, 0);
	}

	public static void setNumMissedCalls(Context ctx, int numMissedCalls) {
		SharedPreferences settings = getSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREF_NUM_MISSED_CALL, numMissedCalls);
		editor.commit();
	}

	public static void removePreference(Context ctx, String key) {
		final SharedPreferences prefs = getSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		editor.commit();
	}

	public static boolean exist(Context ctx, String key) {
		return getSharedPreferences(ctx).contains(key);
	}

	/**
	 * Debug builds return the stored test server, or "" if none is chosen; release builds always
	 * return the string resource.
	 */
	public static String getSmsServerUri(Context ctx) {
		if (Utils.isDebugBuild(ctx)) {
			return getSharedPreferences(ctx).getString(PREF_SMS_TEST_SERVER, "");
		} else {
			return ctx.getString(R.string.smsRequestUri);
		}
	}

	public static void setDefaultRegion(Context ctx, String regionCode) {
		SharedPreferences settings = getSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PREF_DEFAULT_COUNTRY_CODE, regionCode);
		editor.commit();
	}

	/**
	 * Returns "" when no region has been stored.
	 */
	public static String getDefaultRegion(Context ctx) {
		SharedPreferences settings = getSharedPreferences(ctx);
		return settings.getString(PREF_DEFAULT_COUNTRY_CODE, "");
	}

	public static void setWelcomeState(Context ctx, int state) {
		final SharedPreferences settings = getSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREF_WELCOME_STATE, state);
		editor.commit();
	}

	public static int getWelcomeState(Context ctx) {
		final SharedPreferences settings = getSharedPreferences(ctx);
		return settings.getInt(PREF_WELCOME_STATE, 0);
	}

	/**
	 * Unlike the other boolean getters, a missing value reads as true here.
	 */
	public static boolean getGhostMode(Context ctx) {
		return Settings.getBooleanPrefValueWithDefault(ctx, PREF_GHOST_MODE,
				true);
	}

	/**
	 * Clearing removes every key, including the UUIDs and the message counter, so the next
	 * getNewMsgId starts again at 0 with a new prefix. setDefaultValues with readAgain true then
	 * writes back every default from the XML.
	 */
	public static void resetAll(Context ctx) {
		SharedPreferences prefs = getSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		PreferenceManager.setDefaultValues(ctx, R.xml.preferences, true);
	}

}
