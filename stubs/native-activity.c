/*
 * Stand-in for the game engine's native library, libnative-activity.so, which is not rebuilt here.
 * It holds the native methods of com.allatia.JNexusInterface and appends each call, its name and
 * arguments, as one line to native.log in the folder that androidsetpath gave. androidinit starts
 * a game: androidnativeloop answers true until a BACK key down (androidkeyinput(4, 1)) comes in,
 * then false, so the game ends.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_allatia_JNexusInterface_##name

static char log_path[4096];
static int back_pressed = 0;

static void log_call(const char *format, ...)
{
	FILE *log;
	va_list args;

	if (log_path[0] == 0 || (log = fopen(log_path, "a")) == NULL)
		return;
	va_start(args, format);
	vfprintf(log, format, args);
	va_end(args);
	fputc('\n', log);
	fclose(log);
}

NATIVE(void, androidsetpath)(JNIEnv *env, jclass cls, jstring path)
{
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);

	snprintf(log_path, sizeof log_path, "%s/native.log", chars);
	log_call("androidsetpath %s", chars);
	(*env)->ReleaseStringUTFChars(env, path, chars);
}

NATIVE(void, setobbpath)(JNIEnv *env, jclass cls, jboolean main, jstring path)
{
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);

	log_call("setobbpath %d %s", main, chars);
	(*env)->ReleaseStringUTFChars(env, path, chars);
}

NATIVE(void, androidsetscreentype)(JNIEnv *env, jclass cls, jint type)
{
	log_call("androidsetscreentype %d", type);
}

NATIVE(void, setassetmanager)(JNIEnv *env, jclass cls, jobject assets)
{
	log_call("setassetmanager");
}

NATIVE(void, androidinit)(JNIEnv *env, jclass cls, jobject parent, jint width, jint height)
{
	back_pressed = 0;
	log_call("androidinit %d %d", width, height);
}

NATIVE(jboolean, androidnativeloop)(JNIEnv *env, jclass cls, jobject parent)
{
	log_call("androidnativeloop %s", back_pressed ? "false" : "true");
	return back_pressed ? JNI_FALSE : JNI_TRUE;
}

NATIVE(void, androidsurfacechanged)(JNIEnv *env, jclass cls, jint width, jint height)
{
	log_call("androidsurfacechanged %d %d", width, height);
}

NATIVE(jint, androidkeyinput)(JNIEnv *env, jclass cls, jint key, jint flags)
{
	if (key == 4 && flags == 1)
		back_pressed = 1;
	log_call("androidkeyinput %d %d", key, flags);
	return 1;
}

NATIVE(jint, androidcharinput)(JNIEnv *env, jclass cls, jint key, jint flags)
{
	log_call("androidcharinput %d %d", key, flags);
	return 1;
}

NATIVE(jint, androidmouseinput)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jint type, jint pointer)
{
	log_call("androidmouseinput %g %g %d %d", x, y, type, pointer);
	return 1;
}

NATIVE(void, setpaused)(JNIEnv *env, jclass cls, jboolean paused)
{
	log_call("setpaused %d", paused);
}

NATIVE(void, setstopped)(JNIEnv *env, jclass cls, jboolean stopped)
{
	log_call("setstopped %d", stopped);
}

NATIVE(void, userpresent)(JNIEnv *env, jclass cls, jboolean present)
{
	log_call("userpresent %d", present);
}

NATIVE(void, ondestroy)(JNIEnv *env, jclass cls)
{
	log_call("ondestroy");
}
