/*
 * Stand-in for SppAgentSvc, the Windows library of com.sec.wakeup.SppAgent: the Samsung push (SPP) agent and the
 * Wi-Fi remote wake-up hardware of the PC. This PC's wake-up hardware and push service are stood in for: the
 * library keeps the update info it was given (portal URL, physical address, token, group, auth type), the
 * enabled state and the registration id it was issued. Return codes are the agent's: 1000 success,
 * 3000 no connection to the push server (no update info), 2002 no device ID (no physical address).
 * SetSuspendState does not put this machine to sleep; it only records the request.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define RESULT_SUCCESS 1000
#define RESULT_NO_CONNECTION 3000
#define RESULT_NO_DEVICE_ID 2002

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *update_info[5];
static int enabled;
static char registration_id[33];
static long suspend_requests;

static char *copy_string(JNIEnv *env, jstring s)
{
	if (s == NULL)
		return NULL;
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *out = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return out;
}

static int has_update_info(void)
{
	return update_info[0] != NULL && update_info[0][0] != 0 && update_info[2] != NULL && update_info[2][0] != 0;
}

/* registers this PC with the push service: a new 128-bit registration id */
static int provision(void)
{
	if (!has_update_info())
		return RESULT_NO_CONNECTION;
	if (update_info[1] == NULL || update_info[1][0] == 0)
		return RESULT_NO_DEVICE_ID;
	if (registration_id[0] == 0) {
		unsigned char bytes[16];
		FILE *f = fopen("/dev/urandom", "rb");
		size_t n = f ? fread(bytes, 1, sizeof bytes, f) : 0;
		if (f)
			fclose(f);
		for (size_t i = n; i < sizeof bytes; i++)
			bytes[i] = (unsigned char)(rand() ^ time(NULL));
		for (int i = 0; i < 16; i++)
			sprintf(registration_id + i * 2, "%02x", bytes[i]);
	}
	return RESULT_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_sec_wakeup_SppAgent_SyncStatusWithHWModule(JNIEnv *env, jobject self, jboolean needProvision)
{
	int result = RESULT_SUCCESS;
	pthread_mutex_lock(&lock);
	if (needProvision && enabled)
		result = provision();
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL Java_com_sec_wakeup_SppAgent_EnableRemoteWakeUpModule(JNIEnv *env, jobject self, jboolean status)
{
	int result = RESULT_SUCCESS;
	pthread_mutex_lock(&lock);
	if (status) {
		result = provision();
		if (result == RESULT_SUCCESS)
			enabled = 1;
	} else {
		if (!has_update_info())
			result = RESULT_NO_CONNECTION;
		else {
			enabled = 0;
			registration_id[0] = 0;
		}
	}
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_sec_wakeup_SppAgent_GetRegistrationIDModule(JNIEnv *env, jobject self)
{
	char id[33];
	pthread_mutex_lock(&lock);
	strcpy(id, registration_id);
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jboolean JNICALL Java_com_sec_wakeup_SppAgent_IsRemoteWakeUpEnabledModule(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	int result = enabled;
	pthread_mutex_unlock(&lock);
	return result ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_sec_wakeup_SppAgent_IsRemoteWakeUpPossibleModule(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_sec_wakeup_SppAgent_SetUpUpdateInfoModule(JNIEnv *env, jobject self, jstring url,
		jstring physicalAddress, jstring token, jstring groupId, jstring authType)
{
	jstring values[5] = { url, physicalAddress, token, groupId, authType };
	char *copies[5];
	for (int i = 0; i < 5; i++)
		copies[i] = copy_string(env, values[i]);
	pthread_mutex_lock(&lock);
	for (int i = 0; i < 5; i++) {
		free(update_info[i]);
		update_info[i] = copies[i];
	}
	int ok = has_update_info();
	pthread_mutex_unlock(&lock);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_sec_wakeup_SppAgent_SetSuspendStateModule(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	suspend_requests++;
	pthread_mutex_unlock(&lock);
	fprintf(stderr, "SppAgentSvc: suspend requested (%ld), this host is not put to sleep\n", suspend_requests);
}

JNIEXPORT jboolean JNICALL Java_com_sec_wakeup_SppAgent_IsWifiRWPossibleModule(JNIEnv *env, jobject self)
{
	return JNI_TRUE;
}
