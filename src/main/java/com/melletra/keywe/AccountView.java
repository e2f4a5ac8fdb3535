/*
 * Shows a preference screen for adding or editing one account (username, domain, password, realm,
 * active flag) and stores it through AccountData. onCreate picks edit mode when the request code
 * is ACCOUNT_UPDATE: fields are pre-filled, username and domain are locked, and the buttons become
 * Remove and Export. Any other request code gives add mode, with empty fields and Cancel and Save
 * buttons. onCreate then hands its own intent to onNewIntent, which can start a certificate import
 * from a URI. Save, Back and a successful import all end in verifyAndSave, which checks the input,
 * asks about duplicates and calls saveAccount; saveAccount uses the static mPrivateKey,
 * mGlobalSettings and mProxyCerts when they are set and clears them afterwards.
 */
package com.melletra.keywe;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melletra.keywelib.SettingInfo;
import com.melletra.keywelib.UIEventID;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;

public class AccountView extends PreferenceActivity {
	private Context mContext;
	private Button buttonCancel, buttonSave;
	private Button buttonDelete, buttonExport;
	private AccountData mAccountData;
	/**
	 * Preference keys for the five fields. getAcctInfo and setAcctInfo compare a key against these
	 * to decide how the field is read and how its summary is shown.
	 */
	public static final String tmpUsername = "tmpNamePref";
	public static final String tmpDomain = "tmpDomainPref";
	public static final String tmpPassword = "tmpPassPref";
	public static final String tmpRealm = "tmpRealmPref";
	public static final String tmpActive = "tmpActivePref";
	/**
	 * Settings to apply with the next saved key. saveAccount writes each entry into the app
	 * preferences and then empties the bundle.
	 */
	public static Bundle mGlobalSettings = new Bundle();
	/**
	 * Private key entry to store with the account. When it is non-null, saveAccount stores it,
	 * compares it with the pending request key and then sets this field back to null.
	 */
	public static KeyStore.PrivateKeyEntry mPrivateKey = null;
	/**
	 * DER-encoded proxy certificates. saveAccount imports each one and then sets this field to
	 * null.
	 */
	public static ArrayList<byte[]> mProxyCerts = null;
	private ServiceMessenger mServiceMessenger;
	/**
	 * Request code from the launching intent. ACCOUNT_UPDATE selects edit mode; anything else,
	 * including the -1 default, selects add mode.
	 */
	private int requestCode = -1;
	/**
	 * True when the edited account was active at launch. saveAccount uses it so that unchecking an
	 * active account still notifies the service.
	 */
	private boolean acctIsActive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_account);
		mContext = this;
		mAccountData = AccountData.getInstance(this);
		mServiceMessenger = ServiceMessenger.getInstance(this);

		final Bundle acctData = getIntent().getExtras();
		requestCode = getIntent().getIntExtra("requestCode", -1);
		acctIsActive = false; // assume...

		// Are we editing an existing account info or creating a new one?
		if (AccountsView.ACCOUNT_UPDATE == requestCode) {
			// In edit mode these extras are expected. The Remove dialog reads username, domain and
			// active again from the same bundle.
			final String username = acctData.getString("username");
			final String domain = acctData.getString("domain");
			final String realm = acctData.getString("realm");
			final String password = acctData.getString("password");
			final boolean active = acctData.getBoolean("active");
			acctIsActive = active;
			// pre-populate the controls with the selected account's info
			CertificateImporter usernamePref = (CertificateImporter) findPreference(tmpUsername);
			CertificateImporter domainPref = (CertificateImporter) findPreference(tmpDomain);
			usernamePref.setValue(username);
			usernamePref.setSelectable(false); // disable change...
			domainPref.setValue(domain);
			domainPref.setSelectable(false); // ...username & domain
			((EditTextPreference) findPreference(tmpPassword)).setText(password);
			((EditTextPreference) findPreference(tmpRealm)).setText(realm);
			((CheckBoxPreference) findPreference(tmpActive)).setChecked(active);

			// Compose key name contained in the credential certificate that we
			// want to displayed...
			addCredentialCertDisplayDialog(username + "@" + domain);

			setContentView(R.layout.account_view);

			// calculate half screen width
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			// Each of the two buttons gets half the display width; for example, a 720 px display
			// gives 360 px per button.
			int btnWidth = display.getWidth() / 2;

			// The layout ids accountCancelButton and accountSaveButton are reused here as Remove
			// and Export.
			buttonDelete = (Button) findViewById(R.id.accountCancelButton);
			buttonDelete.setWidth(btnWidth);
			buttonDelete.setText(getString(R.string.buttonRemove));
			buttonDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog alertDialog = new AlertDialog.Builder(
							v.getContext()).create();
					alertDialog.setIcon(R.drawable.ic_dialog_alert);
					alertDialog.setTitle(acctData.getString("username") + "@"
							+ acctData.getString("domain"));
					alertDialog.setMessage(getString(R.string.alertRemoveAcct));
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
							getString(R.string.buttonRemove),
							new AlertDialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Deletion uses the values from the launching extras, not the
									// current field contents. The keystore aliases are built from
									// that username@domain.
									mAccountData.deleteAccount(acctData);
									String acctName = acctData
											.getString("username")
											+ "@"
											+ acctData.getString("domain");
									// Remove the certificates (if any) that
									// were installed when the account
									// was originally added
									KeyStoreManager km = KeyStoreManager
											.getInstance(
													mContext,
													KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PRIVATE);
									km.deleteEntry(acctName); // credential
									km.deleteEntry("mmsKey:" + acctName); // MMS
									km.deleteEntry("tmpMmsKey:" + acctName); // MMS
									// Result codes: 2 = removed, -1 (RESULT_OK) = saved, 0
									// (RESULT_CANCELED) = dismissed or not saved.
									setResult(AccountsView.RESULT_DELETE, null);
									// In the pro build, the enrollment-related preferences are
									// removed only once no account is left.
									if (Utils.isProVersion(mContext)) {
										if (mAccountData.noAccount()) {
											Settings.removePreference(mContext,
													"smsUri");
											Settings.removePreference(mContext,
													"smsNumber");
											Settings.removePreference(mContext,
													"enrollEmail");
											Settings.removePreference(mContext,
													"enrollReady");
										}
									}
									// The service is told about the removal only when the removed
									// account was active.
									if (acctData.getBoolean("active")) {
										mServiceMessenger
												.msgToService(ServiceMessenger.TYPE_ACCOUNT_CHANGE, null);
									}
									finish();
								}
							});
					alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
							getString(R.string.buttonCancel),
							new AlertDialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// empty - dialog dismissed...
								}
							});
					alertDialog.show();
				}
			});

			// Export uses the launch values captured as final locals, so edits made on this screen
			// are not exported.
			buttonExport = (Button) findViewById(R.id.accountSaveButton);
			buttonExport.setWidth(btnWidth);
			buttonExport.setText(getString(R.string.buttonExport));
			buttonExport.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Export account to a file...
					exportAccount(username, domain, realm, password);
				}
			});
		} else { // Add new account info...
			setContentView(R.layout.account_view);
			// Initialize them to empty values
			((CertificateImporter) findPreference(tmpUsername)).setValue("");
			((CertificateImporter) findPreference(tmpDomain)).setValue("");
			((EditTextPreference) findPreference(tmpPassword)).setText("");
			((EditTextPreference) findPreference(tmpRealm)).setText("");
			((CheckBoxPreference) findPreference(tmpActive)).setChecked(false);
			// When the current active account has an empty username, domain or password, the new
			// account starts with its active box checked.
			Bundle acctInfo = mAccountData.getActiveAccount();
			if (acctInfo.getString("username").length() == 0
					|| acctInfo.getString("domain").length() == 0
					|| acctInfo.getString("password").length() == 0) {
				((CheckBoxPreference) findPreference(tmpActive))
						.setChecked(true);
			}

			// calculate half screen width
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			int btnWidth = display.getWidth() / 2;

			buttonCancel = (Button) findViewById(R.id.accountCancelButton);
			buttonCancel.setWidth(btnWidth);
			buttonCancel.setText(getString(R.string.buttonCancel));
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_CANCELED, null);
					finish();
				}

			});
			buttonSave = (Button) findViewById(R.id.accountSaveButton);
			buttonSave.setWidth(btnWidth);
			buttonSave.setText(getString(R.string.buttonSave));
			// Save goes through onBackPressed, so Save and Back share verifyAndSave, and neither
			// opens the main view afterwards.
			buttonSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same as pressing back button
					onBackPressed();
				}
			});
		}
		// Initialize summary items...
		setAcctInfo(tmpUsername, null);
		setAcctInfo(tmpDomain, null);
		setAcctInfo(tmpPassword, null);
		setAcctInfo(tmpRealm, null);

		// respond to preferences change
		setAcctPrefListener(tmpUsername);
		// These listeners keep each summary current as values change, without reopening the
		// screen.
		setAcctPrefListener(tmpDomain);
		setAcctPrefListener(tmpPassword);
		setAcctPrefListener(tmpRealm);
		// The launch intent is handled through the same path as a later intent delivered to this
		// activity. A URI starts an import, and the import action opens the username preference.
		onNewIntent(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Import account data when launched with a URI
		Uri uri = intent.getData();
		String action = intent.getAction();
		// On a successful URI import, verifyAndSave(true, ...) saves at once and then opens
		// MainTabView.
		if (uri != null) {
			CertificateImporter certImporter = (CertificateImporter) findPreference(tmpUsername);
			certImporter
					.setOnSuccessListener(new CertificateImporter.OnSuccessListener() {
						@Override
						public void onSuccessListener(boolean isPKCS7) {
							verifyAndSave(true, isPKCS7);
						}
					});
			certImporter.importAccountDataFromUri(uri);
		} else if ("com.melletra.keywe.AccountView.import".equals(action)) {
			// Simulate the click on the first preference (username/Email
			// address).
			final PreferenceScreen screen = (PreferenceScreen) findPreference("account");
			// Position 1 is passed to onItemClick to open the username preference as though it had
			// been tapped.
			screen.onItemClick(null, null, 1, 0);
		}
	}

	/**
	 * Back does not call the default handler. verifyAndSave decides whether to save, show a
	 * warning or cancel.
	 */
	@Override
	public void onBackPressed() {
		// Back key pressed
		verifyAndSave(false, false);
	}

	private void launchMainView() {
		Intent myIntent = new Intent(mContext, MainTabView.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(myIntent);
	}

	/**
	 * showMainView opens MainTabView after a save, which only the URI import path requests.
	 * isPKCS7Import is passed on to saveAccount, where it picks the welcome step for the non-pro
	 * build.
	 */
	private void verifyAndSave(final boolean showMainView, final boolean isPKCS7Import) {
		// Make sure the data entered by the user is valid
		CertificateImporter usernamePref = (CertificateImporter) findPreference(tmpUsername);
		CertificateImporter domainPref = (CertificateImporter) findPreference(tmpDomain);
		// Username and domain are read from the preference summaries. When a field is empty,
		// setAcctInfo has placed a '<...>' placeholder there, and isValidInput rejects it by its
		// leading '<'.
		String username = usernamePref.getSummary() == null ? null
				: usernamePref.getSummary().toString();
		String domain = domainPref.getSummary() == null ? null : domainPref
				.getSummary().toString();
		String password = getAcctInfo(tmpPassword);
		String realm = getAcctInfo(tmpRealm);
		boolean active = ((CheckBoxPreference) findPreference(tmpActive))
				.isChecked();

		// The realm is optional; only username, domain and password must pass isValidInput.
		if (isValidInput(username) && isValidInput(domain)
				&& isValidInput(password)) {
			final Bundle acctInfo = new Bundle();
			String acctIndex = null;
			// acctIndex falls back to "0" only for the duplicate check. The bundle gets the ID
			// only when launch extras exist.
			if (getIntent().getExtras() != null) {
				acctIndex = getIntent().getExtras().getString("ID");
				acctInfo.putString("ID", acctIndex);
			}
			if (acctIndex == null)
				acctIndex = "0"; // set default... (new account)
			acctInfo.putString("username", username);
			acctInfo.putString("domain", domain);
			acctInfo.putString("password", password);
			acctInfo.putString("realm", realm == null ? "" : realm);
			acctInfo.putBoolean("active", active);
			// When a matching account already exists, saving waits for the user to choose Update.
			// Cancel leaves the screen open with its entries intact.
			if (mAccountData.isDuplicateAccount(acctIndex, username, domain)) {
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setMessage(getString(R.string.alertAcctExist));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
						getString(R.string.buttonUpdate),
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// RESULT_OK is set only when saveAccount returns true, but the
								// activity finishes in both cases.
								if (saveAccount(acctInfo, isPKCS7Import))
									setResult(RESULT_OK, null);
								if (showMainView) {
									launchMainView();
								}
								finish();
							}
						});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
						getString(R.string.buttonCancel),
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// empty - dialog dismissed...
							}
						});
				alertDialog.show();
			} else {
				if (saveAccount(acctInfo, isPKCS7Import))
					setResult(RESULT_OK, null);
				if (showMainView) {
					launchMainView();
				}
				finish();
			}
		} else {
			// Check for the case where the user pressed 'Back' without any text
			// entry
			if (isValidInput(username) || isValidInput(domain)
					|| isValidInput(password) || isValidInput(realm)) {
				// At least one input is valid...
				String emptyAlert = null; // alert for bad/invalid input
				// Some input was given: the first missing field, checked in the order username,
				// domain, password, is reported and the screen stays open.
				if (!isValidInput(username))
					emptyAlert = getString(R.string.alertBlankUsername);
				else if (!isValidInput(domain))
					emptyAlert = getString(R.string.alertBlankDomain);
				else if (!isValidInput(password))
					emptyAlert = getString(R.string.alertBlankPassword);
				Utils.showErrorDialogNoTitle(mContext, emptyAlert);
			} else {
				// No text entered by the user - just dismiss
				setResult(RESULT_CANCELED, null);
				finish();
			}
		}
	}

	/**
	 * Collects the stored private entry, the account's password and realm, several app preferences
	 * and all proxy certificates into an AccountInfo. It then asks for an export password.
	 */
	private void exportAccount(String name, String domain, String realm,
			String password) {
		// Data for account
		AccountInfo acctInfo = new AccountInfo();
		KeyStoreManager ksm = KeyStoreManager.getInstance(this,
				KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PRIVATE);
		// The entry is looked up by username and username@domain, the same pair that saveAccount
		// stores it under.
		acctInfo.privEntry = ksm.getEntry(name, name + "@" + domain);
		Bundle bundle = new Bundle();
		acctInfo.extraSettings = bundle;
		// Each value goes in under a fixed dotted key. Password and realm come from the launch
		// values; the ICE, STUN and TURN values come from the current app preferences.
		bundle.putString("1.3.6.1.4.1.14421.2.2", password);
		bundle.putString("1.3.6.1.4.1.14421.2.1", realm);
		bundle.putBoolean("1.3.6.1.4.1.14421.2.4",
				Settings.getBooleanPrefValue(mContext, "iceEnabled"));
		bundle.putString("1.3.6.1.4.1.14421.2.5",
				Settings.getStringPrefValue(mContext, "stunServer"));
		bundle.putString("1.3.6.1.4.1.14421.2.6",
				Settings.getStringPrefValue(mContext, "turnServer"));
		bundle.putString("1.3.6.1.4.1.14421.2.7",
				Settings.getStringPrefValue(mContext, "turnUsername"));
		bundle.putString("1.3.6.1.4.1.14421.2.9",
				Settings.getStringPrefValue(mContext, "turnPassword"));
		bundle.putString("1.3.6.1.4.1.14421.2.8",
				Settings.getStringPrefValue(mContext, "turnRealm"));

		ksm = KeyStoreManager.getInstance(this,
				KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PROXY);
		acctInfo.proxyCerts = new ArrayList<byte[]>();
		// Every alias in the proxy store is included. A certificate that fails to encode is logged
		// and skipped, and the export continues.
		for (Enumeration<String> e = ksm.aliases(); e.hasMoreElements();) {
			String alias = e.nextElement();
			final X509Certificate cert = ksm.getCertificate(alias);
			try {
				acctInfo.proxyCerts.add(cert.getEncoded());
			} catch (CertificateEncodingException e1) {
				e1.printStackTrace();
			}
		}

		showPasswordDialog(this, name, acctInfo);
	}

	/**
	 * The attachment is named after the username with a .kw extension; for example, alice gives
	 * alice.kw. The email body is filled with that filename and a support address string.
	 */
	private void showPasswordDialog(final Context ctx, final String name,
			final AccountInfo acctInfo) {
		final String filename = name + ".kw";

		final View textEntryView = LayoutInflater.from(this).inflate(
				R.layout.password_enter_dialog, null);
		final String emailSubject = String.format(
				getString(R.string.acctExportEmailSubject), name);
		final String emailBody = String.format(
				getString(R.string.acctExportEmail), filename,
				getString(R.string.acctExportSupportAddress));
		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(R.string.alertPasswordTitle));
		dialogBuilder.setView(textEntryView);
		dialogBuilder.setPositiveButton(R.string.buttonOK, null);
		dialogBuilder.setNegativeButton(R.string.buttonCancel, null);

		final AlertDialog alertDialog = dialogBuilder.create();
		// The dialog's buttons and views exist only once it is shown, so the entry fields and the
		// OK handler are wired up in onShow.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				final EditText passwordEntry = (EditText) textEntryView
						.findViewById(R.id.password_entry);
				final EditText passwordConfirm = (EditText) textEntryView
						.findViewById(R.id.password_confirm);

				// focus password entry field and show keyboard...
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(passwordEntry, InputMethodManager.SHOW_IMPLICIT);

				//add OK button listener here so we don't dismiss on wrong password...
				Button okButton = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						final String pwdstr = passwordEntry.getText()
								.toString();
						final String confirmPwd = passwordConfirm.getText()
								.toString();
						// An empty password, or one that differs from the confirmation, shows an
						// error and clears both fields while the dialog stays open.
						if (pwdstr == null || pwdstr.length() <= 0
								|| !pwdstr.equals(confirmPwd)) {
							Utils.showErrorDialogNoTitle(mContext,
									getString(R.string.alertPassword));
							passwordEntry.setText("");
							passwordConfirm.setText("");						
						}
						else {
							// The password is passed to the exporter as a char array. If the
							// export returns null, no email is sent, but the dialog is still
							// dismissed.
							PKCS12Exporter exporter = new PKCS12Exporter(ctx);
							byte[] data = exporter.export(acctInfo,
									pwdstr.toCharArray());
							if (data != null) {
								Utils.sendEmailFromBytes(ctx, null, emailSubject,
										emailBody, filename, data);
							}
							dialog.dismiss();
						}
					}
				});
			}
		});
		alertDialog.show();
	}

	/**
	 * Returns false, with no account added, when the imported key could not be saved; the result
	 * then stays RESULT_CANCELED, so the account file is kept.
	 */
	private boolean saveAccount(final Bundle acctInfo, final boolean isPKCS7Import) {
		// import these settings into the account..
		if (requestCode != AccountsView.ACCOUNT_UPDATE
				|| (requestCode == AccountsView.ACCOUNT_UPDATE && mPrivateKey != null)) {
			// save settings and certificates imported from the file
			if (mPrivateKey == null)
				return true; // no imported key

			// The key is stored under the username and under username@domain. username@domain is
			// the alias that the certificate display and the Remove dialog look up.
			String name = acctInfo.getString("username");
			String domain = acctInfo.getString("domain");
			String acctName = name + "@" + domain;
			KeyStoreManager km = KeyStoreManager.getInstance(this,
					KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PRIVATE);
			// When storing fails, the method returns before any settings, proxy certificates or
			// account record are written.
			if (!km.storeEntry(name, acctName, mPrivateKey)) {
				Toast.makeText(mContext, getString(R.string.alertAcctImportFailed),
						Toast.LENGTH_SHORT).show();
				return false;
			}

			// iceEnabled is the only key read back as a boolean; every other key is copied as a
			// string.
			if (mGlobalSettings != null) {
				Set<String> keys = mGlobalSettings.keySet();
				for (Iterator<String> iterator = keys.iterator(); iterator
						.hasNext();) {
					String key = iterator.next();
					if ("iceEnabled".equals(key)) {
						Settings.setBooleanPrefValue(mContext, key,
								mGlobalSettings.getBoolean(key));
					} else {
						Settings.setStringPrefValue(mContext, key,
								mGlobalSettings.getString(key));
					}
				}
				// Clearing the bundle stops the same settings from being applied again on a later
				// save.
				mGlobalSettings.clear();
			}

			if (mProxyCerts != null) {
				CertificateImporter certImporter = (CertificateImporter) findPreference(tmpUsername);
				// Each certificate passes through the username preference's CertificateImporter,
				// the same object that handles URI imports.
				for (int i = 0; i < mProxyCerts.size(); i++) {
					ByteArrayInputStream bis = new ByteArrayInputStream(
							mProxyCerts.get(i));
					certImporter.importDerFromStream(null, bis, true);
				}
				mProxyCerts.clear();
				mProxyCerts = null;
			}
		}

		// The existing record is updated only for ACCOUNT_UPDATE; any other request code adds a
		// new record.
		if (requestCode == AccountsView.ACCOUNT_UPDATE)
			// Update existing account
			mAccountData.updateAccount(acctInfo);
		else
			// Add a new account
			mAccountData.addAccount(acctInfo);

		// Delete request private key after the account add
		if (mPrivateKey != null) {
			// The pending request key is compared byte for byte with the saved key. Only a match
			// deletes it, so a different pending request key stays in place.
			final byte[] retrievedKey = AccountRequestGenerator
					.getPrivateKey(mContext);
			if (retrievedKey != null) {
				final byte[] bytes = mPrivateKey.getPrivateKey().getEncoded();
				if (Arrays.equals(retrievedKey, bytes)) {
					// this must be the same request add the account, erase the
					// private key that was generated.
					AccountRequestGenerator.deleteRequestKey(mContext);
				}
				// Both encoded key copies are overwritten with zeros once the comparison is done.
				Arrays.fill(bytes, 0, bytes.length, (byte) 0);
				Arrays.fill(retrievedKey, 0, retrievedKey.length, (byte) 0);
			}
			mPrivateKey = null;
		}
		// Until the welcome flow reaches STEP_DONE, saving an account advances it. The pro build
		// goes straight to STEP_DONE and sends a settings change setting mSettingOptInPubDir to 1.
		// The other build goes to STEP_OPTIN after a PKCS7 import and to STEP_DONE otherwise.
		if (Welcome.STEP_DONE != Settings.getWelcomeState(mContext)) {
			// Update the welcome state now that an account exists
			if (Utils.isProVersion(mContext)) {
				// we go active as soon as a new account is added
				Settings.setWelcomeState(mContext, Welcome.STEP_DONE);
				SettingInfo si = new SettingInfo();
				si.setId(Constants.mSettingOptInPubDir);
				si.setIntValue(1);
				ServiceMessenger.getInstance(mContext).onUIEvent(
						UIEventID.e_UI_SettingsChanged, si);
			} else {
				// Trial version...
				Settings.setWelcomeState(mContext, isPKCS7Import ? Welcome.STEP_OPTIN : Welcome.STEP_DONE);
			}
		}

		// Before returning the requestCode, update the service...
		if (acctInfo.getBoolean("active") || acctIsActive) {
			// The service is notified if the account is active now or was active at launch.
			mServiceMessenger.msgToService(ServiceMessenger.TYPE_ACCOUNT_CHANGE, null);
		}
		return true;
	}

	private boolean isValidInput(String s) { // utility predicate
		boolean isValid = true;
		if ((s == null) || (s.length() == 0) || (s.charAt(0) == '<')) {
			isValid = false;
		}
		return isValid;
	}

	public void setAcctPrefListener(String key) {
		Preference pref = findPreference(key);
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Returning false for an unchanged value tells the framework not to persist it.
				// The summary is refreshed only for a real change.
				boolean isChanged = true;
				String fieldKey = preference.getKey();

				// check for identical values (so we don't rename...)
				if ((getAcctInfo(fieldKey) != null)
						&& getAcctInfo(fieldKey).equals(newValue)) {
					isChanged = false;
				} else {
					// update summary here for real time/non-restart update
					setAcctInfo(fieldKey, (String) newValue);
				}
				return isChanged;
			}
		});
	}

	/**
	 * A null value means the current field value is read instead. An empty value shows a '<...>'
	 * placeholder: certificate-import text for username and domain, generic text otherwise. A
	 * non-empty password is always shown as six asterisks.
	 */
	public void setAcctInfo(String key, String valString) {
		Preference pref = findPreference(key);

		if (valString == null)
			valString = getAcctInfo(key);
		if ((valString == null) || valString.length() == 0) {
			if (key.equals(tmpUsername) || key.equals(tmpDomain)) {
				// Display "empty message"
				pref.setSummary("<" + getString(R.string.certImport) + ">");
			} else {
				// Display "empty message"
				pref.setSummary("<" + getString(R.string.emptySummary) + ">");
			}
		} else {
			if (!key.equals(tmpPassword))
				pref.setSummary(valString);
			else
				pref.setSummary("******");
		}
	}

	public String getAcctInfo(String key) {
		String prefString = null;
		// Only the four text keys return a value; tmpActive or any other key returns null.
		if (key.equals(tmpUsername) || key.equals(tmpDomain)) {
			CertificateImporter ciPref = (CertificateImporter) findPreference(key);
			prefString = ciPref.getValue();
		} else if (key.equals(tmpPassword) || key.equals(tmpRealm)) {
			EditTextPreference etPref = (EditTextPreference) findPreference(key);
			prefString = etPref.getText();
		}
		return prefString;
	}

	/**
	 * Walks every alias in the private store and adds a display entry only for the alias equal to
	 * the given username@domain.
	 */
	private void addCredentialCertDisplayDialog(String acctInfo) {
		KeyStoreManager ksm = KeyStoreManager.getInstance(this,
				KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PRIVATE);
		PreferenceGroup pg = (PreferenceGroup) findPreference("displayCert");
		for (Enumeration<String> e = ksm.aliases(); e.hasMoreElements();) {
			String alias = e.nextElement();

			// Display only the credential certificate whose alias
			// (username@domain) matches 'acctInfo' - ignore all others...
			if (acctInfo.equals(alias)) {
				final X509Certificate cert = ksm.getCertificate(alias);
				boolean isValid = false;
				try {
					// checkValidity tests against the current time. An expired or not-yet-valid
					// certificate is still listed, only flagged as invalid.
					cert.checkValidity();
					isValid = true;
				} catch (CertificateExpiredException expEx) {
					isValid = false;
				} catch (CertificateNotYetValidException notYetEx) {
					isValid = false;
				}
				// The title uses the certificate subject's CN when there is one, and falls back to
				// the alias otherwise.
				String name = CertUtil.getCertSubjectCN(cert);
				if (name == null)
					name = alias; // handle no name case
				addCertDisplayDialog(alias, name, isValid, pg);
			}
		}
	}

	/**
	 * Builds a certificate preference keyed by the alias and ordered by the private store type's
	 * ordinal, then adds it to the displayCert group.
	 */
	private void addCertDisplayDialog(String keyName, String aliasName,
			boolean isValid, PreferenceGroup group) {
		DisplayCertificate dpd = new DisplayCertificate(this);
		dpd.setKey(keyName);
		dpd.setOrder(KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PRIVATE
				.ordinal());
		dpd.setDialogLayoutResource(R.layout.certificate_view);
		if (isValid) {
			dpd.setTitle(aliasName);
		} else {
			// invalid certificates are shown in red
			Spannable name = new SpannableString(aliasName);
			// The red span covers the whole title, from index 0 to its length.
			name.setSpan(new ForegroundColorSpan(Color.RED), 0,
					aliasName.length(), 0);
			dpd.setTitle(name);
		}
		group.addPreference(dpd);
	}
}
