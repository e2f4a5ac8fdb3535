/*
 * AUProxy's natives in the "dtlssrtp" stand-in (see engine.c), which stands in for the maker's SIP
 * and DTLS-SRTP engine: with no network, a call's media loops back. What enqueueSendBuffer gets
 * (16-bit mono PCM at 8000 Hz, native byte order) while a net session runs, dequeueReceiveBuffer
 * hands back, never blocking. There is one media path, so the buffer handle (aw) is not needed.
 */
#include <pthread.h>
#include <stdint.h>
#include <string.h>
#include <jni.h>

#define RING 8000	/* samples: one second */

static struct {
	pthread_mutex_t mu;
	short s[RING];
	int head, count;
	jlong session;
} A = {PTHREAD_MUTEX_INITIALIZER};

static void reset(jlong session)
{
	pthread_mutex_lock(&A.mu);
	A.head = A.count = 0;
	A.session = session;
	pthread_mutex_unlock(&A.mu);
}

JNIEXPORT jlong JNICALL Java_com_melletra_keywe_AUProxy_makeBuffers(JNIEnv *env, jobject self,
		jint maxBufSize, jint channels)
{
	pthread_mutex_lock(&A.mu);
	A.head = A.count = 0;
	pthread_mutex_unlock(&A.mu);
	return maxBufSize > 0 ? (jlong) (intptr_t) &A : 0;
}

JNIEXPORT void JNICALL Java_com_melletra_keywe_AUProxy_startNetSession(JNIEnv *env, jobject self,
		jlong aw, jlong session, jint codec)
{
	reset(session);
}

JNIEXPORT void JNICALL Java_com_melletra_keywe_AUProxy_stopNetSession(JNIEnv *env, jobject self, jlong aw)
{
	reset(0);
}

JNIEXPORT void JNICALL Java_com_melletra_keywe_AUProxy_enqueueSendBuffer(JNIEnv *env, jobject self,
		jlong aw, jbyteArray buf, jint len)
{
	jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
	int i;
	short v;

	pthread_mutex_lock(&A.mu);
	for (i = 0; A.session && i + 1 < len; i += 2) {
		memcpy(&v, b + i, 2);
		A.s[(A.head + A.count) % RING] = v;
		if (A.count < RING)
			A.count++;
		else
			A.head = (A.head + 1) % RING;	/* full: the oldest sample goes */
	}
	pthread_mutex_unlock(&A.mu);
	(*env)->ReleaseByteArrayElements(env, buf, b, JNI_ABORT);
}

JNIEXPORT jint JNICALL Java_com_melletra_keywe_AUProxy_dequeueReceiveBuffer(JNIEnv *env, jobject self,
		jlong aw, jshortArray buf)
{
	int n, first;

	pthread_mutex_lock(&A.mu);
	n = (*env)->GetArrayLength(env, buf);
	if (n > A.count)
		n = A.count;
	first = RING - A.head < n ? RING - A.head : n;
	(*env)->SetShortArrayRegion(env, buf, 0, first, A.s + A.head);
	(*env)->SetShortArrayRegion(env, buf, first, n - first, A.s);
	A.head = (A.head + n) % RING;
	A.count -= n;
	pthread_mutex_unlock(&A.mu);
	return n;
}
