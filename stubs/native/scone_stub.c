/*
 * Stand-in for scone_stub, the native SCONE/NTS SecLib library that com.solvalor.seclib.SecLibJNI
 * loads: a plain presence service for the instances of this program on this machine.
 * - initializeCore needs the local proxy (scone_proxy stand-in) on CoreConfig.proxy_port_instance (-100 otherwise) and a
 *   token that the local account record holds for the group (-8 otherwise). The account record is the plain file
 *   <AppConfig.homeDir>/nts/accounts: one account per line, "<groupId>\t<token>" (more tab-separated fields are
 *   ignored, '#' lines and blank lines too); the group id is compared ignoring case, the token exactly.
 *   addGroup checks its token the same way.
 * - The signed-in peer listens on its service port (CoreConfig.service_port, hopping up to +100) and is published in
 *   the presence registry <java.io.tmpdir>/scone-presence-<uid>/<group>/<peer>, one file per joined group, holding
 *   "<peer_id>\t<instance_id>\t<local_ip>\t<service_port>\t<pid>\n". The peers of a group are the other live entries.
 * - connect/send/recv/close carry bytes over TCP to the peer's service port, after a one-line greeting
 *   "SCONE1 <group>\t<peer>\t<instance>\t<service_port>\n" answered by one byte (1 = accepted, 0 = not in group).
 *   An accepted incoming connection is announced through peerConnNotify (type 1, direct).
 * - A background thread calls presConnNotify after sign-in, groupPeerStatusNotify when a peer of a joined group comes
 *   or goes (status 1 / 0), presDisconnNotify(-100) while the proxy is unreachable, and presDisconnNotify(-8) once when
 *   the account record no longer holds the token that signed in (the presence server drops a revoked token).
 * Only the natives that the Java code calls are implemented; return codes are those SecLibManager expects.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <ifaddrs.h>
#include <limits.h>
#include <net/if.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define MAX_GROUPS 30
#define MAX_CONNS 256
#define MAX_PEERS 256
#define ID_LEN 256

/* ---- state ---- */

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *g_vm;
static jobject g_lib;       /* the SecLibJNI instance: callbacks are its private methods */
static jobject g_core;      /* copy of the CoreConfig given to initializeCore */
static jclass g_peer_cls;   /* com/solvalor/seclib/PeerInfo */
static jmethodID g_peer_status, g_peer_conn, g_pres_conn, g_pres_disconn, g_terminate;

static int g_online;
static int g_session;
static int g_listen = -1;
static int g_service_port;
static int g_proxy_port;
static int g_ctimeout = 2;
static char g_peer_id[ID_LEN], g_instance_id[ID_LEN], g_local_ip[64];
static char g_core_group[ID_LEN], g_core_token[1024];
static char g_home[PATH_MAX], g_registry[PATH_MAX];
static char g_groups[MAX_GROUPS][ID_LEN];
static int g_ngroups;

struct conn {
	int id;
	int fd;
};
static struct conn g_conns[MAX_CONNS];
static int g_next_conn = 1;

struct peer {
	char group[ID_LEN], peer_id[ID_LEN], instance_id[ID_LEN], ip[64];
	int port;
};

/* ---- JNI helpers ---- */

static void clear_exc(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static void get_str(JNIEnv *env, jobject obj, const char *name, char *out, size_t len)
{
	out[0] = 0;
	if (obj == NULL)
		return;
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
	if (f == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	jstring s = (jstring)(*env)->GetObjectField(env, obj, f);
	if (s == NULL)
		return;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	if (c != NULL) {
		snprintf(out, len, "%s", c);
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
	(*env)->DeleteLocalRef(env, s);
}

static void jstr(JNIEnv *env, jstring s, char *out, size_t len)
{
	out[0] = 0;
	if (s == NULL)
		return;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	if (c != NULL) {
		snprintf(out, len, "%s", c);
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
	if (f == NULL)
		(*env)->ExceptionClear(env);
	return f;
}

static int get_char(JNIEnv *env, jobject obj, const char *name)
{
	jfieldID f = field(env, obj, name, "C");
	return f ? (*env)->GetCharField(env, obj, f) : 0;
}

static int get_int(JNIEnv *env, jobject obj, const char *name)
{
	jfieldID f = field(env, obj, name, "I");
	return f ? (*env)->GetIntField(env, obj, f) : 0;
}

static void set_str(JNIEnv *env, jobject obj, const char *name, const char *v)
{
	jfieldID f = field(env, obj, name, "Ljava/lang/String;");
	if (f == NULL)
		return;
	jstring s = (*env)->NewStringUTF(env, v);
	(*env)->SetObjectField(env, obj, f, s);
	(*env)->DeleteLocalRef(env, s);
}

static void set_int(JNIEnv *env, jobject obj, const char *name, int v)
{
	jfieldID f = field(env, obj, name, "I");
	if (f)
		(*env)->SetIntField(env, obj, f, v);
}

static void set_short(JNIEnv *env, jobject obj, const char *name, int v)
{
	jfieldID f = field(env, obj, name, "S");
	if (f)
		(*env)->SetShortField(env, obj, f, (jshort)v);
}

static void set_char(JNIEnv *env, jobject obj, const char *name, int v)
{
	jfieldID f = field(env, obj, name, "C");
	if (f)
		(*env)->SetCharField(env, obj, f, (jchar)v);
}

static const char *CORE_STRS[] = { "group_id", "peer_id", "instance_id", "presence_domain", "stun_domain", "log_path",
	"token", "token_secret", "email", "appid", "guid", "app_secret", "cc" };
static const char *CORE_CHARS[] = { "service_port", "presence_port", "stun_port", "auth_type", "proxy_port_instance",
	"fwk_target", "server_type" };
static const char *CORE_INTS[] = { "log_level", "ctimeout_sec_tcp", "ctimeout_sec_udp", "ctimeout_sec_turn",
	"ctimeout_sec_plain_udp", "mcc" };

static void copy_core(JNIEnv *env, jobject dst, jobject src)
{
	for (size_t i = 0; i < sizeof CORE_STRS / sizeof *CORE_STRS; i++) {
		jfieldID f = field(env, src, CORE_STRS[i], "Ljava/lang/String;");
		if (f) {
			jobject v = (*env)->GetObjectField(env, src, f);
			(*env)->SetObjectField(env, dst, f, v);
			(*env)->DeleteLocalRef(env, v);
		}
	}
	for (size_t i = 0; i < sizeof CORE_CHARS / sizeof *CORE_CHARS; i++) {
		jfieldID f = field(env, src, CORE_CHARS[i], "C");
		if (f)
			(*env)->SetCharField(env, dst, f, (*env)->GetCharField(env, src, f));
	}
	for (size_t i = 0; i < sizeof CORE_INTS / sizeof *CORE_INTS; i++) {
		jfieldID f = field(env, src, CORE_INTS[i], "I");
		if (f)
			(*env)->SetIntField(env, dst, f, (*env)->GetIntField(env, src, f));
	}
}

static void sysprop(JNIEnv *env, const char *name, char *out, size_t len)
{
	out[0] = 0;
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID m = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, name);
	jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, m, key);
	clear_exc(env);
	jstr(env, v, out, len);
}

/* the program's home folder: link.util.system.AppConfig.homeDir */
static void home_dir(JNIEnv *env, char *out, size_t len)
{
	out[0] = 0;
	jclass cls = (*env)->FindClass(env, "link/util/system/AppConfig");
	if (cls != NULL) {
		jfieldID f = (*env)->GetStaticFieldID(env, cls, "homeDir", "Ljava/lang/String;");
		if (f != NULL)
			jstr(env, (jstring)(*env)->GetStaticObjectField(env, cls, f), out, len);
	}
	(*env)->ExceptionClear(env);
	if (out[0] == 0) {
		char user[PATH_MAX];
		sysprop(env, "orbitshare.home", out, len);
		if (out[0] == 0) {
			sysprop(env, "user.home", user, sizeof user);
			snprintf(out, len, "%s/.OrbitShare", user);
		}
	}
}

/* ---- files ---- */

static int token_ok(const char *group, const char *token)
{
	if (group[0] == 0 || token[0] == 0)
		return 0;
	char path[PATH_MAX + 16];
	snprintf(path, sizeof path, "%s/nts/accounts", g_home);
	FILE *f = fopen(path, "r");
	if (f == NULL)
		return 0;
	char line[2048];
	int ok = 0;
	while (!ok && fgets(line, sizeof line, f) != NULL) {
		line[strcspn(line, "\r\n")] = 0;
		if (line[0] == '#' || line[0] == 0)
			continue;
		char *tab = strchr(line, '\t');
		if (tab == NULL)
			continue;
		*tab = 0;
		char *tok = tab + 1;
		tok[strcspn(tok, "\t")] = 0;
		ok = strcasecmp(line, group) == 0 && strcmp(tok, token) == 0;
	}
	fclose(f);
	return ok;
}

static void safe_name(const char *in, char *out, size_t len, int lower)
{
	size_t i = 0;
	for (; in[i] && i + 1 < len; i++) {
		char c = in[i];
		if (lower && c >= 'A' && c <= 'Z')
			c = (char)(c - 'A' + 'a');
		int ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' ||
			 c == '@' || (c == '.' && i > 0);
		out[i] = ok ? c : '_';
	}
	out[i] = 0;
}

static void group_dir(const char *group, char *out, size_t len)
{
	char g[ID_LEN];
	safe_name(group, g, sizeof g, 1);
	snprintf(out, len, "%s/%s", g_registry, g);
}

static void publish(const char *group)
{
	char dir[PATH_MAX], p[ID_LEN], path[PATH_MAX * 2], tmp[PATH_MAX * 2 + 16];
	group_dir(group, dir, sizeof dir);
	mkdir(g_registry, 0777);
	mkdir(dir, 0777);
	safe_name(g_peer_id, p, sizeof p, 0);
	snprintf(path, sizeof path, "%s/%s", dir, p);
	snprintf(tmp, sizeof tmp, "%s.%d.tmp", path, (int)getpid());
	FILE *f = fopen(tmp, "w");
	if (f == NULL)
		return;
	fprintf(f, "%s\t%s\t%s\t%d\t%d\n", g_peer_id, g_instance_id, g_local_ip, g_service_port, (int)getpid());
	fclose(f);
	rename(tmp, path);
}

static void unpublish(const char *group)
{
	char dir[PATH_MAX], p[ID_LEN], path[PATH_MAX * 2];
	group_dir(group, dir, sizeof dir);
	safe_name(g_peer_id, p, sizeof p, 0);
	snprintf(path, sizeof path, "%s/%s", dir, p);
	unlink(path);
	rmdir(dir);
}

/* live peers of a group other than this one, read from the registry */
static int read_peers(const char *group, struct peer *out, int max)
{
	char dir[PATH_MAX];
	group_dir(group, dir, sizeof dir);
	DIR *d = opendir(dir);
	if (d == NULL)
		return 0;
	int n = 0;
	struct dirent *e;
	while (n < max && (e = readdir(d)) != NULL) {
		if (e->d_name[0] == '.' || strstr(e->d_name, ".tmp") != NULL)
			continue;
		char path[PATH_MAX * 2], line[2048];
		snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
		FILE *f = fopen(path, "r");
		if (f == NULL)
			continue;
		char *ok = fgets(line, sizeof line, f);
		fclose(f);
		if (ok == NULL)
			continue;
		line[strcspn(line, "\r\n")] = 0;
		char *fld[5];
		int k = 0;
		char *save = NULL;
		for (char *t = strtok_r(line, "\t", &save); t && k < 5; t = strtok_r(NULL, "\t", &save))
			fld[k++] = t;
		if (k < 5)
			continue;
		int pid = atoi(fld[4]);
		if (strcmp(fld[0], g_peer_id) == 0)
			continue;
		if (pid <= 0 || (kill(pid, 0) != 0 && errno == ESRCH)) {
			unlink(path);
			continue;
		}
		struct peer *p = &out[n++];
		snprintf(p->group, sizeof p->group, "%s", group);
		snprintf(p->peer_id, sizeof p->peer_id, "%s", fld[0]);
		snprintf(p->instance_id, sizeof p->instance_id, "%s", fld[1]);
		snprintf(p->ip, sizeof p->ip, "%s", fld[2]);
		p->port = atoi(fld[3]);
	}
	closedir(d);
	return n;
}

static int find_group(const char *group)
{
	for (int i = 0; i < g_ngroups; i++)
		if (strcasecmp(g_groups[i], group) == 0)
			return i;
	return -1;
}

/* ---- sockets ---- */

static void local_ip(char *out, size_t len)
{
	snprintf(out, len, "127.0.0.1");
	struct ifaddrs *ifs;
	if (getifaddrs(&ifs) != 0)
		return;
	for (struct ifaddrs *i = ifs; i; i = i->ifa_next) {
		if (i->ifa_addr == NULL || i->ifa_addr->sa_family != AF_INET || !(i->ifa_flags & IFF_UP) ||
		    (i->ifa_flags & IFF_LOOPBACK))
			continue;
		inet_ntop(AF_INET, &((struct sockaddr_in *)i->ifa_addr)->sin_addr, out, (socklen_t)len);
		break;
	}
	freeifaddrs(ifs);
}

static int tcp_connect(const char *ip, int port, int timeout_ms)
{
	struct sockaddr_in a;
	memset(&a, 0, sizeof a);
	a.sin_family = AF_INET;
	a.sin_port = htons((unsigned short)port);
	if (inet_pton(AF_INET, ip, &a.sin_addr) != 1)
		return -1;
	int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0);
	if (fd < 0)
		return -1;
	if (connect(fd, (struct sockaddr *)&a, sizeof a) != 0) {
		struct pollfd p = { fd, POLLOUT, 0 };
		int err = 0;
		socklen_t el = sizeof err;
		if (errno != EINPROGRESS || poll(&p, 1, timeout_ms) <= 0 ||
		    getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &el) != 0 || err != 0) {
			close(fd);
			return -1;
		}
	}
	fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
	return fd;
}

/* reads up to '\n' (not kept), one byte at a time so that no stream data is taken */
static int read_line(int fd, char *buf, size_t len, int timeout_ms)
{
	size_t n = 0;
	while (n + 1 < len) {
		struct pollfd p = { fd, POLLIN, 0 };
		if (poll(&p, 1, timeout_ms) <= 0)
			return -1;
		char c;
		if (read(fd, &c, 1) != 1)
			return -1;
		if (c == '\n') {
			buf[n] = 0;
			return (int)n;
		}
		buf[n++] = c;
	}
	return -1;
}

static int proxy_alive(int port)
{
	if (port <= 0)
		return 0;
	int fd = tcp_connect("127.0.0.1", port, 2000);
	if (fd < 0)
		return 0;
	char line[64];
	int ok = read_line(fd, line, sizeof line, 2000) > 0 && strncmp(line, "SCONE_PROXY ", 12) == 0;
	close(fd);
	return ok;
}

static int add_conn(int fd)
{
	for (int i = 0; i < MAX_CONNS; i++) {
		if (g_conns[i].id == 0) {
			g_conns[i].id = g_next_conn++;
			if (g_next_conn <= 0)
				g_next_conn = 1;
			g_conns[i].fd = fd;
			return g_conns[i].id;
		}
	}
	return -1;
}

static int conn_fd(int id)
{
	for (int i = 0; i < MAX_CONNS; i++)
		if (id > 0 && g_conns[i].id == id)
			return g_conns[i].fd;
	return -1;
}

/* ---- callbacks (never called with g_lock held) ---- */

static jobject new_peer(JNIEnv *env, const struct peer *p, int status)
{
	jobject o = (*env)->AllocObject(env, g_peer_cls);
	if (o == NULL)
		return NULL;
	set_str(env, o, "group_id", p->group);
	set_str(env, o, "peer_id", p->peer_id);
	set_str(env, o, "instance_id", p->instance_id);
	set_str(env, o, "local_ip", p->ip);
	set_str(env, o, "mapped_ip", "");
	set_int(env, o, "service_port", p->port);
	set_int(env, o, "mapped_port", 0);
	set_short(env, o, "peer_status", status);
	set_short(env, o, "nat_type", 4);
	set_short(env, o, "network_type", 0);
	return o;
}

static int peer_in(const struct peer *p, const struct peer *list, int n)
{
	for (int i = 0; i < n; i++)
		if (strcasecmp(list[i].group, p->group) == 0 && strcmp(list[i].peer_id, p->peer_id) == 0)
			return 1;
	return 0;
}

struct incoming {
	struct peer peer;
	int id;
};

/* greeting of an incoming connection: accept it when it names a group this peer has joined */
static int take_incoming(int fd, struct incoming *in)
{
	char line[4 * ID_LEN];
	if (read_line(fd, line, sizeof line, 5000) < 0 || strncmp(line, "SCONE1 ", 7) != 0)
		return -1;
	char *fld[4];
	int k = 0;
	char *save = NULL;
	for (char *t = strtok_r(line + 7, "\t", &save); t && k < 4; t = strtok_r(NULL, "\t", &save))
		fld[k++] = t;
	if (k < 4)
		return -1;
	memset(in, 0, sizeof *in);
	snprintf(in->peer.group, sizeof in->peer.group, "%s", fld[0]);
	snprintf(in->peer.peer_id, sizeof in->peer.peer_id, "%s", fld[1]);
	snprintf(in->peer.instance_id, sizeof in->peer.instance_id, "%s", fld[2]);
	in->peer.port = atoi(fld[3]);
	struct sockaddr_in a;
	socklen_t al = sizeof a;
	if (getpeername(fd, (struct sockaddr *)&a, &al) == 0)
		inet_ntop(AF_INET, &a.sin_addr, in->peer.ip, sizeof in->peer.ip);
	return 0;
}

static void *monitor(void *arg)
{
	int session = (int)(long)arg;
	JNIEnv *env;
	if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	struct peer *known = calloc(MAX_PEERS, sizeof *known), *now = calloc(MAX_PEERS, sizeof *now);
	int nknown = 0;
	if (known == NULL || now == NULL) {
		free(known);
		free(now);
		(*g_vm)->DetachCurrentThread(g_vm);
		return NULL;
	}
	int proxy_up = 1, revoked = 0;
	time_t last_scan = 0;

	(*env)->CallVoidMethod(env, g_lib, g_pres_conn);
	clear_exc(env);

	for (;;) {
		pthread_mutex_lock(&g_lock);
		int lfd = g_listen;
		int alive = g_online && g_session == session;
		pthread_mutex_unlock(&g_lock);
		if (!alive)
			break;

		struct pollfd p = { lfd, POLLIN, 0 };
		if (poll(&p, 1, 500) > 0) {
			pthread_mutex_lock(&g_lock);
			int c = (g_online && g_session == session) ? accept4(g_listen, NULL, NULL, SOCK_CLOEXEC) : -1;
			pthread_mutex_unlock(&g_lock);
			if (c >= 0) {
				struct incoming in;
				int id = -1;
				if (take_incoming(c, &in) == 0) {
					pthread_mutex_lock(&g_lock);
					if (g_session == session && find_group(in.peer.group) >= 0) {
						char ok = 1;
						if (send(c, &ok, 1, MSG_NOSIGNAL) == 1)
							id = add_conn(c);
					}
					pthread_mutex_unlock(&g_lock);
				}
				if (id < 0) {
					char no = 0;
					ssize_t w = send(c, &no, 1, MSG_NOSIGNAL);
					(void)w;
					close(c);
				} else {
					jobject o = new_peer(env, &in.peer, 1);
					if (o != NULL) {
						(*env)->CallIntMethod(env, g_lib, g_peer_conn, o, (jint)id, (jchar)1);
						(*env)->DeleteLocalRef(env, o);
					}
					clear_exc(env);
				}
			}
		}

		time_t t = time(NULL);
		if (t - last_scan < 2)
			continue;
		last_scan = t;

		int nnow = 0;
		char groups[MAX_GROUPS][ID_LEN];
		pthread_mutex_lock(&g_lock);
		int ng = g_ngroups;
		memcpy(groups, g_groups, sizeof groups);
		int pport = g_proxy_port;
		pthread_mutex_unlock(&g_lock);
		for (int i = 0; i < ng; i++)
			nnow += read_peers(groups[i], now + nnow, MAX_PEERS - nnow);

		for (int i = 0; i < nnow; i++) {
			if (!peer_in(&now[i], known, nknown)) {
				jobject o = new_peer(env, &now[i], 1);
				if (o != NULL) {
					(*env)->CallIntMethod(env, g_lib, g_peer_status, o);
					(*env)->DeleteLocalRef(env, o);
				}
				clear_exc(env);
			}
		}
		for (int i = 0; i < nknown; i++) {
			if (!peer_in(&known[i], now, nnow)) {
				jobject o = new_peer(env, &known[i], 0);
				if (o != NULL) {
					(*env)->CallIntMethod(env, g_lib, g_peer_status, o);
					(*env)->DeleteLocalRef(env, o);
				}
				clear_exc(env);
			}
		}
		memcpy(known, now, sizeof(struct peer) * (size_t)nnow);
		nknown = nnow;

		int up = proxy_alive(pport);
		if (!up) {
			(*env)->CallIntMethod(env, g_lib, g_pres_disconn, (jint)-100);
			clear_exc(env);
		} else if (!proxy_up) {
			(*env)->CallVoidMethod(env, g_lib, g_pres_conn);
			clear_exc(env);
		}
		proxy_up = up;

		pthread_mutex_lock(&g_lock);
		int now_revoked = g_online && g_session == session && !token_ok(g_core_group, g_core_token);
		pthread_mutex_unlock(&g_lock);
		if (now_revoked && !revoked) {
			(*env)->CallIntMethod(env, g_lib, g_pres_disconn, (jint)-8);
			clear_exc(env);
		}
		revoked = now_revoked;
	}
	free(known);
	free(now);
	(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

/* ---- natives ---- */

static int bind_service(int port)
{
	for (int p = port; p <= port + 100 && p < 65536; p++) {
		int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0);
		if (fd < 0)
			return -1;
		int one = 1;
		setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
		struct sockaddr_in a;
		memset(&a, 0, sizeof a);
		a.sin_family = AF_INET;
		a.sin_port = htons((unsigned short)p);
		a.sin_addr.s_addr = htonl(INADDR_ANY);
		if (bind(fd, (struct sockaddr *)&a, sizeof a) == 0 && listen(fd, 64) == 0) {
			g_service_port = p;
			return fd;
		}
		close(fd);
	}
	return -1;
}

static int init_refs(JNIEnv *env, jobject self)
{
	if (g_vm == NULL)
		(*env)->GetJavaVM(env, &g_vm);
	if (g_lib != NULL)
		return 0;
	jclass cls = (*env)->GetObjectClass(env, self);
	jclass pc = (*env)->FindClass(env, "com/solvalor/seclib/PeerInfo");
	g_peer_status = (*env)->GetMethodID(env, cls, "groupPeerStatusNotify", "(Lcom/solvalor/seclib/PeerInfo;)I");
	g_peer_conn = (*env)->GetMethodID(env, cls, "peerConnNotify", "(Lcom/solvalor/seclib/PeerInfo;IC)I");
	g_pres_conn = (*env)->GetMethodID(env, cls, "presConnNotify", "()V");
	g_pres_disconn = (*env)->GetMethodID(env, cls, "presDisconnNotify", "(I)I");
	g_terminate = (*env)->GetMethodID(env, cls, "terminateNotify", "()I");
	if (pc == NULL || !g_peer_status || !g_peer_conn || !g_pres_conn || !g_pres_disconn || !g_terminate) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	g_peer_cls = (jclass)(*env)->NewGlobalRef(env, pc);
	g_lib = (*env)->NewGlobalRef(env, self);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_solvalor_seclib_SecLibJNI_initializeCore(JNIEnv *env, jobject self, jobject cfg)
{
	char group[ID_LEN], peer[ID_LEN], instance[ID_LEN], token[1024], tmpdir[PATH_MAX];
	if (cfg == NULL)
		return -11;
	if (init_refs(env, self) != 0)
		return -106;
	get_str(env, cfg, "group_id", group, sizeof group);
	get_str(env, cfg, "peer_id", peer, sizeof peer);
	get_str(env, cfg, "instance_id", instance, sizeof instance);
	get_str(env, cfg, "token", token, sizeof token);
	int service_port = get_char(env, cfg, "service_port");
	int proxy_port = get_char(env, cfg, "proxy_port_instance");
	int ctimeout = get_int(env, cfg, "ctimeout_sec_tcp");
	jobject copy = (*env)->AllocObject(env, (*env)->GetObjectClass(env, cfg));
	if (copy == NULL)
		return -2;
	copy_core(env, copy, cfg);
	sysprop(env, "java.io.tmpdir", tmpdir, sizeof tmpdir);
	char home[PATH_MAX];
	home_dir(env, home, sizeof home);

	pthread_mutex_lock(&g_lock);
	int rc = 0;
	if (g_online)
		rc = -98;
	else if (group[0] == 0 || peer[0] == 0)
		rc = -11;
	pthread_mutex_unlock(&g_lock);
	if (rc != 0)
		return rc;
	if (!proxy_alive(proxy_port))
		return -100;

	pthread_mutex_lock(&g_lock);
	snprintf(g_home, sizeof g_home, "%s", home);
	if (g_online) {
		rc = -98;
	} else if (!token_ok(group, token)) {
		rc = -8;
	} else {
		int fd = bind_service(service_port > 0 ? service_port : 5058);
		if (fd < 0) {
			rc = -2;
		} else {
			g_listen = fd;
			g_proxy_port = proxy_port;
			g_ctimeout = ctimeout > 0 ? ctimeout : 2;
			snprintf(g_peer_id, sizeof g_peer_id, "%s", peer);
			snprintf(g_instance_id, sizeof g_instance_id, "%s", instance);
			snprintf(g_registry, sizeof g_registry, "%s/scone-presence-%d", tmpdir[0] ? tmpdir : "/tmp", (int)getuid());
			local_ip(g_local_ip, sizeof g_local_ip);
			snprintf(g_groups[0], ID_LEN, "%s", group);
			snprintf(g_core_group, sizeof g_core_group, "%s", group);
			snprintf(g_core_token, sizeof g_core_token, "%s", token);
			g_ngroups = 1;
			if (g_core != NULL)
				(*env)->DeleteGlobalRef(env, g_core);
			g_core = (*env)->NewGlobalRef(env, copy);
			set_char(env, g_core, "service_port", g_service_port);
			g_online = 1;
			g_session++;
			publish(group);
			pthread_t t;
			if (pthread_create(&t, NULL, monitor, (void *)(long)g_session) != 0) {
				unpublish(group);
				close(g_listen);
				g_listen = -1;
				g_ngroups = 0;
				g_online = 0;
				rc = -102;
			} else {
				pthread_detach(t);
			}
		}
	}
	pthread_mutex_unlock(&g_lock);
	return rc;
}

JNIEXPORT void JNICALL Java_com_solvalor_seclib_SecLibJNI_terminateCore(JNIEnv *env, jobject self)
{
	(void)self;
	pthread_mutex_lock(&g_lock);
	int was = g_online;
	if (g_online) {
		for (int i = 0; i < g_ngroups; i++)
			unpublish(g_groups[i]);
		g_ngroups = 0;
		for (int i = 0; i < MAX_CONNS; i++) {
			if (g_conns[i].id != 0) {
				shutdown(g_conns[i].fd, SHUT_RDWR);
				close(g_conns[i].fd);
				g_conns[i].id = 0;
			}
		}
		close(g_listen);
		g_listen = -1;
		g_online = 0;
		g_session++;
	}
	pthread_mutex_unlock(&g_lock);
	if (was && g_lib != NULL) {
		(*env)->CallIntMethod(env, g_lib, g_terminate);
		clear_exc(env);
	}
}

JNIEXPORT jstring JNICALL Java_com_solvalor_seclib_SecLibJNI_getVersion(JNIEnv *env, jobject self)
{
	(void)self;
	return (*env)->NewStringUTF(env, "scone_stub stand-in 1.0 (local presence)");
}

JNIEXPORT jint JNICALL Java_com_solvalor_seclib_SecLibJNI_getConfig(JNIEnv *env, jobject self, jstring name, jobject out)
{
	(void)self;
	char group[ID_LEN];
	jstr(env, name, group, sizeof group);
	if (out == NULL)
		return -1;
	pthread_mutex_lock(&g_lock);
	int rc = 0;
	if (!g_online)
		rc = -99;
	else if (find_group(group) < 0)
		rc = -112;
	else {
		copy_core(env, out, g_core);
		set_str(env, out, "group_id", g_groups[find_group(group)]);
	}
	pthread_mutex_unlock(&g_lock);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_solvalor_seclib_SecLibJNI_addGroup(JNIEnv *env, jobject self, jobject cfg)
{
	(void)self;
	char group[ID_LEN], token[1024];
	get_str(env, cfg, "group_id", group, sizeof group);
	get_str(env, cfg, "token", token, sizeof token);
	pthread_mutex_lock(&g_lock);
	int rc = 0;
	if (!g_online)
		rc = -99;
	else if (group[0] == 0)
		rc = -114;
	else if (find_group(group) >= 0)
		rc = -112;
	else if (g_ngroups >= MAX_GROUPS)
		rc = -9;
	else if (!token_ok(group, token))
		rc = -8;
	else {
		snprintf(g_groups[g_ngroups++], ID_LEN, "%s", group);
		publish(group);
	}
	pthread_mutex_unlock(&g_lock);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_solvalor_seclib_SecLibJNI_removeGroup(JNIEnv *env, jobject self, jstring name)
{
	(void)self;
	char group[ID_LEN];
	jstr(env, name, group, sizeof group);
	pthread_mutex_lock(&g_lock);
	int rc = 0;
	int i = find_group(group);
	if (!g_online)
		rc = -99;
	else if (group[0] == 0)
		rc = -113;
	else if (i < 0)
		rc = -112;
	else if (g_ngroups == 1)
		rc = -114;
	else {
		unpublish(g_groups[i]);
		memmove(g_groups[i], g_groups[i + 1], (size_t)(g_ngroups - i - 1) * ID_LEN);
		g_ngroups--;
	}
	pthread_mutex_unlock(&g_lock);
	return rc;
}

static void vector_add(JNIEnv *env, jobject vec, jobject item)
{
	jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, vec), "add", "(Ljava/lang/Object;)Z");
	(*env)->CallBooleanMethod(env, vec, add, item);
}

JNIEXPORT jint JNICALL Java_com_solvalor_seclib_SecLibJNI_getGroupList(JNIEnv *env, jobject self, jobject vec)
{
	(void)self;
	char groups[MAX_GROUPS][ID_LEN];
	pthread_mutex_lock(&g_lock);
	int online = g_online, n = g_ngroups;
	memcpy(groups, g_groups, sizeof groups);
	pthread_mutex_unlock(&g_lock);
	if (!online)
		return -99;
	for (int i = 0; i < n && vec != NULL; i++) {
		jstring s = (*env)->NewStringUTF(env, groups[i]);
		vector_add(env, vec, s);
		(*env)->DeleteLocalRef(env, s);
	}
	return 0;
}

/* the peers of a joined group, read under the lock; missing is the code for a group not joined */
static int snapshot_peers(const char *group, struct peer *peers, int missing, int *n)
{
	int rc = 0;
	pthread_mutex_lock(&g_lock);
	if (!g_online)
		rc = -99;
	else if (find_group(group) < 0)
		rc = missing;
	else
		*n = read_peers(g_groups[find_group(group)], peers, MAX_PEERS);
	pthread_mutex_unlock(&g_lock);
	return rc;
}

/* called as (group_id, instance_id, list) by SecLibManager.getGroupPeerList */
JNIEXPORT jint JNICALL Java_com_solvalor_seclib_SecLibJNI_getInstancePeerList(JNIEnv *env, jobject self, jstring a1,
									       jstring a2, jobject vec)
{
	(void)self;
	char group[ID_LEN], instance[ID_LEN];
	jstr(env, a1, group, sizeof group);
	jstr(env, a2, instance, sizeof instance);
	struct peer *peers = calloc(MAX_PEERS, sizeof *peers);
	if (peers == NULL)
		return -2;
	int n = 0, rc = snapshot_peers(group, peers, -112, &n);
	for (int i = 0; rc == 0 && i < n && vec != NULL; i++) {
		if (instance[0] && strcmp(instance, peers[i].instance_id) != 0)
			continue;
		jobject o = new_peer(env, &peers[i], 1);
		if (o == NULL) {
			rc = -2;
			break;
		}
		vector_add(env, vec, o);
		(*env)->DeleteLocalRef(env, o);
	}
	free(peers);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_solvalor_seclib_SecLibJNI_getPeerInfo(JNIEnv *env, jobject self, jstring g, jstring p,
								       jstring inst, jobject out)
{
	(void)self;
	char group[ID_LEN], peer[ID_LEN], instance[ID_LEN];
	jstr(env, g, group, sizeof group);
	jstr(env, p, peer, sizeof peer);
	jstr(env, inst, instance, sizeof instance);
	struct peer *peers = calloc(MAX_PEERS, sizeof *peers);
	if (peers == NULL)
		return -2;
	int n = 0, rc = snapshot_peers(group, peers, -5, &n);
	if (rc == 0)
		rc = -4;
	for (int i = 0; rc == -4 && i < n; i++) {
		if (strcmp(peers[i].peer_id, peer) == 0 && (!instance[0] || strcmp(peers[i].instance_id, instance) == 0)) {
			rc = 0;
			if (out != NULL) {
				set_str(env, out, "group_id", peers[i].group);
				set_str(env, out, "peer_id", peers[i].peer_id);
				set_str(env, out, "instance_id", peers[i].instance_id);
				set_str(env, out, "local_ip", peers[i].ip);
				set_str(env, out, "mapped_ip", "");
				set_int(env, out, "service_port", peers[i].port);
				set_short(env, out, "peer_status", 1);
				set_short(env, out, "nat_type", 4);
				set_short(env, out, "network_type", 0);
			}
		}
	}
	free(peers);
	return rc;
}

/* called as (group_id, peer_instance, remote_peer_id, out) by SecLibManager.connectToPeer */
JNIEXPORT jint JNICALL Java_com_solvalor_seclib_SecLibJNI_connect(JNIEnv *env, jobject self, jstring a1, jstring a2,
								   jstring a3, jobject out)
{
	(void)self;
	char group[ID_LEN], instance[ID_LEN], peer[ID_LEN], greeting[4 * ID_LEN + 32];
	jstr(env, a1, group, sizeof group);
	jstr(env, a2, instance, sizeof instance);
	jstr(env, a3, peer, sizeof peer);
	struct peer *peers = calloc(MAX_PEERS, sizeof *peers);
	struct peer target;
	if (peers == NULL)
		return -2;
	int found = 0;

	pthread_mutex_lock(&g_lock);
	int rc = 0, n = 0, timeout = g_ctimeout * 1000;
	if (!g_online)
		rc = -99;
	else if (peer[0] == 0 || strcmp(peer, g_peer_id) == 0)
		rc = -2;
	else if (find_group(group) < 0)
		rc = -8;
	else {
		n = read_peers(g_groups[find_group(group)], peers, MAX_PEERS);
		snprintf(greeting, sizeof greeting, "SCONE1 %s\t%s\t%s\t%d\n", g_groups[find_group(group)], g_peer_id,
			 g_instance_id, g_service_port);
	}
	pthread_mutex_unlock(&g_lock);
	for (int i = 0; rc == 0 && i < n && !found; i++) {
		if (strcmp(peers[i].peer_id, peer) == 0 && (!instance[0] || strcmp(peers[i].instance_id, instance) == 0)) {
			target = peers[i];
			found = 1;
		}
	}
	free(peers);
	if (rc != 0)
		return rc;
	if (!found)
		return -5;

	int fd = tcp_connect(target.ip, target.port, timeout);
	if (fd < 0)
		return -6;
	size_t len = strlen(greeting);
	if (send(fd, greeting, len, MSG_NOSIGNAL) != (ssize_t)len) {
		close(fd);
		return -6;
	}
	struct pollfd p = { fd, POLLIN, 0 };
	char answer = 0;
	int pr = poll(&p, 1, timeout + 5000);
	if (pr <= 0) {
		close(fd);
		return -3;
	}
	if (read(fd, &answer, 1) != 1) {
		close(fd);
		return -6;
	}
	if (answer != 1) {
		close(fd);
		return -8;
	}

	pthread_mutex_lock(&g_lock);
	int id = g_online ? add_conn(fd) : -99;
	pthread_mutex_unlock(&g_lock);
	if (id < 0) {
		close(fd);
		return id == -99 ? -99 : -7;
	}
	if (out != NULL) {
		set_int(env, out, "conn_id", id);
		set_char(env, out, "conn_type", 1);
		set_str(env, out, "remote_peer_id", target.peer_id);
	}
	return id;
}

JNIEXPORT jint JNICALL Java_com_solvalor_seclib_SecLibJNI_send(JNIEnv *env, jobject self, jint id, jbyteArray data,
								jint len, jboolean sync, jint timeout)
{
	(void)self;
	(void)sync;
	(void)timeout;
	if (data == NULL || len <= 0 || len > (*env)->GetArrayLength(env, data))
		return -1;
	pthread_mutex_lock(&g_lock);
	int online = g_online, fd = conn_fd(id);
	pthread_mutex_unlock(&g_lock);
	if (!online)
		return -99;
	if (fd < 0)
		return -1;
	jbyte *buf = (*env)->GetByteArrayElements(env, data, NULL);
	if (buf == NULL)
		return -2;
	int sent = 0;
	while (sent < len) {
		ssize_t w = send(fd, buf + sent, (size_t)(len - sent), MSG_NOSIGNAL);
		if (w < 0 && errno == EINTR)
			continue;
		if (w <= 0) {
			sent = (w < 0 && errno != EPIPE && errno != ECONNRESET) ? -5 : 0;
			break;
		}
		sent += (int)w;
	}
	(*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
	return sent;
}

JNIEXPORT jint JNICALL Java_com_solvalor_seclib_SecLibJNI_recv(JNIEnv *env, jobject self, jint id, jbyteArray data,
								jint len, jint timeout)
{
	(void)self;
	if (data == NULL || len <= 0 || len > (*env)->GetArrayLength(env, data))
		return -7;
	pthread_mutex_lock(&g_lock);
	int online = g_online, fd = conn_fd(id);
	pthread_mutex_unlock(&g_lock);
	if (!online)
		return -99;
	if (fd < 0)
		return -1;
	struct pollfd p = { fd, POLLIN, 0 };
	int pr;
	do {
		pr = poll(&p, 1, timeout);
	} while (pr < 0 && errno == EINTR);
	if (pr == 0)
		return -3;
	if (pr < 0 || (p.revents & POLLNVAL))
		return -5;
	char *buf = malloc((size_t)len);
	if (buf == NULL)
		return -2;
	ssize_t r;
	do {
		r = read(fd, buf, (size_t)len);
	} while (r < 0 && errno == EINTR);
	if (r > 0)
		(*env)->SetByteArrayRegion(env, data, 0, (jsize)r, (jbyte *)buf);
	free(buf);
	if (r == 0 || (r < 0 && errno == ECONNRESET))
		return -4;
	if (r < 0)
		return -5;
	return (jint)r;
}

JNIEXPORT jint JNICALL Java_com_solvalor_seclib_SecLibJNI_close(JNIEnv *env, jobject self, jint id, jint timeout)
{
	(void)env;
	(void)self;
	(void)timeout;
	pthread_mutex_lock(&g_lock);
	int rc = -1;
	for (int i = 0; i < MAX_CONNS; i++) {
		if (id > 0 && g_conns[i].id == id) {
			shutdown(g_conns[i].fd, SHUT_RDWR);
			close(g_conns[i].fd);
			g_conns[i].id = 0;
			rc = 0;
			break;
		}
	}
	pthread_mutex_unlock(&g_lock);
	return rc;
}
