/*
 * Packs an account's certificate, private key, extra certificate blobs and settings into a
 * password-protected PKCS#12 byte array. The certificate bag, one secret bag per proxy certificate
 * and one per Bundle entry all go into a single encrypted-data section. The private key goes into
 * a plain data section as a key bag that is itself encrypted. One password drives the triple-DES
 * PBE encryption of both and the integrity MAC.
 */
package com.melletra.keywe;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;

public class PKCS12Exporter {
	Context mContext;
	public PKCS12Exporter(Context ctx) {
		mContext = ctx;
	}
	
	/**
	 * Maps byte[] to an octet string, String to a UTF-8 string and Boolean to a boolean; any other
	 * type, including null, adds nothing. The inner SafeBag pairs the OID with the value and is
	 * wrapped as a secretBag's value, so a reader finds a sequence of the OID then the value under
	 * an explicit [0] tag.
	 */
	private void addToSafebag (ArrayList<PKCS12SafeBag> safebags, String stringOID, Object o) {
		DERObjectIdentifier oid;
		ASN1Encodable bagObj = null;
		if (o instanceof byte[])
			bagObj = new DEROctetString((byte[]) o);
		else if (o instanceof String)
			bagObj = new DERUTF8String((String) o);
		
		else if (o instanceof Boolean)
			bagObj = new DERBoolean((Boolean) o);
		
		if (bagObj != null) {
			oid = new DERObjectIdentifier(stringOID);
			SafeBag safebag = new SafeBag (DERObjectIdentifier.getInstance(oid), bagObj);
			SafeBag safebagWrap = new SafeBag (DERObjectIdentifier.getInstance(PKCSObjectIdentifiers.secretBag), SafeBag.getInstance(safebag));
			safebags.add(new PKCS12SafeBag(safebagWrap));

		}
	}

	/**
	 * Each blob becomes its own secret bag under the OID ending 2.3, in list order.
	 */
	private void addProxyCerts (ArrayList<PKCS12SafeBag> safebags, ArrayList<byte[]> proxyCerts)  {
		if (proxyCerts == null)
			return;
		
		byte[] record;

		for (Iterator iterate = proxyCerts.iterator(); iterate.hasNext();) {
			record = (byte[]) iterate.next();			
			addToSafebag (safebags, "1.3.6.1.4.1.14421.2.3", record);
		}		
	}
	
	private void addExtra (ArrayList<PKCS12SafeBag> safebags, Bundle extra) {
		if (extra == null)
			return;
				
		String record;
		
		Set<String> keys = extra.keySet();
		
		// Key order follows the Bundle's key set, which has no defined order. getBoolean yields
		// false for a missing or non-boolean value; getString yields null for a non-string value,
		// and addToSafebag then drops that entry.
		for (Iterator iterate = keys.iterator(); iterate.hasNext();) {
			record = (String)iterate.next();
						
			if (record.equals("1.3.6.1.4.1.14421.2.4"))
				addToSafebag (safebags, record, extra.getBoolean(record));
			else
				addToSafebag (safebags, record, extra.getString(record));
		}	
		
	}
	
	public byte[] export (AccountInfo acctInfo, char[] keystorePwd) {
		
		PKCS12PfxPduBuilder pfxPduBuilder = null;
		PKCS12PfxPdu pfx = null;
		byte [] result = null;
		        
		
		ArrayList<PKCS12SafeBag> safebags = new ArrayList<PKCS12SafeBag>();
		
		// Reused for the encrypted-data section and the key bag, so both share one password and
		// algorithm.
		OutputEncryptor encryptor = new BcPKCS12PBEOutputEncryptorBuilder(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,new CBCBlockCipher(new DESedeEngine())).build(keystorePwd);
        try
        {
        	JcaPKCS12SafeBagBuilder certBagBuilder = new JcaPKCS12SafeBagBuilder((X509Certificate) acctInfo.privEntry.getCertificate());
        	JcaPKCS12SafeBagBuilder keyBagBuilder = new JcaPKCS12SafeBagBuilder(acctInfo.privEntry.getPrivateKey(),encryptor);
            
        	safebags.add (certBagBuilder.build());
        	

        	if (acctInfo.proxyCerts != null)
        		addProxyCerts (safebags, acctInfo.proxyCerts);
        	if (acctInfo.extraSettings != null)
        		addExtra (safebags, acctInfo.extraSettings);
            
        	PKCS12SafeBag[] p12safebags = safebags.toArray(new PKCS12SafeBag[safebags.size()]);
            
        	pfxPduBuilder = new PKCS12PfxPduBuilder();
            // The importer's secret-bag reader looks only in encrypted-data sections, so these
            // bags must go here.
            pfxPduBuilder.addEncryptedData(encryptor, p12safebags);
            pfxPduBuilder.addData(keyBagBuilder.build());     
            
            // The MAC covers the whole PFX with the same password; a mismatch is what the importer
            // reports as a wrong password.
            pfx = pfxPduBuilder.build(new BcPKCS12MacCalculatorBuilder(), keystorePwd);
            	            
            result = pfx.toASN1Structure().getEncoded();
        } catch (IOException e) {
			e.printStackTrace();
		} catch (PKCSException e) {
			e.printStackTrace();
		}
        // Null when building or encoding failed; the exception is only printed.
        return result;
	}
}
