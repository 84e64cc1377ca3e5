/*
 * Stand-in for the native game engine libEnvRelay, which the app loads with
 * System.loadLibrary("EnvRelay") and which RelayNative's native methods call.
 * It draws and plays nothing: it writes each call with its arguments as one line to the
 * file named by the environment variable ENVRELAY_LOG (to stderr when unset), and answers
 * only so that the app's code runs: InitEngine returns 1 when the resource path exists;
 * NDBGWebUrlError returns the N of an error=N query parameter, else 1000;
 * NDBGWebLoginServerResult takes a string that carries access_token=, and IsLogin is true
 * from then until OnLogout; the other calls return true. The native methods that the app
 * never calls are left out.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define FN(name) Java_com_tq_impt_RelayNative_##name

static int logged_in = 0;

static void say(const char *fmt, ...)
{
	const char *path = getenv("ENVRELAY_LOG");
	FILE *out = path ? fopen(path, "a") : stderr;
	va_list args;
	if (!out)
		return;
	va_start(args, fmt);
	vfprintf(out, fmt, args);
	va_end(args);
	fputc('\n', out);
	if (out != stderr)
		fclose(out);
}

/* Copies a Java string into buf, "" for null. */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
	const char *chars;
	buf[0] = 0;
	if (!s)
		return buf;
	chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buf;
}

JNIEXPORT void JNICALL FN(Resize)(JNIEnv *env, jclass c, jint w, jint h) { say("Resize %d %d", w, h); }
JNIEXPORT void JNICALL FN(Render)(JNIEnv *env, jclass c) { say("Render"); }
JNIEXPORT void JNICALL FN(EnterGame)(JNIEnv *env, jclass c) { say("EnterGame"); }
JNIEXPORT void JNICALL FN(DestroyEngine)(JNIEnv *env, jclass c) { say("DestroyEngine"); }
JNIEXPORT void JNICALL FN(OpenWebPay)(JNIEnv *env, jclass c) { say("OpenWebPay"); }
JNIEXPORT void JNICALL FN(SetTotalMemery)(JNIEnv *env, jclass c, jlong mb) { say("SetTotalMemery %lld", (long long)mb); }

JNIEXPORT jint JNICALL FN(InitEngine)(JNIEnv *env, jclass c, jint w, jint h, jint depth, jboolean full,
		jstring cap, jstring config, jstring ipa)
{
	char a[1024], b[1024], d[1024];
	struct stat st;
	str(env, cap, a, sizeof a);
	say("InitEngine %d %d %d %d %s %s %s", w, h, depth, full, a, str(env, config, b, sizeof b), str(env, ipa, d, sizeof d));
	return stat(a, &st) == 0 ? 1 : 0;
}

JNIEXPORT jint JNICALL FN(NDBGWebUrlError)(JNIEnv *env, jclass c, jstring url)
{
	char u[4096];
	const char *p = strstr(str(env, url, u, sizeof u), "error=");
	say("NDBGWebUrlError %s", u);
	while (p && p != u && p[-1] != '?' && p[-1] != '&')
		p = strstr(p + 1, "error=");
	return p ? atoi(p + 6) : 1000;
}

JNIEXPORT jboolean JNICALL FN(NDBGWebLoginServerResult)(JNIEnv *env, jclass c, jstring result)
{
	char r[4096];
	say("NDBGWebLoginServerResult %s", str(env, result, r, sizeof r));
	if (!strstr(r, "access_token="))
		return JNI_FALSE;
	logged_in = 1;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(IsLogin)(JNIEnv *env, jclass c) { say("IsLogin %d", logged_in); return logged_in; }
JNIEXPORT void JNICALL FN(OnLogout)(JNIEnv *env, jclass c) { say("OnLogout"); logged_in = 0; }

JNIEXPORT void JNICALL FN(OnInputString)(JNIEnv *env, jclass c, jstring s)
{
	char b[4096];
	say("OnInputString %s", str(env, s, b, sizeof b));
}

JNIEXPORT void JNICALL FN(SetChannelId)(JNIEnv *env, jclass c, jstring s)
{
	char b[256];
	say("SetChannelId %s", str(env, s, b, sizeof b));
}

JNIEXPORT void JNICALL FN(OnLongPress)(JNIEnv *env, jclass c, jint pid, jfloat x, jfloat y, jlong t, jlong down)
{
	say("OnLongPress %d %.1f %.1f %lld %lld", pid, x, y, (long long)t, (long long)down);
}

#define GESTURE(name) \
	JNIEXPORT jboolean JNICALL FN(name)(JNIEnv *env, jclass c, jint pid, jfloat x, jfloat y, jlong t, jlong down) \
	{ \
		say(#name " %d %.1f %.1f %lld %lld", pid, x, y, (long long)t, (long long)down); \
		return JNI_TRUE; \
	}
GESTURE(OnSingleTap)
GESTURE(OnTouchEvent)
GESTURE(OnDoubleTap)

JNIEXPORT jboolean JNICALL FN(OnFling)(JNIEnv *env, jclass c, jint pid1, jfloat x1, jfloat y1, jlong t1, jlong down1,
		jint pid2, jfloat x2, jfloat y2, jlong t2, jlong down2, jfloat vx, jfloat vy)
{
	say("OnFling %d %.1f %.1f %lld %lld %d %.1f %.1f %lld %lld %.1f %.1f", pid1, x1, y1, (long long)t1, (long long)down1,
			pid2, x2, y2, (long long)t2, (long long)down2, vx, vy);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(OnScale)(JNIEnv *env, jclass c, jfloat x, jfloat y, jlong t, jlong down, jfloat d)
{
	say("OnScale %.1f %.1f %lld %lld %.1f", x, y, (long long)t, (long long)down, d);
}
