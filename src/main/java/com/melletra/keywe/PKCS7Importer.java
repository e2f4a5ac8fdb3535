/*
 * Imports an account from an enveloped message. importFromStream reads the whole stream into
 * memory, decryptEnvelopedData yields a DER plaintext, parseEnvelopedData splits it into proxy
 * certificates and a settings Bundle, and getAccountInfo completes the account. The plaintext is a
 * sequence of (OID, value) pairs with untagged values. The certificate comes from the settings
 * under the OID ending 2.10 and is paired with the private key from AccountRequestGenerator, not
 * one read from the input.
 */
package com.melletra.keywe;

import android.content.Context;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERUTF8String;

public class PKCS7Importer {
	Context mContext;
	public PKCS7Importer(Context ctx) {
		mContext = ctx;
	}
	
    /**
     * Values here are untagged, so the object itself is tested; only UTF-8 and IA5 strings are
     * read, anything else yields null.
     */
    private String getDerString(ASN1Object obj) {
    	String string = null;
    	
    	if (obj instanceof DERUTF8String) 
    		string = ((DERUTF8String) obj).toString();
    	else if (obj instanceof DERIA5String)
    		string = ((DERIA5String) obj).toString();
    	return string;
    }
    
	/**
	 * Octet and boolean values of the wrong type are skipped rather than failing. The OID ending
	 * 2.10 keeps its raw bytes for getAccountInfo to parse as the certificate. String OIDs still
	 * store null when the value is not a supported string type.
	 */
	private void saveObjectWithOid (ArrayList<byte[]> proxyCerts, Bundle extra, String oid, ASN1Object obj) {

		if (oid.equals("1.3.6.1.4.1.14421.2.1")) {
			extra.putString (oid, getDerString(obj));
		} else if (oid.equals("1.3.6.1.4.1.14421.2.2")) {
			extra.putString (oid, getDerString(obj));
		} else if (oid.equals("1.3.6.1.4.1.14421.2.3")) {
			if (obj instanceof ASN1OctetString) {
				proxyCerts.add(((ASN1OctetString)obj).getOctets());
			}
		}  else if (oid.equals("1.3.6.1.4.1.14421.2.4")) {
			if (obj instanceof ASN1Boolean) {
				extra.putBoolean(oid,((ASN1Boolean)obj).isTrue());
			}
		} else if (oid.equals("1.3.6.1.4.1.14421.2.5")) {
			extra.putString (oid, getDerString(obj));
		} else if (oid.equals("1.3.6.1.4.1.14421.2.6")) {
			extra.putString (oid, getDerString(obj));
		} else if (oid.equals("1.3.6.1.4.1.14421.2.7")) {
			extra.putString (oid, getDerString(obj));
		} else if (oid.equals("1.3.6.1.4.1.14421.2.8")) {
			extra.putString (oid, getDerString(obj));
		} else if (oid.equals("1.3.6.1.4.1.14421.2.9")) {
			extra.putString (oid, getDerString(obj));
		} else if (oid.equals("1.3.6.1.4.1.14421.2.10")) {
			if (obj instanceof ASN1OctetString) {
				extra.putByteArray(oid, ((ASN1OctetString)obj).getOctets());
			}
		}
		
	}

	/**
	 * Returns false only when reading the DER fails, leaving acctInfo untouched. A top-level value
	 * that is not a sequence gives empty results and true. Non-sequence elements are skipped; each
	 * pair must hold an OID then a value, or the casts throw ClassCastException, which is not
	 * caught here.
	 */
	private boolean parseEnvelopedData (byte[] inputData, AccountInfo acctInfo) {
		Bundle extra = new Bundle();
		ArrayList<byte[]> proxyCerts = new ArrayList<byte[]>();
				
        ASN1InputStream inStream = new ASN1InputStream (new ByteArrayInputStream (inputData));
        try {
			ASN1Primitive asn1Obj = inStream.readObject();
	
			if (asn1Obj instanceof ASN1Sequence) {
				ASN1Sequence sequence = (ASN1Sequence)asn1Obj;
				
				for (int i = 0; i != sequence.size(); i++) {
					ASN1Encodable encodable = sequence.getObjectAt(i);
					if (encodable instanceof ASN1Sequence) {
						ASN1Sequence seq = (ASN1Sequence)encodable;
						ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)seq.getObjectAt(0);
						ASN1Object object = (ASN1Object)seq.getObjectAt(1);
						saveObjectWithOid (proxyCerts, extra, oid.getId(), object);
					}
				}
			}
			
			inStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		acctInfo.proxyCerts = proxyCerts;
		acctInfo.extraSettings = extra;
        return true;
	}
	
	/**
	 * Reads 4096-byte chunks until end of stream, so the whole input sits in memory; the stream is
	 * left open.
	 */
	private byte []getByteArrayFromStream (BufferedInputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] inputData = new byte[4096];
		int bytesRead;
		
		while (true)
		{
			bytesRead = is.read(inputData, 0, inputData.length);
			if (bytesRead == -1)
				break;
			bos.write(inputData, 0, bytesRead);
		}
		
		return bos.toByteArray();
	}
	
	/**
	 * Fills in and returns the same acctInfo, or returns null if the certificate bytes are missing
	 * or unparsable, the address lacks a non-empty user part, no request key exists, or the user
	 * name cannot be decoded.
	 */
	private AccountInfo getAccountInfo (AccountInfo acctInfo) {
		
		byte [] certData = acctInfo.extraSettings.getByteArray("1.3.6.1.4.1.14421.2.10");
		if (certData == null) 
			return null;
		
		InputStream instream  = new ByteArrayInputStream (certData);
		X509Certificate cert = CertUtil.certFromStream (instream);
		try {
			instream.close ();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (cert == null)
			return null;
		
		String addressUrl = CertUtil.getCertSubjectAltName(cert);
		if (addressUrl == null) {
			addressUrl = CertUtil.getCertSubjectCN(cert);
		}
		
		if (addressUrl == null || addressUrl.indexOf('@') <= 0)
			return null;
		
		PrivateKey privKey = AccountRequestGenerator.getRequestPrivateKey (mContext);			
		if (privKey == null) {
			return null;
		}
		
		String[] subjectInfo = addressUrl.split("@");	
		String decodedUsername = subjectInfo[0];
		
		// Only non-niap builds decode the user name part of the address.
		String packageName = mContext.getApplicationContext().getPackageName();
		if (!packageName.endsWith("niap")) {
			decodedUsername = CertUtil.getDecodedName (mContext, subjectInfo[0]);
		}

		if (decodedUsername == null)
			return null;
		
		acctInfo.username = decodedUsername;
		acctInfo.serverdomain = subjectInfo[1];
		// The chain holds only the imported certificate.
		acctInfo.privEntry = new KeyStore.PrivateKeyEntry(privKey,    
                new java.security.cert.Certificate[]{cert});
	
		return acctInfo;
		
	}
			
	/**
	 * Stream read errors propagate as IOException; failed decryption, parsing or account
	 * completion yields null.
	 */
	public AccountInfo importFromStream(BufferedInputStream is) throws IOException, IllegalArgumentException {
		AccountInfo acctInfo = null;
				
		byte [] inputData = getByteArrayFromStream (is);
		if (inputData == null)
			return null;
		
		byte[] decryptedData = decryptEnvelopedData (mContext, inputData);
		if (decryptedData == null)
			return null;
		
		acctInfo = new AccountInfo();
		
		if (!parseEnvelopedData (decryptedData, acctInfo))
			return null;
		
		return getAccountInfo (acctInfo);
	}
	
    /**
     * Implemented in native code through JNI; a null result ends the import with null.
     */
    private native byte[] decryptEnvelopedData (Object context, byte[] input);
}
