/*
 * The key, CMS and enrollment natives of the "dtlssrtp" stand-in (see engine.c), which stands in
 * for the maker's SIP and DTLS-SRTP engine: KeyStoreManager.generateECCKey and
 * PKCS7Importer.decryptEnvelopedData through OpenSSL, Welcome.sendSmsAccountRequest answered as the
 * sign-in service would (a code derived from the request), and ProvisionView.sendProvisionRequest
 * as a plain HTTP fetch. The last two answer on the engine thread.
 */
#define _GNU_SOURCE
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>
#include <openssl/bn.h>
#include <openssl/cms.h>
#include <openssl/err.h>
#include <openssl/pem.h>
#include <openssl/x509.h>
#include "dtlssrtp.h"

jbyteArray to_jbytes(JNIEnv *env, const void *p, int n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);

	if (a)
		(*env)->SetByteArrayRegion(env, a, 0, n, p);
	return a;
}

void *from_jbytes(JNIEnv *env, jbyteArray a, int *n)
{
	int len = a ? (*env)->GetArrayLength(env, a) : 0;
	char *p = a ? calloc(1, len + 1) : NULL;

	if (p)
		(*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *) p);
	if (n)
		*n = len;
	return p;
}

EVP_PKEY *pkcs8_key(const unsigned char *p, long n)
{
	PKCS8_PRIV_KEY_INFO *p8 = d2i_PKCS8_PRIV_KEY_INFO(NULL, &p, n);
	EVP_PKEY *k = p8 ? EVP_PKCS82PKEY(p8) : NULL;

	PKCS8_PRIV_KEY_INFO_free(p8);
	return k;
}

/* {PKCS#8 DER of a new P-256 key, DER of a certificate of its public key, self-signed} */
JNIEXPORT jobjectArray JNICALL Java_com_melletra_keywe_KeyStoreManager_generateECCKey(JNIEnv *env,
		jclass cls, jobject ctx)
{
	EVP_PKEY *k = EVP_EC_gen("P-256");
	X509 *x = X509_new();
	BIGNUM *serial = BN_new();
	PKCS8_PRIV_KEY_INFO *p8 = k ? EVP_PKEY2PKCS8(k) : NULL;
	unsigned char *key = NULL, *cert = NULL, id[EVP_MAX_MD_SIZE];
	unsigned int nid;
	int nkey = -1, ncert = -1, i;
	char cn[17];
	jobjectArray r = NULL;

	if (p8 && x && serial && BN_rand(serial, 63, BN_RAND_TOP_ANY, BN_RAND_BOTTOM_ANY)
			&& X509_set_version(x, 2) && BN_to_ASN1_INTEGER(serial, X509_get_serialNumber(x))
			&& X509_gmtime_adj(X509_getm_notBefore(x), 0)
			&& X509_gmtime_adj(X509_getm_notAfter(x), 20L * 365 * 86400) && X509_set_pubkey(x, k)
			&& X509_pubkey_digest(x, EVP_sha256(), id, &nid)) {
		for (i = 0; i < 8; i++)	/* named after its key */
			sprintf(cn + 2 * i, "%02x", id[i]);
		X509_NAME_add_entry_by_txt(X509_get_subject_name(x), "CN", MBSTRING_ASC,
				(unsigned char *) cn, -1, -1, 0);
		X509_set_issuer_name(x, X509_get_subject_name(x));
		if (X509_sign(x, k, EVP_sha256())) {
			nkey = i2d_PKCS8_PRIV_KEY_INFO(p8, &key);
			ncert = i2d_X509(x, &cert);
		}
	}
	if (nkey > 0 && ncert > 0) {
		r = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "[B"), NULL);
		(*env)->SetObjectArrayElement(env, r, 0, to_jbytes(env, key, nkey));
		(*env)->SetObjectArrayElement(env, r, 1, to_jbytes(env, cert, ncert));
	}
	OPENSSL_clear_free(key, nkey > 0 ? nkey : 0);
	OPENSSL_free(cert);
	PKCS8_PRIV_KEY_INFO_free(p8);
	BN_free(serial);
	X509_free(x);
	EVP_PKEY_free(k);
	return r;
}

/*
 * The content of CMS enveloped data, decrypted with the key of the account request (alias
 * "registrationKey"); null if that does not decrypt it. Input that is not CMS throws
 * IllegalArgumentException.
 */
JNIEXPORT jbyteArray JNICALL Java_com_melletra_keywe_PKCS7Importer_decryptEnvelopedData(JNIEnv *env,
		jobject self, jobject ctx, jbyteArray input)
{
	int n, nk;
	unsigned char *in = from_jbytes(env, input, &n), *kb;
	const unsigned char *p = in;
	CMS_ContentInfo *cms = in ? d2i_CMS_ContentInfo(NULL, &p, n) : NULL;
	jclass gen;
	jbyteArray k = NULL;
	EVP_PKEY *key = NULL;
	BIO *out;
	char *data;
	jbyteArray r = NULL;

	free(in);
	ERR_clear_error();
	if (!cms) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"),
				"not CMS");
		return NULL;
	}
	gen = (*env)->FindClass(env, "com/melletra/keywe/AccountRequestGenerator");
	if (gen)
		k = (*env)->CallStaticObjectMethod(env, gen, (*env)->GetStaticMethodID(env, gen, "getPrivateKey",
				"(Ljava/lang/Object;)[B"), ctx);
	if ((*env)->ExceptionCheck(env)) {	/* it goes on to the caller */
		CMS_ContentInfo_free(cms);
		return NULL;
	}
	if ((kb = from_jbytes(env, k, &nk))) {
		key = pkcs8_key(kb, nk);
		OPENSSL_cleanse(kb, nk);
		free(kb);
	}
	out = BIO_new(BIO_s_mem());
	if (key && CMS_decrypt(cms, key, NULL, NULL, out, 0))
		r = to_jbytes(env, data, BIO_get_mem_data(out, &data));
	ERR_clear_error();
	BIO_free(out);
	EVP_PKEY_free(key);
	CMS_ContentInfo_free(cms);
	return r;
}

/* ---- enrollment: answered on the engine thread ---- */

static jclass utils;

struct request { char *uri; unsigned char *body; int n; };

/*
 * The sign-in service checks the request (a PEM PKCS#10) and answers with a code the user sends
 * back by SMS: here the first bytes of a SHA-256 over the service's URI and the request.
 */
static void sms_answer(JNIEnv *env, void *arg)
{
	struct request *q = arg;
	BIO *b = BIO_new_mem_buf(q->body, q->n);
	X509_REQ *req = PEM_read_bio_X509_REQ(b, NULL, NULL, NULL);
	EVP_MD_CTX *md = EVP_MD_CTX_new();
	unsigned char *der = NULL, h[EVP_MAX_MD_SIZE];
	char code[9];
	int n;
	jstring s = NULL;

	if (env && req && X509_REQ_verify(req, X509_REQ_get0_pubkey(req)) == 1 && (n = i2d_X509_REQ(req, &der)) > 0
			&& EVP_DigestInit_ex(md, EVP_sha256(), NULL) && EVP_DigestUpdate(md, q->uri, strlen(q->uri))
			&& EVP_DigestUpdate(md, der, n) && EVP_DigestFinal_ex(md, h, NULL)) {
		snprintf(code, sizeof code, "%02X%02X%02X%02X", h[0], h[1], h[2], h[3]);
		s = (*env)->NewStringUTF(env, code);
	}
	ERR_clear_error();
	if (env)
		(*env)->CallStaticVoidMethod(env, utils, (*env)->GetStaticMethodID(env, utils, "sendSMS",
				"(Ljava/lang/Object;Ljava/lang/String;)V"), NULL, s);
	OPENSSL_free(der);
	EVP_MD_CTX_free(md);
	X509_REQ_free(req);
	BIO_free(b);
	free(q->uri);
	free(q->body);
	free(q);
}

JNIEXPORT void JNICALL Java_com_melletra_keywe_Welcome_sendSmsAccountRequest(JNIEnv *env, jobject self,
		jobject ctx, jbyteArray smsUri, jbyteArray request)
{
	struct request *q = calloc(1, sizeof *q);

	if (!utils)
		utils = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/melletra/keywe/Utils"));
	q->uri = from_jbytes(env, smsUri, NULL);
	q->body = from_jbytes(env, request, &q->n);
	if (!q->uri)
		q->uri = strdup("");
	post(sms_answer, q);
}

/* The body of a plain HTTP GET of uri ("http://host[:port][/path]"), if it answers 200; or NULL. */
static char *http_get(const char *uri)
{
	char host[256], port[8] = "80", path[1024] = "/", *buf = NULL, *body = NULL, *e;
	struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *ai = NULL;
	size_t size = 0;
	FILE *f;
	ssize_t n;
	int s = -1;

	if (sscanf(uri, "http://%255[^:/]:%7[0-9]%1023s", host, port, path) < 2
			&& sscanf(uri, "http://%255[^/]%1023s", host, path) < 1)
		return NULL;
	if (getaddrinfo(host, port, &hints, &ai) || (s = socket(ai->ai_family, SOCK_STREAM, 0)) < 0
			|| connect(s, ai->ai_addr, ai->ai_addrlen) || dprintf(s,
			"GET %s HTTP/1.0\r\nHost: %s\r\nConnection: close\r\n\r\n", path, host) < 0)
		goto done;
	f = open_memstream(&buf, &size);
	while ((n = read(s, host, sizeof host)) > 0)
		fwrite(host, 1, n, f);
	fclose(f);
	if (!strncmp(buf, "HTTP/1.", 7) && strlen(buf) > 12 && !strncmp(buf + 9, "200", 3)
			&& (body = strstr(buf, "\r\n\r\n"))) {
		body = strdup(body + 4);
		for (e = body + strlen(body); e > body && (e[-1] == '\n' || e[-1] == '\r'); )
			*--e = 0;
	}
done:
	if (s >= 0)
		close(s);
	if (ai)
		freeaddrinfo(ai);
	free(buf);
	return body;
}

/* The provisioning server answers "enrollEmail;smsNumber;smsUri", handed to Utils.setEnrollmentInfo. */
static void provision_answer(JNIEnv *env, void *uri)
{
	char *body = env ? http_get(uri) : NULL;

	if (env)
		(*env)->CallStaticVoidMethod(env, utils, (*env)->GetStaticMethodID(env, utils, "setEnrollmentInfo",
				"(Ljava/lang/Object;Ljava/lang/String;)V"), NULL, body ? (*env)->NewStringUTF(env, body) : NULL);
	free(body);
	free(uri);
}

JNIEXPORT void JNICALL Java_com_melletra_keywe_ProvisionView_sendProvisionRequest(JNIEnv *env,
		jobject self, jobject service, jbyteArray appuri, jbyteArray logo)
{
	if (!utils)
		utils = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/melletra/keywe/Utils"));
	post(provision_answer, from_jbytes(env, appuri, NULL));
}
