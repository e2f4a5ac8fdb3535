/*
 * Builds an encoded PKCS#10 certificate request, signed with SHA384withECDSA, from the key stored
 * under one fixed alias in the private key store. The request's subject holds the app name and the
 * default locale. Static helpers return that stored key, either as an object or as encoded bytes,
 * and delete it.
 */
package com.melletra.keywe;

import android.content.Context;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;

public class AccountRequestGenerator {
	private Context mContext;

	private static final String mKeyAlias = "registrationKey";
	/**
	 * With app name A and a default locale of language en and country US, String.format gives
	 * "CN=A User on Android [en-US]".
	 */
	private static final String mSubject = "CN=%1$s User on Android [%2$s]";

	public AccountRequestGenerator(Context context) {
		mContext = context;
	}

	/**
	 * Returns null when no key could be made and saved, or when signing fails, since the checked
	 * exceptions are only logged.
	 */
	public byte[] generateRequest() {
		PKCS10CertificationRequest encodeRequest = null;
		KeyPair keys = getKeyPair();
		if (keys == null)
			return null;
		
		X500Principal subjectName = new X500Principal(
				String.format(mSubject, mContext.getString(R.string.app_name), 
						Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry()));
		try {
			encodeRequest = new PKCS10CertificationRequest("SHA384withECDSA", subjectName, keys.getPublic(), null, keys.getPrivate());
		} catch (InvalidKeyException e) {
            e.printStackTrace();
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	} catch (NoSuchProviderException e) {
    		e.printStackTrace();
    	} catch (SignatureException e) {
    		e.printStackTrace();
    	}
	    return (encodeRequest == null) ? null : encodeRequest.getEncoded();
	}
	
	/**
	 * The public half comes from the certificate stored with the key. Null when there is no key.
	 */
	private KeyPair getKeyPair() {
		KeyStore.PrivateKeyEntry keyEntry = KeyStoreManager.getPrivateKey(mContext, mKeyAlias);
		if (keyEntry == null)
			return null;
		return new KeyPair(keyEntry.getCertificate().getPublicKey(), keyEntry.getPrivateKey());
	}

	/**
	 * Null when no entry exists under the request alias.
	 */
	public static PrivateKey getRequestPrivateKey(Context context) {
		KeyStoreManager keystore = KeyStoreManager.getInstance(context, KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PRIVATE);
		KeyStore.PrivateKeyEntry keyEntry = keystore.getEntry(mKeyAlias, mKeyAlias);
		return (keyEntry == null) ? null : keyEntry.getPrivateKey();
	}
	
	/**
	 * Takes an Object and casts it, so a non-Context argument throws ClassCastException. Returns
	 * the key's getEncoded bytes, or null when no entry exists.
	 */
	public static byte[] getPrivateKey(Object appCtx) {
		Context context = (Context) appCtx;
		byte[] keyBytes = null;
		KeyStoreManager keystore = KeyStoreManager.getInstance(context, KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PRIVATE);
		KeyStore.PrivateKeyEntry keyEntry = keystore.getEntry(mKeyAlias, mKeyAlias);
		if (keyEntry != null) {
			PrivateKey key = keyEntry.getPrivateKey();
			keyBytes = key.getEncoded();
		}
		return keyBytes;
	}

	public static void deleteRequestKey(Context ctx) {
		KeyStoreManager keystore = KeyStoreManager.getInstance(ctx, KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PRIVATE);
		keystore.deleteEntry(mKeyAlias);
	}
}
