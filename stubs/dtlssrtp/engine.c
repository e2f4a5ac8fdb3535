/*
 * Stand-in for "dtlssrtp", the maker's SIP and DTLS-SRTP engine, which cannot be had. It implements
 * the natives the Java side declares, with no network: StateMachineProxy and the contract types'
 * initFIDs here, AUProxy's media loopback in media.c, the key, CMS and enrollment natives in
 * crypto.c. One engine thread, attached to the JVM, takes the UI events from a queue and answers
 * through the callbacks given to createStateMachine, computing each answer from what it was given:
 * the account registers if its credentials hold together, a call is answered at once, and a call
 * or message to the account's own address loops back to it.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <dirent.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>
#include <openssl/rand.h>
#include <openssl/x509.h>
#include "dtlssrtp.h"

JavaVM *jvm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	jvm = vm;
	return JNI_VERSION_1_6;
}

int ck(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionDescribe(env);	/* this also clears it */
	return 1;
}

/* ---- the contract types: their field ids, cached by their initFIDs ---- */

enum { K_ACCOUNT, K_CALL, K_CALLER, K_ICE, K_INCALL, K_MESSAGE, K_SETTING, NK };
static struct { const char *spec; jclass cls; jfieldID fid[10]; } K[NK] = {
	{"username:S domainname:S"},
	{"encryptionLevel:I calleeAddress:S"},
	{"callerAddress:S"},
	{"isEnabled:I turnServer:S"},
	{"callerName:S codecName:S profileName:S cipherName:S initiated:I peerCertificate:B phase:I relay:I"},
	{"msgType:I peer:S attachments:S msgId:S isReceived:Z status:I progress:I file:S textBytes:B"},
	{"sid:I intValue:I"},
};
enum { A_USER, A_DOMAIN };
enum { C_LEVEL, C_CALLEE };
enum { CR_ADDRESS };
enum { I_ENABLED, I_TURN };
enum { IC_NAME, IC_CODEC, IC_PROFILE, IC_CIPHER, IC_INITIATED, IC_CERT, IC_PHASE, IC_RELAY };
enum { M_TYPE, M_PEER, M_ATT, M_ID, M_RECV, M_STATUS, M_PROGRESS, M_FILE, M_TEXT };
enum { S_ID, S_VALUE };
#define F(k, i) K[k].fid[i]

static void init_fids(JNIEnv *env, jclass cls, int k)
{
	char name[32], t;
	const char *p = K[k].spec;
	int n = 0, len;

	K[k].cls = (*env)->NewGlobalRef(env, cls);
	while (sscanf(p, " %31[^:]:%c%n", name, &t, &len) == 2) {
		K[k].fid[n++] = (*env)->GetFieldID(env, cls, name, t == 'S' ? "Ljava/lang/String;" :
				t == 'B' ? "[B" : t == 'Z' ? "Z" : "I");
		p += len;
	}
}

#define FIDS(C, k) JNIEXPORT void JNICALL \
	Java_com_melletra_keywelib_##C##_initFIDs(JNIEnv *env, jclass cls) { init_fids(env, cls, k); }
FIDS(AccountInfo, K_ACCOUNT)
FIDS(CallInfo, K_CALL)
FIDS(CallerInfo, K_CALLER)
FIDS(IceInfo, K_ICE)
FIDS(InCallInfo, K_INCALL)
FIDS(MessageInfo, K_MESSAGE)
FIDS(SettingInfo, K_SETTING)

static jobject new_obj(JNIEnv *env, jclass cls)
{
	return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

static char *jstr_dup(JNIEnv *env, jstring s)	/* "" for null */
{
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	char *r = strdup(c ? c : "");

	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static char *get_str(JNIEnv *env, jobject o, jfieldID f)
{
	return jstr_dup(env, o ? (*env)->GetObjectField(env, o, f) : NULL);
}

static void set_str(JNIEnv *env, jobject o, jfieldID f, const char *v)
{
	(*env)->SetObjectField(env, o, f, (*env)->NewStringUTF(env, v ? v : ""));
}

/* ---- names the Java enums define: UIEventID values and UIViewState constants ---- */

enum { EV_ACCOUNT, EV_BUTTON, EV_ACCEPT, EV_CONNECTIVITY, EV_PROGRAM_CALL, EV_TOP_SECRET,
	EV_SEND_MESSAGE, EV_DELETE_ATT, EV_PROCESS_ATT, EV_FRIENDS, EV_SETTINGS, EV_REG_PUBKEY, NEV };
static const char *ev_name[NEV] = {"e_UI_AccountChanged", "e_UI_ButtonClicked", "e_UI_CallAccepted",
	"e_UI_Connectivity", "e_UI_ProgramCall", "e_UI_TopSecretButtonClicked", "e_UI_SendMessage",
	"e_UI_DeleteAttachments", "e_UI_ProcessAttachments", "e_UI_GetFriendsList",
	"e_UI_SettingsChanged", "e_UI_RegisterPubKey"};
static int ev_val[NEV];

enum { V_FRIENDS, V_OPTIN, V_REGPUBKEY, V_REGISTERING, V_NOACCOUNT, V_NOCONN, V_READY, V_CALLING,
	V_INCALL, V_INCOMING, NV };
static const char *view_name[NV] = {"e_View_FriendsList", "e_View_OptInPubDir", "e_View_RegPubKey",
	"e_View_Registering", "e_View_NoAccount", "e_View_NoConnectivity", "e_View_Ready",
	"e_View_Calling", "e_View_InCall", "e_View_IncomingCall"};
static jobject view_obj[NV];

/* ---- the callbacks used: StateMachineUICallbacks field, interface, method, signature ---- */

enum { CB_SET_STATE, CB_SHOW_STATUS, CB_CONTROL_MEDIA, CB_CHAIN_VERIFY, CB_CREDENTIALS, CB_MESSAGE,
	CB_ICE, CB_ENTROPY, CB_USER_AGENT, CB_LOCALIZED, CB_FILE_PATH, CB_BG_TASK, NCB };
static const char *cb_spec[NCB][4] = {
	{"setStateImpl", "SetState", "setState",
		"(Ljava/lang/Object;Lcom/melletra/keywelib/UIViewState;Ljava/lang/Object;)V"},
	{"showStatusImpl", "ShowStatus", "showStatus", "(Ljava/lang/Object;Ljava/lang/String;I)V"},
	{"controlMediaImpl", "ControlMedia", "controlMedia", "(Ljava/lang/Object;JI)V"},
	{"certificateChainVerifyImpl", "CertificateChainVerify", "certificateChainVerify",
		"(Z[Lcom/melletra/keywelib/CertDescriptor;Lcom/melletra/keywelib/Credentials;"
		"Lcom/melletra/keywelib/Credentials;)Z"},
	{"retrieveCredentialsImpl", "RetrieveCredentials", "retrieveCredentials",
		"(Lcom/melletra/keywelib/Credentials;)V"},
	{"messageUpdateImpl", "MessageUpdate", "messageUpdate", "(Ljava/lang/Object;Ljava/lang/Object;)Z"},
	{"getIceInfoImpl", "GetIceInfo", "getIceInfo", "(Ljava/lang/Object;Lcom/melletra/keywelib/IceInfo;)V"},
	{"getDeviceEntropyImpl", "GetDeviceEntropy", "getDeviceEntropy", "(II)[B"},
	{"getUserAgentImpl", "GetUserAgent", "getUserAgent", "(I)[B"},
	{"formatLocalizedMessageImpl", "FormatLocalizedMessage", "formatLocalizedMessage",
		"(Ljava/lang/Object;Ljava/lang/String;)[B"},
	{"getFilePathImpl", "GetFilePath", "getFilePath", "(I)[B"},
	{"bgTaskNotifierImpl", "BgTaskNotifier", "bgTaskNotifier", "(I)V"},
};
#define CB(i) E.cb[i].obj, E.cb[i].mid

/* A message as the engine keeps it: src names the files to transfer, att what Java is told. */
struct msg { char *id, *peer, *att, *src; unsigned char *text; int ntext, recv; struct msg *next; };
/* A queued UI event, copied out of its Java object on the caller's thread. */
struct ev { int id, v[2]; char *s[2]; unsigned char *b; int nb; struct msg *m; };
struct job { void (*fn)(JNIEnv *, void *); void *arg; struct job *next; };

static struct {
	pthread_mutex_t mu;
	pthread_cond_t cv;
	struct job *head, *tail;
	int gen, alive, stop;	/* gen: of the state machine; alive: its thread runs */

	jlong handle;
	jobject ctx;
	struct { jobject obj; jmethodID mid; } cb[NCB];
	jclass creds, desc, settings;
	jmethodID chain_of, key_of, codecs_of;
	jfieldID desc_cert, desc_len;
	char *instance;

	int level, setting[4], wifi;	/* setting ids as Constants: 0 MMS Wi-Fi only, 1 two-phase, 2 OCSP, 3 opt-in */
	char *user, self[512], *met;	/* met: ",addr,addr," of the addresses seen */
	jobject cert;			/* the account's own certificate, DER */
	int view, relay;
	char *peer;			/* the call */
	int codec, enc, initiated, phase;
	jlong media, calls;
	struct msg *held;		/* transfers held for Wi-Fi */
} E = {PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER, .wifi = -1, .view = V_NOACCOUNT};

/* ---- the engine thread and its queue ---- */

/* The thread of one state machine: it ends when stopped and idle, or once another replaces it. */
static void *engine_main(void *gen)
{
	JNIEnv *env;
	JavaVMAttachArgs args = {JNI_VERSION_1_6, "dtlssrtp engine", NULL};
	struct job *j;

	(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, &args);
	for (;;) {
		pthread_mutex_lock(&E.mu);
		while (!E.head && !E.stop && E.gen == (intptr_t) gen)
			pthread_cond_wait(&E.cv, &E.mu);
		if (E.gen != (intptr_t) gen || !(j = E.head)) {
			if (E.gen == (intptr_t) gen)
				E.alive = 0;
			pthread_mutex_unlock(&E.mu);
			break;
		}
		if (!(E.head = j->next))
			E.tail = NULL;
		pthread_mutex_unlock(&E.mu);
		(*env)->PushLocalFrame(env, 64);
		j->fn(env, j->arg);
		ck(env);
		(*env)->PopLocalFrame(env, NULL);
		free(j);
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

void post(void (*fn)(JNIEnv *, void *), void *arg)
{
	struct job *j = calloc(1, sizeof *j);
	pthread_t t;

	j->fn = fn;
	j->arg = arg;
	pthread_mutex_lock(&E.mu);
	if (E.tail)
		E.tail->next = j;
	else
		E.head = j;
	E.tail = j;
	if (!E.alive && !pthread_create(&t, NULL, engine_main, (void *) (intptr_t) E.gen)) {
		pthread_detach(t);
		E.alive = 1;
	}
	pthread_cond_broadcast(&E.cv);
	pthread_mutex_unlock(&E.mu);
}

/* ---- calling back ---- */

static void set_state(JNIEnv *env, int v, jobject extra)
{
	if (v >= V_REGISTERING)
		E.view = v;
	(*env)->CallVoidMethod(env, CB(CB_SET_STATE), E.ctx, view_obj[v], extra);
	ck(env);
}

static void set_state_str(JNIEnv *env, int v, const char *s)
{
	set_state(env, v, (*env)->NewStringUTF(env, s));
}

/* Shows a status string of the app's, named as the engine names it, once the app has one. */
static void show_status(JNIEnv *env, const char *name)
{
	jstring n = (*env)->NewStringUTF(env, name);
	jobject text = (*env)->CallObjectMethod(env, CB(CB_LOCALIZED), E.ctx, n);

	if (!ck(env) && text) {
		(*env)->CallVoidMethod(env, CB(CB_SHOW_STATUS), E.ctx, n, 1);
		ck(env);
	}
}

static void ready(JNIEnv *env)
{
	set_state_str(env, V_READY, E.self);
}

static jbyteArray file_path(JNIEnv *env, int id)
{
	jbyteArray p = (*env)->CallObjectMethod(env, CB(CB_FILE_PATH), id);

	return ck(env) ? NULL : p;
}

static void seed(JNIEnv *env, int device)
{
	jbyteArray b = (*env)->CallObjectMethod(env, CB(CB_ENTROPY), device, 64);
	int n;
	unsigned char *p;

	if (!ck(env) && (p = from_jbytes(env, b, &n))) {
		RAND_seed(p, n);
		free(p);
	}
}


/* ---- addresses ---- */

static char *lower(char *s)
{
	char *p;

	for (p = s; *p; p++)
		*p = tolower((unsigned char) *p);
	return s;
}

static const char *bare(const char *a)	/* without a "kiwi:" or "sip:" scheme */
{
	const char *c = strchr(a, ':');

	return c ? c + 1 : a;
}

static int is_self(const char *a)
{
	return E.user && !strcasecmp(bare(a), E.self);
}

static int met_has(const char *a)
{
	char *k = NULL;
	int r;

	asprintf(&k, ",%s,", bare(a));
	r = E.met && strstr(E.met, lower(k)) != NULL;
	free(k);
	return r;
}

static void met_add(const char *a)
{
	char *m = NULL;

	if (!*a || met_has(a))
		return;
	asprintf(&m, "%s%s,", E.met ? E.met : ",", bare(a));
	free(E.met);
	E.met = lower(m);
}

/* ---- registration ---- */

static int key_fits(JNIEnv *env, jbyteArray cert, jbyteArray key)
{
	int nc, nk, ok;
	unsigned char *c = from_jbytes(env, cert, &nc), *k = from_jbytes(env, key, &nk);
	const unsigned char *p = c;
	X509 *x = c ? d2i_X509(NULL, &p, nc) : NULL;
	EVP_PKEY *pk = k ? pkcs8_key(k, nk) : NULL;

	ok = x && pk && X509_check_private_key(x, pk) == 1;
	X509_free(x);
	EVP_PKEY_free(pk);
	if (k)
		OPENSSL_cleanse(k, nk);
	free(c);
	free(k);
	return ok;
}

static void do_register(JNIEnv *env)
{
	jobject cred = new_obj(env, E.creds), ice = new_obj(env, K[K_ICE].cls), descs, d;
	jobjectArray chain;
	jbyteArray key, c;
	const char *fail = NULL;
	jstring turn;
	char *ua;
	int i, n, verified = 0;

	set_state(env, V_REGISTERING, NULL);
	(*env)->CallVoidMethod(env, CB(CB_CREDENTIALS), cred);
	ck(env);
	chain = (*env)->CallObjectMethod(env, cred, E.chain_of);
	n = !ck(env) && chain ? (*env)->GetArrayLength(env, chain) : 0;
	key = (*env)->CallObjectMethod(env, cred, E.key_of);
	ck(env);

	(*env)->CallVoidMethod(env, CB(CB_BG_TASK), 1);
	ck(env);
	c = (*env)->CallObjectMethod(env, CB(CB_USER_AGENT), 0);
	ua = ck(env) ? NULL : from_jbytes(env, c, NULL);
	(*env)->CallVoidMethod(env, CB(CB_ICE), E.ctx, ice);
	ck(env);
	turn = (*env)->GetObjectField(env, ice, F(K_ICE, I_TURN));
	E.relay = (*env)->GetIntField(env, ice, F(K_ICE, I_ENABLED)) && turn && (*env)->GetStringUTFLength(env, turn);

	if (!n || !key) {
		fail = "SM_CHECK_ACCOUNT_SETTINGS";
	} else {
		descs = (*env)->NewObjectArray(env, n, E.desc, NULL);
		for (i = 0; i < n; i++) {
			c = (*env)->GetObjectArrayElement(env, chain, i);
			d = new_obj(env, E.desc);
			(*env)->SetObjectField(env, d, E.desc_cert, c);
			(*env)->SetIntField(env, d, E.desc_len, (*env)->GetArrayLength(env, c));
			(*env)->SetObjectArrayElement(env, descs, i, d);
		}
		c = (*env)->GetObjectArrayElement(env, chain, 0);
		if (key_fits(env, c, key)) {
			verified = (*env)->CallBooleanMethod(env, CB(CB_CHAIN_VERIFY), JNI_FALSE, descs,
					new_obj(env, E.creds), new_obj(env, E.creds));
			verified &= !ck(env);
		}
		if (!verified)
			fail = "SM_INVALID_LOGIN";
		if (E.cert)
			(*env)->DeleteGlobalRef(env, E.cert);
		E.cert = (*env)->NewGlobalRef(env, c);
	}
	(*env)->CallVoidMethod(env, CB(CB_BG_TASK), 0);
	ck(env);

	fprintf(stderr, "dtlssrtp: REGISTER %s %s, User-Agent %s: %s\n", E.self, E.instance,
			ua ? ua : "", fail ? fail : "ok");
	free(ua);
	if (fail) {
		show_status(env, fail);
		set_state(env, V_NOACCOUNT, NULL);
	} else {
		met_add(E.self);
		ready(env);
	}
}

/* ---- calls ---- */

static jobject in_call_info(JNIEnv *env)
{
	static const char *codec_name[] = {"LPCM", "G.711 u-law", "G.711 A-law", "G.729", "iLBC 20 ms",
		"iLBC 30 ms"};
	jobject o = new_obj(env, K[K_INCALL].cls);

	set_str(env, o, F(K_INCALL, IC_NAME), E.peer);
	set_str(env, o, F(K_INCALL, IC_CODEC), E.codec >= 0 && E.codec < 6 ? codec_name[E.codec] : "");
	set_str(env, o, F(K_INCALL, IC_PROFILE), "UDP/TLS/RTP/SAVP");
	set_str(env, o, F(K_INCALL, IC_CIPHER), E.enc > 0 || E.level > 0 ?
			"AES_CM_128_HMAC_SHA1_80" : "AES_CM_128_HMAC_SHA1_32");
	(*env)->SetIntField(env, o, F(K_INCALL, IC_INITIATED), E.initiated);
	(*env)->SetIntField(env, o, F(K_INCALL, IC_PHASE), E.phase);
	(*env)->SetIntField(env, o, F(K_INCALL, IC_RELAY), E.relay);
	if (E.phase == 1)
		(*env)->SetObjectField(env, o, F(K_INCALL, IC_CERT), E.cert);
	return o;
}

static void answered(JNIEnv *env, int initiated)
{
	E.initiated = initiated;
	E.phase = 0;
	set_state(env, V_INCALL, in_call_info(env));
	E.media = ++E.calls;
	(*env)->CallVoidMethod(env, CB(CB_CONTROL_MEDIA), E.ctx, E.media, E.codec);
	ck(env);
}

static void stop_media(JNIEnv *env)
{
	if (E.media) {
		E.media = 0;
		(*env)->CallVoidMethod(env, CB(CB_CONTROL_MEDIA), E.ctx, (jlong) 0, 0);
		ck(env);
	}
}

static void place_call(JNIEnv *env, const char *callee, int enc)
{
	jintArray codecs;
	jobject ci;

	if (!*callee) {
		show_status(env, "SM_ENTER_ADDRESS_TO_CALL");
		return;
	}
	codecs = (*env)->CallStaticObjectMethod(env, E.settings, E.codecs_of, E.ctx);
	if (ck(env) || !codecs || !(*env)->GetArrayLength(env, codecs)) {
		ready(env);
		show_status(env, "SM_NO_CODEC");
		return;
	}
	(*env)->GetIntArrayRegion(env, codecs, 0, 1, &E.codec);
	free(E.peer);
	E.peer = strdup(bare(callee));
	E.enc = enc;
	met_add(E.peer);
	set_state_str(env, V_CALLING, callee);
	if (is_self(E.peer)) {
		ci = new_obj(env, K[K_CALLER].cls);
		set_str(env, ci, F(K_CALLER, CR_ADDRESS), E.self);
		set_state(env, V_INCOMING, ci);
	} else {
		show_status(env, "SM_RINGING");
		answered(env, 1);
	}
}

/* ---- messages ---- */

static void free_msg(struct msg *m)
{
	if (m) {
		free(m->id);
		free(m->peer);
		free(m->att);
		free(m->src);
		free(m->text);
		free(m);
	}
}

static jboolean msg_update(JNIEnv *env, struct msg *m, int type, int status, const char *file, int progress)
{
	jobject o;
	jboolean r;

	(*env)->PushLocalFrame(env, 16);	/* a transfer reports many times in one job */
	o = new_obj(env, K[K_MESSAGE].cls);

	(*env)->SetIntField(env, o, F(K_MESSAGE, M_TYPE), type);
	set_str(env, o, F(K_MESSAGE, M_ID), m->id);
	set_str(env, o, F(K_MESSAGE, M_PEER), m->peer);
	set_str(env, o, F(K_MESSAGE, M_ATT), m->att);
	set_str(env, o, F(K_MESSAGE, M_FILE), file);
	(*env)->SetBooleanField(env, o, F(K_MESSAGE, M_RECV), m->recv);
	(*env)->SetIntField(env, o, F(K_MESSAGE, M_STATUS), status);
	(*env)->SetIntField(env, o, F(K_MESSAGE, M_PROGRESS), progress);
	(*env)->SetObjectField(env, o, F(K_MESSAGE, M_TEXT), to_jbytes(env, m->text, m->ntext));
	r = (*env)->CallBooleanMethod(env, CB(CB_MESSAGE), E.ctx, o);
	r &= !ck(env);
	(*env)->PopLocalFrame(env, NULL);
	return r;
}

/* The folder of a peer's downloads in the message directory (its "" folder is that directory). */
static char *msg_dir(JNIEnv *env, const char *peer)
{
	char *d = NULL, *p = from_jbytes(env, file_path(env, 0), NULL), *q = lower(strdup(peer));

	if (p)
		asprintf(&d, "%s%s", p, q);
	free(p);
	free(q);
	return d;
}

/* Reads src, copying it to dst if given, and reports the progress on m, then its end. */
static int copy_file(JNIEnv *env, struct msg *m, const char *src, const char *dst)
{
	char buf[16384];
	size_t n;
	long done = 0, total;
	FILE *in = fopen(src, "rb"), *out = dst && in ? fopen(dst, "wb") : NULL;

	if (!in || (dst && !out)) {
		if (in)
			fclose(in);
		return 0;
	}
	fseek(in, 0, SEEK_END);
	total = ftell(in);
	rewind(in);
	while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
		if (out)
			fwrite(buf, 1, n, out);
		done += n;
		msg_update(env, m, 2, 0, dst ? dst : src, (int) (done * 100 / total));
	}
	if (!total)
		msg_update(env, m, 2, 0, dst ? dst : src, 100);
	msg_update(env, m, 2, 0, dst ? dst : src, 101);	/* the end: outside 0..100 the bar goes */
	fclose(in);
	return out ? fclose(out) == 0 : 1;
}

/*
 * The end of the attachment entry "file,pos,type" that starts at s: the ';' just after its type, or
 * the end of the list. A file's name may hold ',' and ';', as the app reads entries.
 */
static char *entry_end(char *s)
{
	char *p, *t, *d;

	for (p = strchr(s, ';'); p; p = strchr(p + 1, ';')) {
		for (t = p; t > s && t[-1] != ',' && t[-1] != ';'; t--)
			;
		for (d = t - 1; t < p && d > s && isdigit((unsigned char) d[-1]); d--)
			;
		if (t < p && d < t - 1 && d - 1 > s && d[-1] == ',')
			return p;
	}
	return s + strlen(s);
}

/*
 * Sends (uploads) or receives (downloads into the message directory, under the peer and message
 * id) the attachments of m; a download then names the local copies in m->att.
 */
static int transfer(JNIEnv *env, struct msg *m, int download)
{
	char dir[PATH_MAX] = "", dst[PATH_MAX], *list = strdup(m->src), *e, *rest, *next, *att = NULL, *p;
	const char *name;
	size_t size;
	FILE *out = open_memstream(&att, &size);
	int ok = 1, n = 0;

	if (download) {
		if ((p = msg_dir(env, m->peer))) {
			snprintf(dir, sizeof dir, "%s/", p);
			mkdir(p, 0700);
		}
		ok = p != NULL;
		free(p);
	}
	for (e = list; ok && *e; e = next) {
		if (*(next = entry_end(e)))
			*next++ = 0;
		if (!(rest = strrchr(e, ',')))
			continue;
		*rest = 0;	/* the file ends at the comma before pos */
		p = strrchr(e, ',');
		*rest = ',';
		if (!(rest = p))
			continue;
		*rest++ = 0;
		name = strrchr(e, '/') ? strrchr(e, '/') + 1 : e;
		snprintf(dst, sizeof dst, "%s%s_%s", dir, m->id, name);
		ok = copy_file(env, m, e, download ? dst : NULL);
		fprintf(out, "%s%s,%s", n++ ? ";" : "", dst, rest);
	}
	fclose(out);
	free(list);
	if (ok && download) {
		free(m->att);
		m->att = att;
	} else {
		free(att);
	}
	return ok;
}

static int held(JNIEnv *env, struct msg *m)
{
	if (!*m->src || !E.setting[0] || E.wifi != 0)
		return 0;
	msg_update(env, m, 1, 1000, NULL, 0);
	m->next = E.held;
	E.held = m;
	return 1;
}

static void download(JNIEnv *env, struct msg *m)
{
	if (transfer(env, m, 1))
		msg_update(env, m, 3, 0, NULL, 0);
	else
		msg_update(env, m, 1, 1001, NULL, 0);
	free_msg(m);
}

/* The message arrives at this account: a new id, and its attachments to be downloaded. */
static void arrive(JNIEnv *env, struct msg *m)
{
	unsigned char r[16];
	char *p;
	int i;

	m->recv = 1;
	p = m->id = realloc(m->id, 40);
	RAND_bytes(r, sizeof r);
	for (i = 0; i < 16; i++)
		p += sprintf(p, "%s%02x", i == 4 || i == 6 || i == 8 || i == 10 ? "-" : "", r[i]);
	strcpy(p, "-1");
	if (!msg_update(env, m, 0, 0, NULL, 0) || !*m->src)
		free_msg(m);
	else if (!held(env, m))
		download(env, m);
}

static void deliver(JNIEnv *env, struct msg *m)
{
	int up = E.view >= V_READY;	/* registered */

	if (*m->src && !transfer(env, m, 0))
		msg_update(env, m, 1, 1001, NULL, 0);
	else
		msg_update(env, m, 1, up ? 3 : 2, NULL, 0);
	if (up && is_self(m->peer))
		arrive(env, m);
	else
		free_msg(m);
}

static void send_message(JNIEnv *env, struct msg *m)
{
	met_add(m->peer);
	msg_update(env, m, 0, 0, NULL, 0);	/* Java stores the messages it sends only as reported here */
	if (!held(env, m))
		deliver(env, m);
}

static void process_attachments(JNIEnv *env, struct msg *q)
{
	struct msg **pp, *m;

	for (pp = &E.held; (m = *pp); pp = &m->next) {
		if (!strcmp(m->id, q->id) && m->recv == q->recv) {
			*pp = m->next;
			if (m->recv)
				download(env, m);
			else
				deliver(env, m);
			break;
		}
	}
	free_msg(q);
}

/* Deletes the files under dir whose names start with prefix; dirs_only keeps plain files. */
static void rm_files(const char *dir, const char *prefix, int dirs_only)
{
	DIR *d = opendir(dir);
	struct dirent *e;
	char p[PATH_MAX];

	while (d && (e = readdir(d))) {
		if (e->d_name[0] == '.' || strncmp(e->d_name, prefix, strlen(prefix)))
			continue;
		snprintf(p, sizeof p, "%s/%s", dir, e->d_name);
		if (e->d_type == DT_DIR) {
			rm_files(p, "", 0);
			rmdir(p);
		} else if (!dirs_only) {
			unlink(p);
		}
	}
	if (d)
		closedir(d);
}

/* {} deletes all the downloads, {peer} those of a thread, {peer, msgId, isReceived} one message's. */
static void delete_attachments(JNIEnv *env, struct msg *q)
{
	char *dir = msg_dir(env, q->peer), prefix[PATH_MAX] = "";

	if (dir && (!*q->id || q->recv)) {
		if (*q->id)
			snprintf(prefix, sizeof prefix, "%s_", q->id);
		rm_files(dir, prefix, !*q->peer);
	}
	free(dir);
	free_msg(q);
}

/* ---- the other events ---- */

static void friends(JNIEnv *env, char *list)
{
	char *out = NULL, *a, *save;
	size_t size;
	FILE *f = open_memstream(&out, &size);
	int n = 0;

	for (a = strtok_r(list, ",", &save); a; a = strtok_r(NULL, ",", &save))
		if (met_has(a))
			fprintf(f, "%s%s", n++ ? "," : "", a);
	fclose(f);
	set_state_str(env, V_FRIENDS, out);
	free(out);
}

static void register_pub_key(JNIEnv *env, unsigned char *b, int n)
{
	EVP_PKEY *k = b ? pkcs8_key(b, n) : NULL;

	set_state_str(env, V_REGPUBKEY, k && EVP_PKEY_is_a(k, "EC") ? "0" : "1");
	EVP_PKEY_free(k);
	if (b)
		OPENSSL_cleanse(b, n);
}

static void ui_event(JNIEnv *env, void *arg)
{
	struct ev *e = arg;
	int calling = E.view == V_CALLING || E.view == V_INCALL || E.view == V_INCOMING;

	switch (env ? e->id : -1) {	/* no env: the event is dropped */
	case -1:
		free_msg(e->m);
		break;
	case EV_ACCOUNT:
		free(E.user);
		E.user = NULL;
		if (!*e->s[0]) {
			stop_media(env);
			set_state(env, V_NOACCOUNT, NULL);
			break;
		}
		E.user = strdup(e->s[0]);
		snprintf(E.self, sizeof E.self, "%s@%s", e->s[0], e->s[1]);
		stop_media(env);
		do_register(env);
		break;
	case EV_CONNECTIVITY:
		E.wifi = e->v[0];
		stop_media(env);
		if (e->v[0] < 0)
			set_state(env, V_NOCONN, NULL);
		else if (E.user)
			do_register(env);
		else
			set_state(env, V_NOACCOUNT, NULL);
		break;
	case EV_BUTTON:
	case EV_PROGRAM_CALL:
		if (calling) {
			stop_media(env);
			ready(env);
		} else if (E.view == V_READY && e->v[0]) {
			place_call(env, e->s[0], e->v[1]);
		}
		break;
	case EV_ACCEPT:
		if (E.view == V_INCOMING && e->v[0] > 0)
			answered(env, 0);
		else if (E.view == V_INCOMING)
			ready(env);
		break;
	case EV_TOP_SECRET:
		if (E.view == V_INCALL) {
			seed(env, 2);
			E.phase = 1;
			set_state(env, V_INCALL, in_call_info(env));
		}
		break;
	case EV_SEND_MESSAGE:
		send_message(env, e->m);
		break;
	case EV_DELETE_ATT:
		delete_attachments(env, e->m);
		break;
	case EV_PROCESS_ATT:
		process_attachments(env, e->m);
		break;
	case EV_FRIENDS:
		friends(env, e->s[0]);
		break;
	case EV_SETTINGS:
		if (e->v[0] >= 0 && e->v[0] < 4)
			E.setting[e->v[0]] = e->v[1];
		if (e->v[0] == 3)
			set_state_str(env, V_OPTIN, e->v[1] ? "1" : "0");
		break;
	case EV_REG_PUBKEY:
		register_pub_key(env, e->b, e->nb);
		break;
	}
	free(e->s[0]);
	free(e->s[1]);
	free(e->b);
	free(e);
}

/* ---- StateMachineProxy ---- */

/* A new state machine: no account, call, held transfer or met address yet; then the seed. */
static void start(JNIEnv *env, void *unused)
{
	struct msg *m;

	if (!env)
		return;
	while ((m = E.held)) {
		E.held = m->next;
		free_msg(m);
	}
	free(E.user);
	free(E.met);
	E.user = E.met = NULL;
	E.self[0] = 0;
	E.view = V_NOACCOUNT;
	E.media = 0;
	E.wifi = -1;
	seed(env, 1);	/* the accelerometer */
}

static struct msg *get_msg(JNIEnv *env, jobject o)
{
	struct msg *m = calloc(1, sizeof *m);

	m->id = get_str(env, o, F(K_MESSAGE, M_ID));
	m->peer = get_str(env, o, F(K_MESSAGE, M_PEER));
	m->att = get_str(env, o, F(K_MESSAGE, M_ATT));
	if (*m->att == '*')	/* marks a push-to-talk clip; no part of the file name */
		memmove(m->att, m->att + 1, strlen(m->att));
	m->src = strdup(m->att);
	m->recv = o && (*env)->GetBooleanField(env, o, F(K_MESSAGE, M_RECV));
	m->text = from_jbytes(env, o ? (*env)->GetObjectField(env, o, F(K_MESSAGE, M_TEXT)) : NULL, &m->ntext);
	if (m->text && m->ntext && !m->text[m->ntext - 1])
		m->ntext--;	/* textBytes ends in a 0 terminator */
	return m;
}

JNIEXPORT void JNICALL Java_com_melletra_keywelib_StateMachineProxy_onUIEvent(JNIEnv *env, jobject self,
		jlong h, jint id, jobject data)
{
	struct ev *e = calloc(1, sizeof *e);
	jclass c;

	while (e->id < NEV && ev_val[e->id] != id)
		e->id++;
	if (!h || h != E.handle || e->id == NEV) {
		free(e);
		return;
	}
	switch (e->id) {
	case EV_ACCOUNT:
		e->s[0] = get_str(env, data, F(K_ACCOUNT, A_USER));
		e->s[1] = get_str(env, data, F(K_ACCOUNT, A_DOMAIN));
		break;
	case EV_BUTTON:
	case EV_PROGRAM_CALL:
		e->v[0] = data != NULL;
		e->v[1] = data ? (*env)->GetIntField(env, data, F(K_CALL, C_LEVEL)) : 0;
		e->s[0] = get_str(env, data, F(K_CALL, C_CALLEE));
		break;
	case EV_ACCEPT:
	case EV_CONNECTIVITY:
		c = data ? (*env)->GetObjectClass(env, data) : NULL;
		e->v[0] = c ? (*env)->CallBooleanMethod(env, data, (*env)->GetMethodID(env, c, "booleanValue", "()Z")) : -1;
		break;
	case EV_SEND_MESSAGE:
	case EV_DELETE_ATT:
	case EV_PROCESS_ATT:
		e->m = get_msg(env, data);
		break;
	case EV_FRIENDS:
		e->s[0] = jstr_dup(env, data);
		break;
	case EV_SETTINGS:
		e->v[0] = (*env)->GetIntField(env, data, F(K_SETTING, S_ID));
		e->v[1] = (*env)->GetIntField(env, data, F(K_SETTING, S_VALUE));
		break;
	case EV_REG_PUBKEY:
		e->b = from_jbytes(env, data, &e->nb);
		break;
	}
	post(ui_event, e);
}

JNIEXPORT void JNICALL Java_com_melletra_keywelib_StateMachineProxy_createStateMachine(JNIEnv *env,
		jobject self, jlongArray out, jstring instance, jobject cbs, jobject ctx)
{
	static const char *types[] = {"AccountInfo", "CallInfo", "CallerInfo", "IceInfo", "InCallInfo",
		"MessageInfo", "SettingInfo"};
	char sig[128];
	jclass c, cc;
	jobject o;
	struct job *j, *next;
	int i;

	(*env)->EnsureLocalCapacity(env, 64);
	for (i = 0; i < NK; i++) {	/* loading them runs their initFIDs */
		snprintf(sig, sizeof sig, "com/melletra/keywelib/%s", types[i]);
		(*env)->FindClass(env, sig);
	}
	c = (*env)->FindClass(env, "com/melletra/keywelib/UIEventID");
	for (i = 0; c && i < NEV; i++) {
		o = (*env)->GetStaticObjectField(env, c, (*env)->GetStaticFieldID(env, c, ev_name[i],
				"Lcom/melletra/keywelib/UIEventID;"));
		ev_val[i] = (*env)->GetIntField(env, o, (*env)->GetFieldID(env, c, "val", "I"));
	}
	c = (*env)->FindClass(env, "com/melletra/keywelib/UIViewState");
	for (i = 0; c && i < NV; i++)
		view_obj[i] = (*env)->NewGlobalRef(env, (*env)->GetStaticObjectField(env, c,
				(*env)->GetStaticFieldID(env, c, view_name[i], "Lcom/melletra/keywelib/UIViewState;")));
	cc = (*env)->GetObjectClass(env, cbs);
	for (i = 0; i < NCB; i++) {
		snprintf(sig, sizeof sig, "Lcom/melletra/keywelib/%s;", cb_spec[i][1]);
		o = (*env)->GetObjectField(env, cbs, (*env)->GetFieldID(env, cc, cb_spec[i][0], sig));
		E.cb[i].obj = (*env)->NewGlobalRef(env, o);
		E.cb[i].mid = o ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), cb_spec[i][2],
				cb_spec[i][3]) : NULL;
	}
	E.creds = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/melletra/keywelib/Credentials"));
	E.chain_of = (*env)->GetMethodID(env, E.creds, "getCertChain", "()[[B");
	E.key_of = (*env)->GetMethodID(env, E.creds, "getPrivateKey", "()[B");
	E.desc = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/melletra/keywelib/CertDescriptor"));
	E.desc_cert = (*env)->GetFieldID(env, E.desc, "pCertificate", "[B");
	E.desc_len = (*env)->GetFieldID(env, E.desc, "certLength", "I");
	E.settings = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/melletra/keywe/Settings"));
	E.codecs_of = (*env)->GetStaticMethodID(env, E.settings, "getEnabledCodecs", "(Ljava/lang/Object;)[I");
	if ((*env)->ExceptionCheck(env))
		return;	/* the handle stays 0: no engine */
	E.ctx = (*env)->NewGlobalRef(env, ctx);
	free(E.instance);
	E.instance = jstr_dup(env, instance);
	memset(E.setting, 0, sizeof E.setting);
	/* A new machine gets a thread of its own: the jobs left by one before it are dropped. */
	pthread_mutex_lock(&E.mu);
	j = E.head;
	E.head = E.tail = NULL;
	E.handle = ++E.gen;
	E.alive = E.stop = 0;
	pthread_cond_broadcast(&E.cv);
	pthread_mutex_unlock(&E.mu);
	for (; j; j = next) {
		next = j->next;
		j->fn(NULL, j->arg);
		free(j);
	}
	(*env)->SetLongArrayRegion(env, out, 0, 1, &E.handle);
	post(start, NULL);
}

JNIEXPORT void JNICALL Java_com_melletra_keywelib_StateMachineProxy_destroyStateMachine(JNIEnv *env,
		jobject self, jlong h)
{
	if (h && h == E.handle) {
		E.handle = 0;
		pthread_mutex_lock(&E.mu);
		E.stop = 1;	/* the engine thread ends once its queue is empty */
		pthread_cond_broadcast(&E.cv);
		pthread_mutex_unlock(&E.mu);
	}
}

JNIEXPORT void JNICALL Java_com_melletra_keywelib_StateMachineProxy_setSecurityLevel(JNIEnv *env,
		jobject self, jlong h, jint v)
{
	E.level = v;
}

JNIEXPORT void JNICALL Java_com_melletra_keywelib_StateMachineProxy_setMmsWifiMode(JNIEnv *env,
		jobject self, jlong h, jboolean v)
{
	E.setting[0] = v;
}

JNIEXPORT void JNICALL Java_com_melletra_keywelib_StateMachineProxy_setTwoPhaseSecureCall(JNIEnv *env,
		jobject self, jlong h, jboolean v)
{
	E.setting[1] = v;
}

JNIEXPORT void JNICALL Java_com_melletra_keywelib_StateMachineProxy_setOcspMode(JNIEnv *env,
		jobject self, jlong h, jboolean v)
{
	E.setting[2] = v;
}
