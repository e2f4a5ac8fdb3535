package com.melletra.keywe;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Keeps keys and certificates in UBER keystores from the BC provider, one app-private file per
 * KeyStoreType, and moves older BKS files over on first open.
 */
public class KeyStoreManager {
	private static final String UBER_PASSWORD_PREF = "uberPasswordString";

	private static final String PROVIDER_NAME = "BC";

	private static final String KS_FORMAT_UBER = "UBER";
	private static final String KS_FORMAT_BKS = "BKS";

	private static final String PRIVATE_STORE_FILE = "keystore";
	private static final String PRIVATE_STORE_PREF = "keystoreProtectionString";

	private static final String CA_STORE_FILE = "truststore";
	private static final String CA_STORE_PREF = "truststoreProtectionString";

	private static final String PROXY_STORE_FILE = "proxycertstore";
	private static final String PROXY_STORE_PREF = "proxycertstoreProtectionString";

	private static KeyStoreManager gCAStore = null;
	private static KeyStoreManager gProxyStore = null;

	/**
	 * Returns the encoded private key kept under "tmpMmsKey:<account>". Repeated calls return the
	 * same key until storeCMSKey moves it.
	 */
	public static byte[] generateNewCMSKey(Context ctxt, String account) {
		String tmpMmsAlias = "tmpMmsKey:" + account;
		KeyStore.PrivateKeyEntry newEntry = getPrivateKey(ctxt, tmpMmsAlias);
		if (newEntry == null) // no key could be made or saved
			return null;
		PrivateKey KEKpriv = newEntry.getPrivateKey();
		return KEKpriv.getEncoded();

	}

	public static boolean storeCMSKey(Context ctxt, String account) {
		boolean result = false;
		String tmpMmsAlias = "tmpMmsKey:" + account;
		String mmsAlias = "mmsKey:" + account;

		KeyStoreManager keyStore = KeyStoreManager.getInstance(ctxt, KeyStoreType.CERTSTORE_TYPE_PRIVATE);
		// The alias is also passed as the entry password, as in every call in this class.
		KeyStore.PrivateKeyEntry newEntry = keyStore.getEntry(tmpMmsAlias, tmpMmsAlias);
		// Store under the new alias before deleting the old one, so a failure between the two
		// still leaves the key under one alias. Each call rewrites the whole file.
		if (newEntry != null && keyStore.storeEntry(mmsAlias, mmsAlias, newEntry)) {
			keyStore.deleteEntry(tmpMmsAlias);
			result = true;
		}
		return result;
	}

	public static byte[] getCMSKeyForAccount(Context ctxt, String account) {
		byte[] cmsPrivateKey = null;
		String mmsAlias = "mmsKey:" + account;
		KeyStoreManager keyStore = KeyStoreManager.getInstance(ctxt, KeyStoreType.CERTSTORE_TYPE_PRIVATE);
		KeyStore.PrivateKeyEntry keyEntry = keyStore.getEntry(mmsAlias, mmsAlias);
		if (keyEntry != null) {
			cmsPrivateKey = keyEntry.getPrivateKey().getEncoded();
		}
		return cmsPrivateKey;
	}

	public static boolean hasCMSKeyForAccount(Context ctxt, String account) {
		String mmsAlias = "mmsKey:" + account;
		return hasPrivateKeyEntry(ctxt, mmsAlias);
	}

	/**
	 * Creates and persists a new EC key pair the first time an alias is asked for. Returns null
	 * when no key could be made or saved.
	 */
	public static KeyStore.PrivateKeyEntry getPrivateKey(Context ctxt, String accountKey) {
		KeyStoreManager keyStore = KeyStoreManager.getInstance(ctxt, KeyStoreType.CERTSTORE_TYPE_PRIVATE);
		KeyStore.PrivateKeyEntry entry = keyStore.getEntry(accountKey, accountKey);
		if (entry == null) {
			entry = generateKeyPair(ctxt);
			if (entry != null && !keyStore.storeEntry(accountKey, accountKey, entry))
				entry = null; // a key that is not saved is not handed out
		}
		return entry;
	}

	public static boolean hasPrivateKeyEntry(Context mContext, String accountKey) {
		KeyStoreManager keyStore = KeyStoreManager.getInstance(mContext, KeyStoreType.CERTSTORE_TYPE_PRIVATE);
		return keyStore.hasEntry(accountKey);
	}

	public enum KeyStoreType {
		CERTSTORE_TYPE_CA, CERTSTORE_TYPE_PROXY, CERTSTORE_TYPE_PRIVATE
	}

	private KeyStore mKeystore;
	private String mKeystoreFormat;
	private String mKeystoreFile;
	private String mBksProtectionPrefKey;
	private Context mContext;

	/**
	 * CA and PROXY managers are cached per process. PRIVATE gets a new instance, and so a fresh
	 * read of its file, on every call. The application context keeps cached objects from holding
	 * an Activity and gives every instance the same lock object.
	 */
	public static synchronized KeyStoreManager getInstance(Context context, KeyStoreType type) {
		KeyStoreManager retStore = null;
		Context appcontext = context.getApplicationContext();
		switch (type) {
		case CERTSTORE_TYPE_CA:
			if (gCAStore == null) {
				gCAStore = new KeyStoreManager(appcontext, type);
			}
			retStore = gCAStore;
			break;
		case CERTSTORE_TYPE_PROXY:
			if (gProxyStore == null) {
				gProxyStore = new KeyStoreManager(appcontext, type);
			}
			retStore = gProxyStore;
			break;
		case CERTSTORE_TYPE_PRIVATE:
			retStore = new KeyStoreManager(appcontext, type);
			break;
		}
		return retStore;
	}

	private static String getBksPrefKey(KeyStoreType type) {
		String retVal = null;
		switch (type) {
		case CERTSTORE_TYPE_CA:
			retVal = CA_STORE_PREF;
			break;
		case CERTSTORE_TYPE_PROXY:
			retVal = PROXY_STORE_PREF;
			break;
		case CERTSTORE_TYPE_PRIVATE:
			retVal = PRIVATE_STORE_PREF;
			break;
		}
		return retVal;
	}

	/**
	 * A null format gives the legacy BKS name. "UBER" appends a suffix, e.g. "keystore" becomes
	 * "keystore_UBER".
	 */
	private static String getFilename(KeyStoreType type, String keystoreFormat) {
		String retVal = null;
		if (keystoreFormat == null) {
			switch (type) {
			case CERTSTORE_TYPE_CA:
				retVal = CA_STORE_FILE;
				break;
			case CERTSTORE_TYPE_PROXY:
				retVal = PROXY_STORE_FILE;
				break;
			case CERTSTORE_TYPE_PRIVATE:
				retVal = PRIVATE_STORE_FILE;
				break;
			}
		} else {
			switch (type) {
			case CERTSTORE_TYPE_CA:
				retVal = CA_STORE_FILE;
				if (KS_FORMAT_UBER.equals(keystoreFormat)) {
					retVal += "_"+KS_FORMAT_UBER;
				}
				break;
			case CERTSTORE_TYPE_PROXY:
				retVal = PROXY_STORE_FILE;
				if (KS_FORMAT_UBER.equals(keystoreFormat)) {
					retVal += "_"+KS_FORMAT_UBER;
				}
				break;
			case CERTSTORE_TYPE_PRIVATE:
				retVal = PRIVATE_STORE_FILE;
				if (KS_FORMAT_UBER.equals(keystoreFormat)) {
					retVal += "_"+KS_FORMAT_UBER;
				}
				break;
			}
		}
		return retVal;
	}

	private KeyStoreManager(Context context, KeyStoreType type) {
		mContext = context;
		mBksProtectionPrefKey = getBksPrefKey(type);

		// first try to load UBER
		String pString = Settings.getStringPrefValueWithDefault(mContext, mBksProtectionPrefKey, "");

		// An empty per-type pref means no legacy BKS password is left, so the UBER file is used. A
		// missing file still loads as an empty store, so a fresh install stays on this path.
		if (pString.length() == 0) {
			mKeystoreFormat = KS_FORMAT_UBER;
			mKeystoreFile = getFilename(type, mKeystoreFormat);
			mKeystore = loadKeystore(mKeystoreFormat, mKeystoreFile);

			if (mKeystore != null) { // we have the uber keystore we need
				return;
			}
		}
		// falling through we'll assume it's using the old BKS keystore

		String oldKeystoreFile = getFilename(type, null);
		// Must run before the pref is cleared below, because getPasswordString returns that pref,
		// the BKS password, while it is non-empty.
		KeyStore oldKeystore = loadKeystore(KS_FORMAT_BKS, oldKeystoreFile);
		mKeystore = moveToNewStore(oldKeystore, oldKeystoreFile);
		mKeystoreFormat = KS_FORMAT_UBER;
		mKeystoreFile = oldKeystoreFile +"_"+ KS_FORMAT_UBER;
		// From here getPasswordString falls through to UBER_PASSWORD_PREF. The migrated store
		// exists only in memory until the reloadStore below writes it to the _UBER file.
		Settings.setStringPrefValue(mContext, mBksProtectionPrefKey, ""); // remove
																			// old
																			// pref
		if (mKeystore != null && createPasswordString() == true && reloadStore()) {
			// the keys are in the _UBER file now
			mContext.deleteFile(oldKeystoreFile);
		} else {
			// The copy stopped or was not written: the old file stays in use with its password,
			// and the next start moves it again.
			Settings.setStringPrefValue(mContext, mBksProtectionPrefKey, pString);
			mKeystoreFormat = KS_FORMAT_BKS;
			mKeystoreFile = oldKeystoreFile;
			mKeystore = loadKeystore(mKeystoreFormat, mKeystoreFile);
		}
	}

	// convert the BKS style keystore to the uber style
	private KeyStore moveToNewStore(KeyStore oldStore, String oldStoreFile) {
		// Key entries are opened with the alias, or, for an alias with '@' and no ':', with the
		// text before the last '@' ("user@host" gives "user"). They are saved under the full
		// alias. Certificate entries are copied unprotected. An exception stops the copy and
		// returns null. The old file is left for the caller, to delete once the copy is written.
		KeyStore newStore = null;
		try {
			newStore = KeyStore.getInstance(KS_FORMAT_UBER, PROVIDER_NAME);
			// Loading from null initialises an empty store, which setEntry requires.
			newStore.load(null, null);
			Enumeration<String> eAliases = oldStore.aliases();
			while (eAliases.hasMoreElements()) {
				String alias = eAliases.nextElement();
				if (oldStore.isKeyEntry(alias)) {
					// old entry password is the alias, or the part before the last '@'
					// when the alias has an '@' but no ':'
					String protStr = alias; // assume it's an alias
					if ((-1 == alias.indexOf(":")) && (-1 != alias.indexOf("@"))) {
						protStr = alias.substring(0, alias.lastIndexOf('@'));
					}
					KeyStore.PasswordProtection oldProt = new KeyStore.PasswordProtection(protStr.toCharArray());
					KeyStore.PasswordProtection newProt = new KeyStore.PasswordProtection(alias.toCharArray());
					KeyStore.Entry newEntry = oldStore.getEntry(alias, oldProt);
					newStore.setEntry(alias, newEntry, newProt);
				}
				else{
					KeyStore.Entry entry=oldStore.getEntry(alias,null);
					newStore.setEntry(alias, entry, null);
				}
				oldStore.deleteEntry(alias);
			}
			return newStore;
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnrecoverableEntryException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Checks the per-type legacy pref first, then UBER_PASSWORD_PREF. Returns "" when neither is
	 * set or when unwrapping fails with a checked exception.
	 */
	private String getPasswordString() {
		String retString = Settings.getStringPrefValueWithDefault(mContext, mBksProtectionPrefKey, "");
		if (retString.length() == 0) {
			String encryptedData = "";
			retString = "";
			synchronized (mContext) {
				encryptedData = Settings.getStringPrefValueWithDefault(mContext, UBER_PASSWORD_PREF, "");
				if (encryptedData.length() != 0) {
					byte[] raw = Base64.decode(encryptedData);
					// 32 bytes is what createPasswordString stores unwrapped, and any other length
					// is taken as skw.wrap output. The result is Base64 of a 20-byte SHA-1, 28
					// characters, so a changed UUID makes the stores unreadable.
					if (raw.length == 32) { // plain random key, hashed with the device UUID
						try {
							MessageDigest md = MessageDigest.getInstance("SHA-1");
							md.update(raw);
							md.update(Settings.getUUID(mContext).getBytes());
							byte[] kh = md.digest();
							retString = new String(Base64.encode(kh));
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						}
					} else { // raw is wrapped password
						try {
							SecretKeyWrapper skw = SecretKeyWrapper.getInstance(mContext);
							SecretKey secretKey = skw.unwrap(raw);
							retString = new String(Base64.encode(secretKey.getEncoded()));
							Settings.setBooleanPrefValue(mContext, "kslocked", true); // mark the keystore as locked
						} catch (Exception e) {
							// These failures drop the stored password and the proxy and private
							// UBER files, and the CA file that no password opens any more, then
							// exit. The next start creates a new password and empty stores.
							if((e instanceof IllegalArgumentException) ||
									(e instanceof InvalidKeyException) ||
											(e instanceof IllegalStateException)){
								clearPEK(mContext);
								// kill off the current process
								System.runFinalization();
							    System.exit(0); 
							}
							else if(e instanceof RuntimeException){
								System.runFinalization();
								System.exit(0);
							}
							else{
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		return retString;
	}

	/**
	 * 64 random bytes give 128 hex characters.
	 */
	private String generateRandomBytesInHex() {
		byte[] input = new byte[64];
		SecureRandom random = new SecureRandom();
		random.nextBytes(input);
		return new String(Hex.encode(input));
	}

	
	private byte[] generateRandomBytes32()
	{
		byte[] retVal = new byte[32];
		SecureRandom random = new SecureRandom();
		random.nextBytes(retVal);
		return retVal;
	}
	/**
	 * Resets kslocked, then leaves an existing password untouched. A new one is 32 random bytes,
	 * stored as Base64 either as is or, on LOLLIPOP and later when Utils.isNiapMode holds, wrapped
	 * by SecretKeyWrapper. ksAccess is 0 after a successful wrap and -1 after a failed one.
	 */
	private boolean createPasswordString() { // returns false only if wrapping a new password failed
		// mContext is the application context, so this serialises with loadKeystore and
		// getPasswordString across all instances.
		synchronized (mContext) {
			Settings.setBooleanPrefValue(mContext, "kslocked", false);
			String encryptedData = Settings.getStringPrefValueWithDefault(mContext, UBER_PASSWORD_PREF, "");
			if (encryptedData.length() != 0) {
				return true;
			}
			String password;
			byte[] raw = generateRandomBytes32();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Utils.isNiapMode(mContext)) {
				try {
					SecretKeyWrapper skw = SecretKeyWrapper.getInstance(mContext);
					SecretKey sk = new SecretKeySpec(raw, "AES");
					raw = skw.wrap(sk);
					password = new String(Base64.encode(raw));
					Settings.setStringPrefValue(mContext, UBER_PASSWORD_PREF, password);
					Settings.setBooleanPrefValue(mContext, "kslocked", true); // make sure locked == true
					Settings.setLongPrefValue(mContext, "ksAccess", 0L);
				} catch (Exception e) {
					Settings.setLongPrefValue(mContext, "ksAccess", -1L);
					String msg = e.getClass().getName() + ": " + e.getMessage();
					Intent i = new Intent(mContext, MainTabView.class);
					// Required because mContext is not an Activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("ksAccessMsg", msg);
					mContext.startActivity(i);
					return false;
				}
			} else {
				password = new String(Base64.encode(raw));
				Settings.setStringPrefValue(mContext, UBER_PASSWORD_PREF, password);
			}
		}
		return true;
	}

	/**
	 * A missing file gives an empty loaded store. An IOException keeps the file and returns a
	 * store that was never loaded, so later calls on it throw KeyStoreException.
	 */
	public KeyStore loadKeystore(String ksType, String ksFile) {
		KeyStore ret = null;
		InputStream fileIn = null;
		synchronized (mContext) {
			try {
				ret = KeyStore.getInstance(ksType, PROVIDER_NAME);
				File ksF = mContext.getFileStreamPath(ksFile);
				if (ksF.exists()) {
					char[] password = getPasswordString().toCharArray();
					fileIn = mContext.openFileInput(ksFile);
					ret.load(fileIn, password);
				} else {
					ret.load(null, null);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (IOException e) { // Throw IOException when the keystore is
										// not in the right format or the password is wrong
				e.printStackTrace();
			}
			if (fileIn != null) {
				try {
					fileIn.close();
					fileIn = null;
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
		return ret;
	}

	public void deleteEntry(String alias) {
		try {
			mKeystore.deleteEntry(alias);
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return; // a store that did not load is not written over its file
		}
		reloadStore();
	}

	/**
	 * Saves with getPasswordString and reloads with the same string, so mKeystore matches the
	 * file. Every change to the store goes through here. Returns false if the store was not written.
	 */
	private boolean reloadStore() { // write the store to disk and load it again
		FileOutputStream fileOut;
		try {
			fileOut = mContext.openFileOutput(mKeystoreFile, Context.MODE_PRIVATE);
			mKeystore.store(fileOut, getPasswordString().toCharArray());
			mKeystore = loadKeystore(mKeystoreFormat, mKeystoreFile);
			return true;
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A null accountKey stores the entry unprotected. Otherwise the entry password is the alias in
	 * the UBER format; accountKey is used only for BKS, which the constructor keeps while a move to
	 * UBER has not finished. Returns false if the entry was not saved to the file.
	 */
	public boolean storeEntry(String accountKey, String keyEntryAlias, KeyStore.Entry entry) {
		KeyStore.PasswordProtection prot = null;
		if (accountKey != null) {
			if(KS_FORMAT_BKS.equals(mKeystoreFormat))
			{
				prot = new KeyStore.PasswordProtection(accountKey.toCharArray());
			}
			else
			{
				prot = new KeyStore.PasswordProtection(keyEntryAlias.toCharArray());
			}
		}
		try {
			mKeystore.setEntry(keyEntryAlias, entry, prot);
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return false;
		}
		// reload store with the password
		return createPasswordString() == true && reloadStore();
	}

	/**
	 * Tries the entry password first, then none, so unprotected entries are found too. Returns
	 * null for a missing alias. An alias holding a certificate makes the cast throw
	 * ClassCastException, which is not caught.
	 */
	public KeyStore.PrivateKeyEntry getEntry(String accountKey, String alias) {
		KeyStore.PrivateKeyEntry pke = null;
		KeyStore.PasswordProtection prot = null;
		if (accountKey != null) {
			if(KS_FORMAT_BKS.equals(mKeystoreFormat))
			{
				prot = new KeyStore.PasswordProtection(accountKey.toCharArray());
			}
			else
			{
				prot = new KeyStore.PasswordProtection(alias.toCharArray());
			}
		}
		try {

			pke = (KeyStore.PrivateKeyEntry) mKeystore.getEntry(alias, prot);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnrecoverableEntryException e) {
			// fall back to the unprotected lookup below
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		if (pke == null) {
			// try again without protection
			try {
				pke = (KeyStore.PrivateKeyEntry) mKeystore.getEntry(alias, null);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnrecoverableEntryException e) {
				e.printStackTrace();
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
		}
		return pke;
	}

	public X509Certificate getCertificate(String alias) {
		X509Certificate ret = null;
		try {
			ret = (X509Certificate) mKeystore.getCertificate(alias);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public boolean hasEntry(String alias) {
		boolean ret = false;
		try {
			ret = mKeystore.containsAlias(alias);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public Enumeration<String> aliases() {
		Enumeration<String> ret = Collections.emptyEnumeration(); // none from a store that did not load
		try {
			ret = mKeystore.aliases();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public int size() {
		int ret = 0;
		try {
			ret = mKeystore.size();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Removes only the file and the cached reference. This object's in-memory store is left as is,
	 * and the next getInstance rebuilds from disk.
	 */
	public void deleteStore() {
		synchronized (mContext) {
			mContext.deleteFile(mKeystoreFile);
			if (this.equals(gCAStore)) {
				gCAStore = null;
			} else if (this.equals(gProxyStore)) {
				gProxyStore = null;
			}
		}
	}

	/**
	 * keyData[0] holds the PKCS#8 private key and keyData[1] the certificate. Returns null if the
	 * native call or either parse fails. The private key bytes are zeroed once the key object
	 * exists.
	 */
	private static KeyStore.PrivateKeyEntry generateKeyPair(Context ctxt) {
		KeyStore.PrivateKeyEntry entry = null;
		PrivateKey priv = null;
		Certificate cert = null;
		byte[][] keyData = generateECCKey(ctxt);
		if(keyData == null){
			return null;
		}
		cert = CertUtil.certFromStream(new ByteArrayInputStream(keyData[1]));
		try {
			KeyFactory kf = KeyFactory.getInstance("EC", KeyStoreManager.PROVIDER_NAME);
			PKCS8EncodedKeySpec privKS = new PKCS8EncodedKeySpec(keyData[0]);
			priv = kf.generatePrivate(privKS);
			Arrays.fill(keyData[0], 0, keyData[0].length, (byte) 0);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		if (cert != null && priv != null) {
			entry = new KeyStore.PrivateKeyEntry(priv, new Certificate[] { cert });
		}
		return entry;
	}

	/* Native method returning the PKCS#8 private key and the certificate bytes */
	public static native byte[][] generateECCKey(Object ctxt);

	/**
	 * Uses the same lock as the instance methods. Legacy BKS files are not deleted; the UBER files
	 * are, as no password opens them once the stored one is gone.
	 */
	public static void clearPEK(Context context) {
		Context appcontext = context.getApplicationContext();
		synchronized (appcontext) {
			Settings.removePreference(context, UBER_PASSWORD_PREF);
			SecretKeyWrapper.clearKeyStore();
			appcontext.deleteFile(getFilename(KeyStoreType.CERTSTORE_TYPE_PROXY, "UBER"));
			appcontext.deleteFile(getFilename(KeyStoreType.CERTSTORE_TYPE_PRIVATE, "UBER"));
			appcontext.deleteFile(getFilename(KeyStoreType.CERTSTORE_TYPE_CA, "UBER"));
		}
	}
}
