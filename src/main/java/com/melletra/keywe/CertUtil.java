/*
 * Certificate helpers that read X.509 certificates from streams and raw resources, pull the
 * subject common name and the first URI alternative name, hash encoded bytes with SHA-1 into a hex
 * string, build a PKIX chain against given trust anchors, and render an Authority Information
 * Access extension as text. addCertToStoreFromRes chains several of them: certFromStream parses
 * the resource, generateCertHash derives the alias, and the certificate goes into the proxy
 * keystore unless that alias already exists. Most failures are caught inside the methods, which
 * then return null or partial text, so callers must check results.
 */
package com.melletra.keywe;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class CertUtil {

	/**
	 * Returns the first CN value of the subject, so a subject "CN=a, CN=b" gives "a"; it returns
	 * null when there is no CN or encoding fails.
	 */
	public static String getCertSubjectCN(X509Certificate cert) {

		String subjectCN = null;
		try {

			X500Name x500name = X500Name.getInstance(PrincipalUtil.getSubjectX509Principal(cert));
			if (x500name != null) {
				RDN cnList[] = x500name.getRDNs(BCStyle.CN);
				if ((cnList != null) && (cnList.length > 0)) {
					// getFirst takes the first attribute, because an RDN can hold several values.
					subjectCN = IETFUtils.valueToString(cnList[0].getFirst().getValue());
				}
			}
		} catch (CertificateEncodingException e) {
			subjectCN = null;
			e.printStackTrace();
		}

		return subjectCN;
	}

	public static String getCertSubjectAltName(X509Certificate cert) {
		String altName = null;

		try {

			Collection<List<?>> altNames = X509ExtensionUtil.getSubjectAlternativeNames(cert);
			for (List<?> item : altNames) {
				// Each alternative name comes as a two-element list: an Integer name type, then
				// its value.
				Integer type = (Integer) item.get(0);
				Object value = item.get(1);
				switch (type) {
				// uniformResourceIdentifier: the first one found is used
				case GeneralName.uniformResourceIdentifier:
					altName = (String) value;
					Uri uri = Uri.parse(altName);
					// The URI is turned into an address by ContactUtil, and that result is
					// returned as is. Other name types such as DNS or email are skipped, so a
					// certificate without a URI entry gives null.
					altName = ContactUtil.getAddressFromUri(uri);
					return altName;
				}
			}
		} catch (CertificateParsingException e) {
			altName = null;
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * A 20-byte SHA-1 digest becomes 40 lowercase hex characters, used as the keystore alias in
	 * addCertToStoreFromRes.
	 */
	public static String generateCertHash(byte[] cert) {
		String resultHash = null;
		byte[] msgDigest = null;
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("SHA-1");
			md.update(cert);
		} catch (Exception ex) {}

		// md is null only when SHA-1 could not be obtained, and then the result is null.
		if (md != null) {
			msgDigest = md.digest();
			resultHash = new String(Hex.encode(msgDigest));
		}

		return resultHash;
	}

	/**
	 * Reads one certificate through the "BC" provider and leaves the stream open for the caller to
	 * close. Returns null on a parse error or when that provider is absent.
	 */
	public static X509Certificate certFromStream(InputStream ins) {
		CertificateFactory certFact = null;
		X509Certificate retCert = null;

		BufferedInputStream bis = new BufferedInputStream(ins);
		try {
			certFact = CertificateFactory.getInstance("X.509", "BC");
			retCert = (X509Certificate) certFact.generateCertificate(bis);
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}

		return retCert;
	}

	public static String getDecodedName(Context ctx, String name) {
		String decodedName = null;

		try {
			// Malformed Base64 throws IllegalArgumentException, which leaves the result null. The
			// bytes become a String in the platform default charset.
			byte[] decoded = Base64.decode(name, Base64.DEFAULT);
			decodedName = new String(decoded);
		} catch (IllegalArgumentException ex) {
		}

		return decodedName;
	}

	@SuppressWarnings("unchecked")
	public static List<Certificate> buildCertPath(List<Certificate> certs, Set<TrustAnchor> trustAnchor) {
		List<Certificate> validated = new ArrayList<Certificate>();

		X509CertSelector selector = new X509CertSelector();
		selector.setCertificate((X509Certificate) certs.get(0));

		try {
			CollectionCertStoreParameters storeParams = new CollectionCertStoreParameters(certs);
			CertStore store = CertStore.getInstance("Collection", storeParams, "BC");

			PKIXBuilderParameters buildParams = new PKIXBuilderParameters(trustAnchor, selector);
			buildParams.addCertStore(store);
			// With revocation off, no CRL or OCSP check is made during the build.
			buildParams.setRevocationEnabled(false);

			CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", "BC");
			PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(buildParams);

			CertPath path = result.getCertPath();
			Iterator i = path.getCertificates().iterator();
			while (i.hasNext()) {
				validated.add((X509Certificate) i.next());
			}
			// The anchor's certificate is appended after the built path, so leaf and intermediate
			// certs with a root anchor give [leaf, intermediate, root].
			validated.add(result.getTrustAnchor().getTrustedCert());
		} catch (Exception ex) {
			validated = null;
		}

		return validated;
	}

	/**
	 * Expects the raw extension value: a DER OCTET STRING that wraps the AIA sequence, hence the
	 * two-stage decode. Each access description becomes one line, such as "OCSP URI:x" followed by
	 * a newline and "CA Issuers URI:y".
	 */
	public static String getAIAExtension(byte[] aiaExt) {

		StringBuffer uris = new StringBuffer();

		try {
			ByteArrayInputStream bs = new ByteArrayInputStream(aiaExt);
			ASN1InputStream ais = new ASN1InputStream(bs);
			ASN1InputStream oct_ais = new ASN1InputStream(((DEROctetString) ais.readObject()).getOctets());

			AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(oct_ais.readObject());
			for (AccessDescription access : aia.getAccessDescriptions()) {
				if (uris.length() > 0)
					uris.append("\n");
				// An unrecognised access method gets no label, so its line starts with " URI:".
				if (AccessDescription.id_ad_caIssuers.equals(access.getAccessMethod())) {
					uris.append("CA Issuers");
				} else if (AccessDescription.id_ad_ocsp.equals(access.getAccessMethod())) {
					uris.append("OCSP");
				}
				GeneralName uri = access.getAccessLocation();
				if (uri.getTagNo() == GeneralName.uniformResourceIdentifier) {
					uris.append(" URI:");
					uris.append(((ASN1String) uri.getName()).getString());
				}
			}
			oct_ais.close();
			ais.close();
			bs.close();
		} catch (IOException e) {
			// On IOException the text built so far is returned, and the streams are left unclosed.
			e.printStackTrace();
		}

		return uris.toString();
	}

	public static void addCertToStoreFromRes(Context ctx, int rid) {
	
		InputStream is = ctx.getResources().openRawResource(rid);

		try {
			KeyStoreManager truststore = KeyStoreManager.getInstance(ctx,
					KeyStoreManager.KeyStoreType.CERTSTORE_TYPE_PROXY);
			X509Certificate cert = CertUtil.certFromStream(is);
			is.close();

			if (cert != null) {
				String hashAlias = CertUtil.generateCertHash(cert.getEncoded());
				if (hashAlias != null) {
					KeyStore.Entry entry = new KeyStore.TrustedCertificateEntry(cert);
					// The existing entry is kept when the alias is already present, so loading the
					// same resource twice stores it once.
					if (!truststore.hasEntry(hashAlias)) {
						truststore.storeEntry(null, hashAlias, entry);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
