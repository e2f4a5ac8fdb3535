/*
 * Keeps one shared instance that holds an RSA cipher and the key pair read from the
 * AndroidKeyStore. wrap encrypts a secret key with the public half, and unwrap decrypts it with
 * the private half. Both use the same Cipher, which is set up again on every call and guarded by
 * the instance lock. clearKeyStore drops the instance and the stored entry together, so the next
 * getInstance starts from an empty alias.
 */
package com.melletra.keywe;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

/**
 * Wraps a secret key with an RSA key pair kept in the AndroidKeyStore under one alias, so the
 * wrapped bytes can be stored and only this device unwraps them. The pair is made on first use.
 * A 2048-bit key gives 256 wrapped bytes, never the 32 that KeyStoreManager takes as unwrapped.
 */
public class SecretKeyWrapper {
	private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
	private static final String ALIAS = "SecretKeyWrapper";

	/**
	 * Created lazily under the class lock, and reset only by clearKeyStore.
	 */
	private static SecretKeyWrapper gInstance = null;

	private final Cipher mCipher;
	private final KeyPair mPair;

	/**
	 * Throws what the platform throws when the keystore cannot be loaded or the pair cannot be
	 * made or read.
	 */
	public static synchronized SecretKeyWrapper getInstance(Context context) throws GeneralSecurityException, IOException {
		if (gInstance == null) {
			gInstance = new SecretKeyWrapper(context);
		}
		return gInstance;
	}

	private SecretKeyWrapper(Context context) throws GeneralSecurityException, IOException {
		mCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
		// The AndroidKeyStore takes no stream or password; load(null) only makes it ready to use.
		keyStore.load(null);
		if (!keyStore.containsAlias(ALIAS)) {
			// The pair is made only when the alias is absent, so it lasts across restarts and
			// later instances reuse it.
			generateKeyPair(context);
		}
		// The entry is read back after it is generated instead of being taken from the generator,
		// so both paths end with the same lookup. The null argument means no protection parameter.
		KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(ALIAS, null);
		// The public key comes from the self-signed certificate stored with the entry.
		mPair = new KeyPair(entry.getCertificate().getPublicKey(), entry.getPrivateKey());
	}

	/**
	 * KeyPairGeneratorSpec works from API 18 on. From API 23 the platform turns it into a
	 * KeyGenParameterSpec that allows encryption with PKCS#1 padding.
	 */
	private static void generateKeyPair(Context context) throws GeneralSecurityException {
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		// The certificate is valid from now until 100 years from now.
		end.add(Calendar.YEAR, 100);
		// The subject, serial number and dates only fill in the self-signed certificate that the
		// keystore makes for the pair.
		KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
				.setAlias(ALIAS)
				.setKeySize(2048)
				.setSubject(new X500Principal("CN=" + ALIAS))
				.setSerialNumber(BigInteger.ONE)
				.setStartDate(start.getTime())
				.setEndDate(end.getTime())
				.build();
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", KEYSTORE_PROVIDER);
		gen.initialize(spec);
		// The returned pair is not needed: it is stored under ALIAS, and the constructor reads it
		// from there.
		gen.generateKeyPair();
	}

	public synchronized byte[] wrap(SecretKey key) throws GeneralSecurityException {
		// The cipher is initialized on every call because the same object switches between wrap
		// and unwrap mode.
		mCipher.init(Cipher.WRAP_MODE, mPair.getPublic());
		return mCipher.wrap(key);
	}

	/**
	 * The platform's exceptions pass through unchanged, because KeyStoreManager reacts to their
	 * type: an InvalidKeyException, for example, clears the stores.
	 */
	public synchronized SecretKey unwrap(byte[] blob) throws GeneralSecurityException {
		mCipher.init(Cipher.UNWRAP_MODE, mPair.getPrivate());
		// The recovered bytes are always taken as an AES key.
		return (SecretKey) mCipher.unwrap(blob, "AES", Cipher.SECRET_KEY);
	}

	/**
	 * Deletes the key pair and drops the instance, so the next getInstance makes a new pair. What
	 * was wrapped with the old pair can no longer be unwrapped. Never throws.
	 */
	public static synchronized void clearKeyStore() {
		// The instance is dropped before the delete, so even if deletion fails the next
		// getInstance reads the keystore again.
		gInstance = null;
		try {
			KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
			keyStore.load(null);
			keyStore.deleteEntry(ALIAS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
