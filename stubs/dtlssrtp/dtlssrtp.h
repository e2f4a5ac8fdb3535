/*
 * Shared declarations of the "dtlssrtp" stand-in library (see engine.c): a stand-in for the
 * maker's SIP and DTLS-SRTP engine, which cannot be had.
 */
#ifndef DTLSSRTP_H
#define DTLSSRTP_H

#include <jni.h>
#include <openssl/evp.h>

extern JavaVM *jvm;

/*
 * Runs fn(env, arg) on the engine thread, after the jobs queued before it; or fn(NULL, arg), to
 * free arg, if a new state machine drops it.
 */
void post(void (*fn)(JNIEnv *env, void *arg), void *arg);
/* Prints and clears a pending Java exception; returns 1 if there was one. */
int ck(JNIEnv *env);

jbyteArray to_jbytes(JNIEnv *env, const void *p, int n);
/* A malloc'd copy of the array with a 0 byte after its bytes (n, if given, gets their count); NULL
 * for a null array. */
void *from_jbytes(JNIEnv *env, jbyteArray a, int *n);
/* The key of a PKCS#8 DER encoding, or NULL. */
EVP_PKEY *pkcs8_key(const unsigned char *p, long n);

#endif
