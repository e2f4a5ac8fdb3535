/*
 * Lets the user pick a credential file from external storage in a list dialog and imports it
 * according to the preference key. When the dialog is prepared, populateCertFileList walks the
 * storage root and its subdirectories for matching extensions and fills the entries. Choosing an
 * entry runs callChangeListener: the CA and proxy keys store one certificate in a key store and
 * add a display preference, and any other key reads account data, trying the PKCS7 importer first
 * and falling back to a password dialog for PKCS12. A successful import sets isFieldSet so that
 * onDialogClosed keeps the new value; otherwise the value saved at preparation is restored.
 */
package com.melletra.keywe;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class CertificateImporter extends ListPreference {
    /**
     * Taken from ServiceMessenger.getInstance in both constructors, and used only to send
     * TYPE_ACCOUNT_CHANGE after a certificate has been stored.
     */
    private ServiceMessenger mServiceMessenger;
    /**
     * Context given to the constructor, used for key stores, importers, dialogs, toasts and string
     * resources.
     */
    private Context mContext;

    /**
     * Called at the end of setAccountPreference, with true from the PKCS7 path and false from the
     * PKCS12 path.
     */
    public interface OnSuccessListener {
        public abstract void onSuccessListener(boolean IsPKCS7);
    }

    /**
     * Full path of the last entry chosen in callChangeListener. importAccountDataFromUri does not
     * set it, so a PKCS12 import from a URI records fileToDelete only if a list choice happened
     * earlier.
     */
    private String mFilename = null;
    private OnSuccessListener mListener = null;
    /**
     * Value held before the dialog opened. onDialogClosed puts it back when no import set
     * isFieldSet.
     */
    private String defaultValue;
    /**
     * Cleared by every populateCertFileList call, including the refresh at the end of
     * callChangeListener. It is set true only by a successful certificate import in importDERFile
     * or a successful PKCS12 import.
     */
    private boolean isFieldSet;

    public CertificateImporter(Context context) {
        super(context);
        mContext = context;
        mServiceMessenger = ServiceMessenger.getInstance(context);
    }

    /**
     * Constructor used when the preference is inflated from XML with attributes. It keeps the same
     * state as the one-argument form.
     */
    public CertificateImporter(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mServiceMessenger = ServiceMessenger.getInstance(context);
    }

    /**
     * Replaces any earlier listener. A null listener turns the callback off.
     */
    public void setOnSuccessListener(OnSuccessListener listener) {
        mListener = listener;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Saved before the list is built, so that a close without an import can restore it.
        defaultValue = getValue();
        // With no matching file, the dialog shows only the error message and has no title or
        // positive button. super is not called in that case, so no list is shown.
        if (populateCertFileList() == true) {
            builder.setTitle(R.string.selectCredential);
            super.onPrepareDialogBuilder(builder);
        }
        else {
            builder.setTitle(null);
            builder.setMessage(R.string.errorNoFileToImport);
            builder.setPositiveButton(null, null);
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // ListPreference passes the chosen entry value to callChangeListener here and, because
        // that method returns true, stores it as the value.
        super.onDialogClosed(positiveResult);
        if (isFieldSet == false) {
        	// The default return value is the previous value.
            setValue(defaultValue);
        }
    }

    /**
     * Returns true only when storage is mounted (read-only counts) and at least one file matches.
     * Entries hold base names and entry values hold full paths. For example,
     * "/sdcard/certs/ca.crt" gives the entry "ca.crt" and the value "/sdcard/certs/ca.crt".
     */
    private boolean populateCertFileList() {
        boolean found = false;
        String state = Environment.getExternalStorageState();
        isFieldSet = false;

        // Only when the SD card is available.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            ArrayList<String> targetFileList = new ArrayList<String>();
            File sdcardDir = Environment.getExternalStorageDirectory();
            // A one-element array lets the recursive walk start with the storage root at depth 0.
            File files[] = {sdcardDir};

            extractFilenames(files, targetFileList, 0);

            // When nothing matches, the entries from any earlier call stay in place, and false is
            // returned.
            if (targetFileList.size() != 0) {
                CharSequence[] fileEntries = new CharSequence[targetFileList.size()];
                CharSequence[] fullFileEntries = new CharSequence[targetFileList.size()];
                String fullFilename;

                for (int i = 0; i < targetFileList.size(); i++) {
                    fullFilename = targetFileList.get(i);
                    // A path with no slash gives lastIndexOf -1, so the substring starts at 0 and
                    // keeps the whole string.
                    fileEntries[i] = fullFilename.substring(fullFilename.lastIndexOf("/") + 1);
                    fullFileEntries[i] = fullFilename;
                }

                setEntries(fileEntries);
                setEntryValues(fullFileEntries);

                found = true;
            }
        }
        return found;
    }

    /**
     * Depth-first walk. For each directory, its matching files are added before its subdirectories
     * are searched. The check 3 >= depth scans depths 0 to 3, four levels in all, so the call with
     * depth 4 adds nothing.
     */
    private void extractFilenames(File files[], ArrayList<String> filenames, int depth){
        if (3 >= depth) {
            for (File file: files) {
                if (file.isDirectory()) {
                    String path = file.getAbsolutePath();
                    String[] targetFilenames = file.list(new FilenameFilter() {
                        public boolean accept(File dir, String filename) {
                            boolean toAccept = false;

                            // The filter depends on getKey(). The CA key accepts .crt, .cer and
                            // .der; the proxy key accepts those and .kpc; any other key accepts
                            // .p12 and .kw. Names are lower-cased first, so "CA.CRT" also matches.
                            if ("trustedCAPref".equalsIgnoreCase(getKey())) {
                                if (filename.toLowerCase().endsWith(".crt") ||
                                    filename.toLowerCase().endsWith(".cer") ||
                                    filename.toLowerCase().endsWith(".der")) {
                                    toAccept = true;
                                }
                            }
                            else if ("proxyCertPref".equalsIgnoreCase(getKey())) {
                                if (filename.toLowerCase().endsWith(".crt") ||
                                    filename.toLowerCase().endsWith(".der") ||
                                    filename.toLowerCase().endsWith(".cer") ||
                                    filename.toLowerCase().endsWith(".kpc")) {
                                    toAccept = true;
                                }
                            }
                            else {
                                if (filename.toLowerCase().endsWith(".p12") ||
                                    filename.toLowerCase().endsWith(".kw")) {
                                    toAccept = true;
                                }
                            }

                            return toAccept;
                        }
                    });

                    // File.list returns null when the entry cannot be listed. That directory's
                    // subdirectories are then not searched either.
                    if (targetFilenames != null) {
                        for (String targetFileName: targetFilenames) {
                            filenames.add(path + "/" + targetFileName);
                        }

                        // Only subdirectories are passed on. Plain files were already handled by
                        // the name filter above.
                        File newFiles[] = file.listFiles(new FileFilter() {
                            public boolean accept(File pathname) {
                                return pathname.isDirectory();
                            }
                        });
                        // Each level adds one to depth, so the walk stops below depth 3.
                        extractFilenames(newFiles, filenames, depth + 1);
                    }
                }
            }
        }
    }

    @Override
    protected boolean callChangeListener(Object newValue) {
        // newValue is the entry value, which is the full path set by populateCertFileList.
        CharSequence chosenCertFile = (CharSequence)newValue;

        mFilename = chosenCertFile.toString();
        File file = new File("", mFilename);

        if ("trustedCAPref".equalsIgnoreCase(getKey())) {
            try {
                // false sends the certificate to the CA store. On the proxy branch below, true
                // sends it to the proxy store. A missing file only prints the stack trace, and
                // nothing is imported.
                importDERFile(mFilename, new FileInputStream(file), false);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        else if ("proxyCertPref".equalsIgnoreCase(getKey())) {
            try {
                importDERFile(mFilename, new FileInputStream(file), true);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        else {
            // Account files are checked for existence first. The stream is handed on, and it is
            // closed either by importAccountDataFromStream or by the password dialog's dismiss
            // listener.
            if (file.exists() == true) {
                try {
                    FileInputStream fileStream = new FileInputStream(file);
                    importAccountDataFromStream(mFilename, fileStream);
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // refresh the file list
        populateCertFileList();

        // Always true, so ListPreference stores the chosen path even when the import failed.
        // onDialogClosed then decides, based on isFieldSet, whether to restore the earlier value.
        return true;
    }


    /**
     * Reads one certificate and stores it in the proxy store or the CA store. Returns {common
     * name, alias} only when the certificate was newly stored. Returns null when parsing or
     * hashing fails, when the store is not written, when an exception is caught, or when the
     * alias already exists; in the last case an error dialog names the file if a filename was
     * given.
     */
    public String[] importDerFromStream(String filename, InputStream is, boolean isProxy) {
        String[] certInfo = null;

        try {
            KeyStoreManager truststore = null;
            // isProxy picks the key store: the proxy store when true, the CA store when false.
            if (isProxy)
                truststore = KeyStoreManager.getInstance(mContext, KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PROXY);
            else
                truststore = KeyStoreManager.getInstance(mContext, KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_CA);
            X509Certificate cert = CertUtil.certFromStream(is);
            // The stream is closed as soon as the certificate has been read, before the null
            // checks that follow.
            is.close();
            if (cert == null)
                return null;

            // The alias is a hash of the DER encoding. The same certificate taken from two
            // different files gives the same alias, so the second import lands in the else branch
            // below.
            String hashAlias = CertUtil.generateCertHash(cert.getEncoded());
            if (hashAlias == null)
                return null;

            KeyStore.Entry entry = new KeyStore.TrustedCertificateEntry(cert);
            if (truststore.hasEntry(hashAlias) == false) {
                // A false result from storeEntry ends the import with null, so no preference is
                // added.
                if (!truststore.storeEntry(null, hashAlias, entry))
                    return null;
                String commonName = CertUtil.getCertSubjectCN(cert);
                // Falling back to the alias keeps the title and the first element of the result
                // non-null.
                if (commonName == null) {
                    commonName = hashAlias;
                }
                certInfo = new String[2];
                certInfo[0] = commonName;
                certInfo[1] = hashAlias;
            }
            else {
                if (filename != null) {
                    // Only the base name appears in the message. For "/sdcard/x/ca.crt" it shows
                    // "ca.crt".
                    String baseName = filename.substring(filename.lastIndexOf("/") + 1);
                    Utils.showErrorDialog(mContext,
                                          mContext.getString(R.string.alertFileExistTitle),
                                          String.format(mContext.getString(R.string.alertFileExist), baseName));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return certInfo;
    }

    /**
     * Does nothing when importDerFromStream returns null. On success it adds a DisplayCertificate,
     * keyed by alias and titled by common name, to the "displayProxyCerts" or "displayCAs" group.
     * It then messages the service, records the file under "fileToDelete", and sets isFieldSet.
     */
    void importDERFile(String filename, InputStream is, boolean isProxy) {
        String[] certInfo = importDerFromStream(filename, is, isProxy);
        if (certInfo != null) {
            String certCommonName = certInfo[0];
            String certAlias = certInfo[1];

            String prefKey;
            if (isProxy)
                prefKey = "displayProxyCerts";
            else
                prefKey = "displayCAs";
            
            PreferenceManager mgr = getPreferenceManager();
            PreferenceGroup prefGrp = (PreferenceGroup)mgr.findPreference(prefKey);
            DisplayCertificate certDialog = new DisplayCertificate(mContext);

            // The order comes from the store type's ordinal: the proxy type for proxy
            // certificates, the CA type otherwise.
            certDialog.setOrder(isProxy ? KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PROXY.ordinal() : KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_CA.ordinal());
            certDialog.setKey(certAlias);
            certDialog.setDialogLayoutResource(R.layout.certificate_view);
            certDialog.setPositiveButtonText(R.string.buttonOK);
            certDialog.setNegativeButtonText(null);
            certDialog.setTitle(certCommonName);
            prefGrp.addPreference(certDialog);
            
            mServiceMessenger.msgToService(ServiceMessenger.TYPE_ACCOUNT_CHANGE, null);
            // A null filename skips the fileToDelete record, but the rest of the success steps
            // still run.
            if (filename != null)
                Settings.setStringPrefValue(mContext, "fileToDelete", filename);
            
            isFieldSet = true;
        } 
    }

    private void setAccountPreference(AccountInfo acctInfo, boolean isPKCS7) {
        // store the account settings into the temporary PrivateKeyEntry
        // so that when the user presses the save button in account settings
        // UI, the new settings can take effect.
        AccountView.mPrivateKey = acctInfo.privEntry;
        AccountView.mProxyCerts = acctInfo.proxyCerts;

        setAccountInfoExtra(acctInfo.extraSettings);

        PreferenceManager mgr = getPreferenceManager();
        Preference pref = mgr.findPreference("tmpNamePref");
        ((CertificateImporter)pref).setValue(acctInfo.username);
        pref.setSummary(acctInfo.username);
        ((CertificateImporter)pref).notifyChanged();
        pref = mgr.findPreference("tmpDomainPref");
        ((CertificateImporter)pref).setValue(acctInfo.serverdomain);
        pref.setSummary(acctInfo.serverdomain);
        ((CertificateImporter)pref).notifyChanged();
        pref = mgr.findPreference("tmpActivePref");
        ((CheckBoxPreference)pref).setChecked(true);

        // The same subject string is used as both the key and the title of the new display
        // preference.
        String certSubject = acctInfo.username + "@" + acctInfo.serverdomain;
        PreferenceGroup prefGrp = (PreferenceGroup)mgr.findPreference("displayCert");
        DisplayCertificate certDialog = new DisplayCertificate(mContext);

        certDialog.setOrder(KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PRIVATE.ordinal());
        certDialog.setKey(certSubject);
        certDialog.setDialogLayoutResource(R.layout.certificate_view);
        certDialog.setPositiveButtonText(R.string.buttonOK);
        certDialog.setNegativeButtonText(null);
        certDialog.setTitle(certSubject);
        certDialog.setCertificate((X509Certificate)acctInfo.privEntry.getCertificate());
        // Clearing the group first leaves only the newly imported certificate on display.
        prefGrp.removeAll();
        prefGrp.addPreference(certDialog);

        if (mListener != null) {
            mListener.onSuccessListener(isPKCS7);
        }
    }

    /**
     * Returns true only when the importer yields account data. An IllegalArgumentException
     * propagates, and importAccountDataFromStream treats it as a cue to try PKCS12 with a
     * password. This path sets neither isFieldSet nor fileToDelete.
     */
    private boolean importAccountFromPKCS7Stream(BufferedInputStream is)  throws IOException, IllegalArgumentException {
        boolean importStatus = false;

        PKCS7Importer importer = new PKCS7Importer(mContext);

        AccountInfo acctInfo = importer.importFromStream(is);
        if (acctInfo != null) {
            setAccountPreference(acctInfo, true);
            importStatus = true;
        }

        return importStatus;
    }

    /**
     * A wrong password propagates as WrongPasswordException, so the password dialog can retry. A
     * null result shows a failure toast. Success applies the account, records mFilename for
     * deletion when it is set, and sets isFieldSet.
     */
    private void importAccountFromPKCS12Stream(BufferedInputStream is, String password)  throws PKCS12Importer.WrongPasswordException {
        PKCS12Importer importer = new PKCS12Importer(mContext);

        AccountInfo acctInfo = importer.importFromStream(is, password);
        if (acctInfo == null) {
            Toast.makeText(mContext,
                           mContext.getString(R.string.alertAcctImportFailed),
                           Toast.LENGTH_SHORT).show();
        }
        else {
            setAccountPreference(acctInfo, false);
            if (mFilename != null)
                Settings.setStringPrefValue(mContext, "fileToDelete", mFilename);

            isFieldSet = true;
        }
    }

    /**
     * Writes an EditTextPreference found by key. When isPassword is true, the summary shows a
     * fixed mask instead of the value.
     */
    private void setAccountPreference(String key, String value, boolean isPassword) {
        PreferenceManager mgr = getPreferenceManager();
        EditTextPreference editTextPref = (EditTextPreference)mgr.findPreference(key);
        editTextPref.setText(value);
        editTextPref.setSummary(isPassword ? "******" : value);
    }

    /**
     * These overloads write to AccountView.mGlobalSettings rather than to a preference on this
     * screen.
     */
    private void setSharedPreference(String key, String value) {
        AccountView.mGlobalSettings.putString(key, value);
    }

    private void setSharedPreference(String key, boolean value) {
        AccountView.mGlobalSettings.putBoolean(key, value);
    }

    /**
     * Maps each Bundle key against the OIDs in Constants. The realm and password go to the
     * tmpRealmPref and tmpPassPref preferences; the ICE, STUN and TURN values go to the global
     * settings. Keys that match none of the listed OIDs, such as the certificate OIDs, are
     * ignored.
     */
    private void setAccountInfoExtra(Bundle extra) {
        Set<String> keys = extra.keySet();
        Iterator<String> iterate = keys.iterator();
        while (iterate.hasNext()) {
            String key = iterate.next();
            if (key.equals(Constants.oid_sip_realm)) {
                setAccountPreference("tmpRealmPref", extra.getString(key), false);
            }
            else if (key.equals(Constants.oid_sip_password)) {
                setAccountPreference("tmpPassPref", extra.getString(key), true);
            }
            else if (key.equals(Constants.oid_ice_enabled)) {
                // The ICE flag is read with getBoolean, so a value of another type reads as false.
                setSharedPreference("iceEnabled", extra.getBoolean(key));
            }
            else if (key.equals(Constants.oid_stun_server)) {
                setSharedPreference("stunServer", extra.getString(key));
            }
            else if (key.equals(Constants.oid_turn_server)) {
                setSharedPreference("turnServer", extra.getString(key));
            }
            else if (key.equals(Constants.oid_turn_user)) {
                setSharedPreference("turnUsername", extra.getString(key));
            }
            else if (key.equals(Constants.oid_turn_realm)) {
                setSharedPreference("turnRealm", extra.getString(key));
            }
            else if (key.equals(Constants.oid_turn_password)) {
                setSharedPreference("turnPassword", extra.getString(key));
            }
        }
    }

    /**
     * The real OK handler is installed in onShow, after the dialog has been shown. Because it
     * replaces the default handler, a click no longer dismisses the dialog by itself, so a wrong
     * password leaves the dialog open for another try.
     */
    private void showPasswordDialog(String filename, final BufferedInputStream is) {
        LayoutInflater factory = LayoutInflater.from(mContext);
        final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null);
        final Animation shakeAnim = AnimationUtils.loadAnimation(mContext, R.anim.shake);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setTitle(mContext.getString(R.string.alertEnterPassword) + " " + filename);
        dialogBuilder.setView(textEntryView);
        // A null listener is used here because the handler is attached in onShow through
        // getButton.
        dialogBuilder.setPositiveButton(R.string.buttonOK, null);
        dialogBuilder.setNegativeButton(R.string.buttonCancel, null);

        AlertDialog dialog = dialogBuilder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                final EditText passwordField = (EditText)textEntryView.findViewById(R.id.password_edit);

                // Show keyboard
                InputMethodManager inputMgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT asks for the soft keyboard on the password field as soon as the
                // dialog appears.
                inputMgr.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);

                Button okButton = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    // Counts wrong passwords for this dialog. With ++count <= 3, attempts 1, 2 and
                    // 3 shake and clear the field; the fourth wrong attempt shows the failure
                    // toast and closes the dialog.
                    int count = 0;

                    @Override
                    public void onClick(View view) {
                        try {
                            // Rewinds to the mark set in importAccountDataFromStream, so every
                            // attempt reads from the start of the data.
                            is.reset();
                            importAccountFromPKCS12Stream(is, passwordField.getText().toString());
                            dialog.dismiss();
                        } catch (PKCS12Importer.WrongPasswordException e) {
                            if (++count <= 3) {
                                passwordField.startAnimation(shakeAnim);
                                passwordField.setText("");
                            }
                            else {
                                // The upper limit of wrong password has been reached. 
                                // Consider it as an invalid account file.
                                Toast.makeText(mContext, mContext.getString(R.string.alertAcctImportFailed), Toast.LENGTH_SHORT).show();
                                dialog.dismiss();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            dialog.dismiss();
                        }
                    }
                });
            }

        });
        // Every way out (success, Cancel, the attempt limit or an IOException) dismisses the
        // dialog. This listener therefore closes the stream the dialog was given.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    if (is != null)
                        is.close();
                }
                catch (IOException e){
                    e.printStackTrace();
                }
            }           
        });

        dialog.show();
    }

    /**
     * There are three outcomes. A successful PKCS7 import closes the stream. An
     * IllegalArgumentException rewinds the stream and hands it to the password dialog, leaving it
     * open. Any other failure closes the stream and, when a filename is known, shows an error
     * dialog chosen by account state.
     */
    private void importAccountDataFromStream(String filename, InputStream ins) {
        boolean invalidPkcs7 = false;
        boolean importFailed = false;
        // Wrapping in a BufferedInputStream gives mark and reset support whatever the source
        // stream is.
        BufferedInputStream bis = new BufferedInputStream(ins);

        // The mark allows a rewind after the PKCS#7 attempt, which reads the whole file, so it
        // has no limit.
        bis.mark(Integer.MAX_VALUE);
        try {
            if (!importAccountFromPKCS7Stream(bis))
                importFailed = true;
        } catch (IOException e) {
            e.printStackTrace();
            importFailed = true;
        } catch (IllegalArgumentException e) {
            invalidPkcs7 = true;
        }
        if (invalidPkcs7 == false) {
            // Only the password dialog reads on, and closes the stream when it goes.
            try {
                bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (invalidPkcs7 == true) {
            // Only the base name goes into the dialog title. For "/sdcard/a/id.p12" this is
            // "id.p12".
            String baseName = (filename != null) ? filename.substring(filename.lastIndexOf("/") + 1) : filename;
            try {
                bis.reset();
                showPasswordDialog(baseName, bis);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if ((importFailed == true) && (filename != null)) {
            // Message choice: no account and no private key gives Error1; no account with a key
            // gives Error2; an account without a key gives Error3; an account with a key gives
            // Error2.
            AccountData accountData = AccountData.getInstance(mContext);
            if (accountData.noAccount() == true) {
                if (AccountRequestGenerator.getPrivateKey(mContext) == null) {
                    Utils.showErrorDialog(mContext,
                                          mContext.getString(R.string.alertAcctSetupErrorTitle),
                                          mContext.getString(R.string.alertAcctSetupError1));
                }
                else {
                    Utils.showErrorDialog(mContext,
                                          mContext.getString(R.string.alertAcctSetupErrorTitle),
                                          mContext.getString(R.string.alertAcctSetupError2));
                }
            }
            else if (AccountRequestGenerator.getPrivateKey(mContext) == null) {
                Utils.showErrorDialog(mContext,
                                      mContext.getString(R.string.alertAcctSetupErrorTitle),
                                      mContext.getString(R.string.alertAcctSetupError3));
            }
            else {
                Utils.showErrorDialog(mContext,
                                      mContext.getString(R.string.alertAcctSetupErrorTitle),
                                      mContext.getString(R.string.alertAcctSetupError2));
            }
        }
    }

    public void importAccountDataFromUri(Uri uri) {
        try {
            InputStream ins;
            String filename;

            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                filename = Utils.getFilenameFromUri(mContext.getContentResolver(), uri);
                if (filename == null)
                    filename = "unknown";
                ins = mContext.getContentResolver().openInputStream(uri);
            }
            else {
                filename = uri.getLastPathSegment();
                URL url = new URL(uri.toString());
                URLConnection uconn = url.openConnection();
                ins = uconn.getInputStream();
            }

            // mFilename is not set on this path, so fileToDelete after a PKCS12 import depends on
            // an earlier list choice.
            importAccountDataFromStream(filename, ins);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
