/*
 * Reads a PKCS#12 file into an AccountInfo in two passes over one buffered stream. The first pass
 * loads it as a KeyStore through the "BC" provider, takes the private key entry and derives user
 * name and server domain from its certificate's address. The second pass rewinds the stream,
 * re-parses the raw PFX and decrypts its encrypted-data sections to collect the secret bags, which
 * the KeyStore view does not expose. Those bags fill the proxy certificate list and a settings
 * Bundle keyed by OID string.
 */
package com.melletra.keywe;

import android.content.Context;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class PKCS12Importer {
	/**
	 * Compared as an exact string with the IOException message, so it must match word for word
	 * what the provider reports when the MAC check fails.
	 */
	private static final String WRONG_PASSWORD_MESSAGE = "PKCS12 key store mac invalid - wrong password or corrupted file.";
	Context mContext;
	public PKCS12Importer(Context ctx) {
		mContext = ctx;
	}
	
	public class WrongPasswordException extends Exception {
		private static final long serialVersionUID = 1L;

		WrongPasswordException (String message) {
			super (message);
		}
	}
	
	/**
	 * Returns null when the certificate gives no usable address or the user name cannot be
	 * decoded. Throws WrongPasswordException only on a MAC failure. Other exceptions are printed,
	 * and acctInfo is returned as it stood, which is null if the failure came before it was
	 * created.
	 */
	public AccountInfo importFromStream(BufferedInputStream is, String password) throws WrongPasswordException {
		AccountInfo acctInfo = null;
		KeyStore.PrivateKeyEntry privEntry = null;
		KeyStore credStore;
		String decodedUsername = null;
		X509Certificate cert = null;
		
		try {
			credStore = KeyStore.getInstance("PKCS12", Security.getProvider("BC"));

			String entryAlias;
			KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection(password.toCharArray());
			credStore.load(is, passwordProtection.getPassword());

			// If several aliases hold private key entries, the last one enumerated wins; other
			// entry kinds are skipped, and cert stays null when none is found.
			for (Enumeration<String> aliases = credStore.aliases(); aliases.hasMoreElements();) {
				entryAlias = aliases.nextElement();
				KeyStore.Entry entry = credStore.getEntry(entryAlias, passwordProtection);
				if (entry instanceof KeyStore.PrivateKeyEntry) {
					privEntry = (KeyStore.PrivateKeyEntry) entry;
					cert = (X509Certificate) privEntry.getCertificate(); 
				}
			}
			
			String addressUrl = CertUtil.getCertSubjectAltName(cert);
			if (addressUrl == null) {
				addressUrl = CertUtil.getCertSubjectCN(cert);
			}
			
			if (addressUrl == null || addressUrl.indexOf('@') <= 0)
				return null;
			
			String[] subjectInfo = addressUrl.split("@");	
			decodedUsername = subjectInfo[0];
			
			// Only non-niap builds decode the user name part of the address.
			String packageName = mContext.getApplicationContext().getPackageName();
			if (!packageName.endsWith("niap")) {
				decodedUsername = CertUtil.getDecodedName (mContext, subjectInfo[0]);
			}

			if (decodedUsername == null)
				return null;
			
			acctInfo = new AccountInfo();
			acctInfo.username = decodedUsername;
			acctInfo.serverdomain = subjectInfo[1];
			acctInfo.privEntry = privEntry;
			
			// The second pass needs the raw PFX from its first byte. The caller must have marked
			// the stream at its start with a read limit covering the whole file; otherwise reset
			// throws IOException.
			is.reset();
			loadMelletraProprietarySafeBags (is, passwordProtection.getPassword(), acctInfo);
						
			is.close();
		} catch (IOException e) {
			if (WRONG_PASSWORD_MESSAGE.equals(e.getMessage())) {
				throw new WrongPasswordException ("Password incorrect");
			}
			
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (UnrecoverableEntryException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return acctInfo;
	}

    /**
     * The explicit [0] tag of the secret bag is unwrapped first. Only UTF-8 and IA5 strings are
     * read; any other type yields null.
     */
    private String getDerString(DERTaggedObject obj) {
    	String string = null;
    	
    	ASN1Primitive strObj = obj.getObject();
    	if (strObj instanceof DERUTF8String) 
    		string = ((DERUTF8String) strObj).toString();
    	else if (strObj instanceof DERIA5String)
    		string = ((DERIA5String) strObj).toString();
    	return string;
    }
    
	/**
	 * OIDs ending 2.1, 2.2 and 2.5 to 2.9 are stored as strings, null if the value is not a
	 * supported string type. 2.4 is stored as a boolean, 2.3 is appended to the proxy list, and
	 * any other OID is ignored.
	 */
	private void saveObjectWithOid (ArrayList<byte[]> proxyCerts, Bundle extra, String oid, DERTaggedObject obj) {

		if (oid.equals("1.3.6.1.4.1.14421.2.1")) {
			extra.putString (oid, getDerString(obj));
		} else if (oid.equals("1.3.6.1.4.1.14421.2.2")) {
			extra.putString (oid, getDerString(obj));
		} else if (oid.equals("1.3.6.1.4.1.14421.2.3")) {
			// A non-octet value throws IllegalArgumentException, which reaches the catch-all in
			// importFromStream rather than the IOException handler below.
			ASN1OctetString val = DEROctetString.getInstance(obj.getObject());
			proxyCerts.add(val.getOctets());
		}  else if (oid.equals("1.3.6.1.4.1.14421.2.4")) {
			ASN1Boolean val = DERBoolean.getInstance(obj.getObject());
			extra.putBoolean(oid,val.isTrue());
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
		}
		
	}
    
	/**
	 * Walks Pfx, then the authSafe octet string, then the AuthenticatedSafe, then its
	 * ContentInfos. acctInfo always gets a list and a Bundle, possibly empty. An IOException,
	 * including a wrapped decryption failure, stops parsing but keeps what was collected before
	 * it.
	 */
	private void loadMelletraProprietarySafeBags (BufferedInputStream bufIn, char[] password, AccountInfo acctInfo) {
		Bundle extra = new Bundle();
		ArrayList<byte[]> proxyCerts = new ArrayList<byte[]>();
		byte[] decryptedData;
		try {
			ASN1InputStream bIn = new ASN1InputStream(bufIn);
			ASN1Sequence obj = (ASN1Sequence)bIn.readObject();
			Pfx bag = Pfx.getInstance(obj);
	        ContentInfo info = bag.getAuthSafe();
	        ContentInfo  contentInfos[] = AuthenticatedSafe.getInstance((ASN1Sequence)new ASN1InputStream(new ByteArrayInputStream(((ASN1OctetString)info.getContent()).getOctets())).readObject()).getContentInfo();

	        for (int i = 0; i != contentInfos.length; i++) {
	            // Plain data sections, such as the one holding the exporter's key bag, are
	            // skipped.
	            if (!(contentInfos[i].getContentType().equals(PKCSObjectIdentifiers.encryptedData)))
	            	continue;

            	EncryptedData encryptedData = EncryptedData.getInstance((ASN1Sequence)contentInfos[i].getContent());
            	// Uses the KeyStore password, so every encrypted-data section must share it.
            	decryptedData = decryptData(encryptedData.getEncryptionAlgorithm(), encryptedData.getContent().getOctets(), password);
            	ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(decryptedData));

            	ASN1Sequence seq = (ASN1Sequence)aIn.readObject();

            	for (int j = 0; j != seq.size(); j++)
                {
                	SafeBag safeBag = SafeBag.getInstance((ASN1Sequence)seq.getObjectAt(j));
                	if (safeBag.getBagId().equals(PKCSObjectIdentifiers.secretBag)) {
                		// The value is the inner SafeBag the exporter wrote: element 0 is the OID,
                		// element 1 the tagged value. Other bag types, such as certificate bags,
                		// are ignored.
                		DERSequence sequence = (DERSequence)safeBag.getBagValue();
                		ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)sequence.getObjectAt(0);
                		DERTaggedObject object = (DERTaggedObject)sequence.getObjectAt(1);
                		saveObjectWithOid (proxyCerts, extra, oid.getId(), object);
                	}
                }
            	aIn.close();	            
	        }
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		acctInfo.proxyCerts = proxyCerts;
		acctInfo.extraSettings = extra;
	}

	/**
	 * The algorithm OID string serves directly as the algorithm name for the "BC" SecretKeyFactory
	 * and Cipher. The key spec carries only the password, and salt and iteration count come in at
	 * init. Every failure is rethrown as IOException.
	 */
	private byte[] decryptData(
	            AlgorithmIdentifier      algId,
	            byte[]                  data,
	            char[] 			password) throws IOException {
		
		String algorithm = algId.getAlgorithm().getId();
		PKCS12PBEParams pbeParams = PKCS12PBEParams.getInstance((ASN1Sequence)algId.getParameters());
		PBEKeySpec pbeSpec = new PBEKeySpec(password);	        
		
	    try
	    {
	    SecretKeyFactory keyFact = SecretKeyFactory.getInstance(algorithm, "BC");	    	
	        // In PKCS12PBEParams, getIV returns the salt.
	        PBEParameterSpec defParams = new PBEParameterSpec(
	                        pbeParams.getIV(),
	                        pbeParams.getIterations().intValue());

	        SecretKey k = keyFact.generateSecret(pbeSpec);
	        Cipher cipher = Cipher.getInstance(algorithm, "BC");

	        cipher.init(Cipher.DECRYPT_MODE, k, defParams);	        
	        return cipher.doFinal(data);
	    }
	    catch(Exception e)
	    {
	    	throw new IOException("exception decrypting data - " + e.toString());
	    }
	}
}
