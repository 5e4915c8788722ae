/* JNI string helpers shared by the native stand-ins in this folder. */
#ifndef JNI_UTF8_H
#define JNI_UTF8_H
#include <jni.h>
#include <stdlib.h>

/* ---- strings: Java String <-> UTF-8 (not JNI's modified UTF-8) ---- */

static char *to_utf8(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return NULL;
	jclass cls = (*env)->GetObjectClass(env, s);
	jmethodID mid = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	jstring cs = (*env)->NewStringUTF(env, "UTF-8");
	jbyteArray arr = (jbyteArray)(*env)->CallObjectMethod(env, s, mid, cs);
	if (arr == NULL)
		return NULL;
	jsize n = (*env)->GetArrayLength(env, arr);
	char *out = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *)out);
	out[n] = 0;
	(*env)->DeleteLocalRef(env, arr);
	(*env)->DeleteLocalRef(env, cs);
	(*env)->DeleteLocalRef(env, cls);
	return out;
}

static jstring from_utf8(JNIEnv *env, const char *s, size_t n)
{
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID mid = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	jbyteArray arr = (*env)->NewByteArray(env, (jsize)n);
	(*env)->SetByteArrayRegion(env, arr, 0, (jsize)n, (const jbyte *)s);
	jstring cs = (*env)->NewStringUTF(env, "UTF-8");
	jstring r = (jstring)(*env)->NewObject(env, cls, mid, arr, cs);
	(*env)->DeleteLocalRef(env, arr);
	(*env)->DeleteLocalRef(env, cs);
	return r;
}

#endif
