/*
 * Stand-in for scone_proxy, the native SCONE/NTS proxy library that com.solvalor.seclib.proxy.ProxyLibJNI
 * loads. The real library runs the local proxy engine that the SecLib stubs of this machine talk to. This one opens
 * the proxy's bind port (ProxyConfig.bindport_instance) on the loopback interface and answers every connection with
 * the status line "SCONE_PROXY <pid> <network_type>\n", which the scone_stub stand-in checks at initializeCore.
 * A port already held by another proxy of this machine is shared, as the real proxy is shared by the apps of a PC.
 * It implements the one native that the Java code calls, startProxy_i, and calls presConnNotify() once it listens.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define SOCKET_IO_FAIL (-103)
#define THREAD_CREATE_FAIL (-102)

static JavaVM *g_vm;
static jobject g_proxy;
static jmethodID g_pres_conn;

struct listener {
	int fd;
	int network_type;
};

static int is_scone_proxy(int port)
{
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0)
		return 0;
	struct sockaddr_in a;
	memset(&a, 0, sizeof a);
	a.sin_family = AF_INET;
	a.sin_port = htons((unsigned short)port);
	a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	char buf[64];
	int n = 0;
	if (connect(fd, (struct sockaddr *)&a, sizeof a) == 0) {
		struct pollfd p = { fd, POLLIN, 0 };
		while (n < (int)sizeof buf - 1 && poll(&p, 1, 2000) > 0) {
			ssize_t r = read(fd, buf + n, sizeof buf - 1 - n);
			if (r <= 0)
				break;
			n += (int)r;
		}
	}
	close(fd);
	buf[n] = 0;
	return strncmp(buf, "SCONE_PROXY ", 12) == 0;
}

static void notify_connected(void)
{
	JNIEnv *env;
	if (g_proxy == NULL || (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL) != JNI_OK)
		return;
	(*env)->CallVoidMethod(env, g_proxy, g_pres_conn);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*g_vm)->DetachCurrentThread(g_vm);
}

static void *serve(void *arg)
{
	struct listener *l = arg;
	notify_connected();
	for (;;) {
		int c = accept(l->fd, NULL, NULL);
		if (c < 0) {
			if (errno == EINTR || errno == ECONNABORTED)
				continue;
			break;
		}
		char line[64];
		int n = snprintf(line, sizeof line, "SCONE_PROXY %d %d\n", (int)getpid(), l->network_type);
		ssize_t w = send(c, line, (size_t)n, MSG_NOSIGNAL);
		(void)w;
		close(c);
	}
	close(l->fd);
	free(l);
	return NULL;
}

static int get_char_field(JNIEnv *env, jobject obj, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID f = (*env)->GetFieldID(env, cls, name, "C");
	if (f == NULL) {
		(*env)->ExceptionClear(env);
		return 0;
	}
	return (*env)->GetCharField(env, obj, f);
}

JNIEXPORT jint JNICALL Java_com_solvalor_seclib_proxy_ProxyLibJNI_startProxy_1i(JNIEnv *env, jobject self, jobject config)
{
	if (config == NULL)
		return SOCKET_IO_FAIL;
	int port = get_char_field(env, config, "bindport_instance");
	int network_type = get_char_field(env, config, "network_type");

	if (g_vm == NULL)
		(*env)->GetJavaVM(env, &g_vm);
	if (g_proxy == NULL) {
		g_proxy = (*env)->NewGlobalRef(env, self);
		g_pres_conn = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "presConnNotify", "()V");
		if (g_pres_conn == NULL) {
			(*env)->ExceptionClear(env);
			(*env)->DeleteGlobalRef(env, g_proxy);
			g_proxy = NULL;
		}
	}

	int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
	if (fd < 0)
		return SOCKET_IO_FAIL;
	int one = 1;
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	struct sockaddr_in a;
	memset(&a, 0, sizeof a);
	a.sin_family = AF_INET;
	a.sin_port = htons((unsigned short)port);
	a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	if (port == 0 || bind(fd, (struct sockaddr *)&a, sizeof a) != 0 || listen(fd, 16) != 0) {
		int in_use = (errno == EADDRINUSE);
		close(fd);
		if (port != 0 && in_use && is_scone_proxy(port)) {
			notify_connected();
			return 0;
		}
		return SOCKET_IO_FAIL;
	}

	struct listener *l = malloc(sizeof *l);
	if (l == NULL) {
		close(fd);
		return THREAD_CREATE_FAIL;
	}
	l->fd = fd;
	l->network_type = network_type;
	pthread_t t;
	if (pthread_create(&t, NULL, serve, l) != 0) {
		close(fd);
		free(l);
		return THREAD_CREATE_FAIL;
	}
	pthread_detach(t);
	return 0;
}
