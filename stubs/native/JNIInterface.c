/*
 * Stand-in for JNIInterface.dll of the Samsung "DMS ASF" service (com.sec.allshare): the local DLNA media server,
 * run inside this library. It keeps the friendly name, UDN and device id, the on/off state, the share folders and
 * the upload folders; it scans the share folders' files (media type by extension, title/artist/album/genre/duration
 * from ffprobe) so they can be browsed and searched, keeps played count, preference and tags per item, and serves
 * the shared files over HTTP on DMS_PORT while it is on: a client that has not been allowed gets 403, an allowed
 * client may GET a library item or PUT a file into the upload folder of its media type. Events go back through the
 * callbacks the Java side registers. Media type numbers are MediaType's ordinals: 0 image 1 audio 2 video 3 folder.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>
#include "jni_utf8.h"

#define DMS_PORT 9197
#define MAX_LIST 4096

extern char **environ;

enum { T_IMAGE, T_AUDIO, T_VIDEO, T_FOLDER, T_UNKNOWN };
enum { EV_STARTED, EV_STOPPED, EV_NAME, EV_NEW_CLIENT, EV_CLIENT_CHANGED, EV_ALLOWED, EV_DENIED,
	EV_SCAN_STARTED, EV_SCAN_PROGRESS, EV_SCAN_COMPLETED, EV_FOLDER_ADDED, EV_FOLDER_REMOVED,
	EV_UPLOAD_STARTED, EV_UPLOAD_PROGRESS, EV_UPLOAD_COMPLETED, EV_UPLOAD_INTERRUPTED, EV_UPLOAD_FOLDER,
	EV_MEDIA_ADDED, EV_MEDIA_REMOVED, EV_MEDIA_UPDATED, EV_CONNECT = 100 };

typedef struct {
	char *path, *title, *artist, *album, *genre, *tags;
	int type, pref, plays;
	long long size;
	time_t mtime, last_play;
	double duration;
} item_t;

typedef struct {
	char *ip, *mac, *ua;
	int port, allowed;
} client_t;

typedef struct event {
	int code;
	char *s[4];
	long long n[4];
	struct event *next;
} event_t;

static JavaVM *jvm;
static jclass cls_connector, cls_provider, cls_client, cls_scan, cls_upload, cls_media, cls_content;
static jmethodID cb_method;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t event_cond = PTHREAD_COND_INITIALIZER, scan_cond = PTHREAD_COND_INITIALIZER;
static event_t *ev_head, *ev_tail;
static int threads_started;

static int dms_on, scan_state = -1;
static char *friendly_name, *udn, *device_id, *scanning_folder;
static char *upload_folder[4];
static char *shares[MAX_LIST];
static int n_shares;
static char *scan_jobs[MAX_LIST];
static int n_scan_jobs;
static item_t items[MAX_LIST];
static int n_items;
static client_t clients[MAX_LIST];
static int n_clients;
static int update_id[5];
static int listen_fd = -1;

static char *dup_or_null(const char *s)
{
	return s ? strdup(s) : NULL;
}

/* ---- events: queued by the service, delivered in order by one thread attached to the JVM ---- */

static void post(int code, const char *s0, const char *s1, const char *s2, const char *s3,
	long long n0, long long n1, long long n2, long long n3)
{
	event_t *e = calloc(1, sizeof *e);
	e->code = code;
	e->s[0] = dup_or_null(s0);
	e->s[1] = dup_or_null(s1);
	e->s[2] = dup_or_null(s2);
	e->s[3] = dup_or_null(s3);
	e->n[0] = n0;
	e->n[1] = n1;
	e->n[2] = n2;
	e->n[3] = n3;
	if (ev_tail)
		ev_tail->next = e;
	else
		ev_head = e;
	ev_tail = e;
	pthread_cond_broadcast(&event_cond);
}

static jstring jstr(JNIEnv *env, const char *s)
{
	return s ? from_utf8(env, s, strlen(s)) : NULL;
}

static jobject client_object(JNIEnv *env, const char *ip, int port, const char *mac, const char *ua, int allowed)
{
	jmethodID ctor = (*env)->GetMethodID(env, cls_client, "<init>",
		"(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Z)V");
	return (*env)->NewObject(env, cls_client, ctor, jstr(env, ip), port, jstr(env, mac), jstr(env, ua),
		allowed ? JNI_TRUE : JNI_FALSE);
}

static jobject event_object(JNIEnv *env, event_t *e)
{
	jmethodID ctor;
	switch (e->code) {
	case EV_NAME:
	case EV_FOLDER_ADDED:
	case EV_FOLDER_REMOVED:
		return jstr(env, e->s[0]);
	case EV_NEW_CLIENT:
	case EV_CLIENT_CHANGED:
	case EV_ALLOWED:
	case EV_DENIED:
		return client_object(env, e->s[0], (int)e->n[0], e->s[1], e->s[2], (int)e->n[1]);
	case EV_SCAN_STARTED:
	case EV_SCAN_PROGRESS:
	case EV_SCAN_COMPLETED:
		ctor = (*env)->GetMethodID(env, cls_scan, "<init>", "(IILjava/lang/String;)V");
		return (*env)->NewObject(env, cls_scan, ctor, (jint)e->n[0], (jint)e->n[1], jstr(env, e->s[0]));
	case EV_UPLOAD_STARTED:
	case EV_UPLOAD_PROGRESS:
	case EV_UPLOAD_COMPLETED:
	case EV_UPLOAD_INTERRUPTED:
	case EV_UPLOAD_FOLDER:
		ctor = (*env)->GetMethodID(env, cls_upload, "<init>",
			"(Ljava/lang/String;IJJLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
		return (*env)->NewObject(env, cls_upload, ctor, jstr(env, e->s[0]), (jint)e->n[0], (jlong)e->n[1],
			(jlong)e->n[2], jstr(env, e->s[1]), jstr(env, e->s[2]), jstr(env, e->s[3]), (jint)e->n[3]);
	case EV_MEDIA_ADDED:
	case EV_MEDIA_REMOVED:
	case EV_MEDIA_UPDATED:
		ctor = (*env)->GetMethodID(env, cls_media, "<init>", "(Ljava/lang/String;I)V");
		return (*env)->NewObject(env, cls_media, ctor, jstr(env, e->s[0]), (jint)e->n[0]);
	}
	return NULL;
}

static void *event_thread(void *arg)
{
	JNIEnv *env;
	(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
	for (;;) {
		pthread_mutex_lock(&lock);
		while (ev_head == NULL)
			pthread_cond_wait(&event_cond, &lock);
		event_t *e = ev_head;
		ev_head = e->next;
		if (ev_head == NULL)
			ev_tail = NULL;
		jmethodID method = cb_method;
		pthread_mutex_unlock(&lock);
		(*env)->PushLocalFrame(env, 32);
		if (e->code == EV_CONNECT) {
			jmethodID m = (*env)->GetStaticMethodID(env, cls_connector, e->s[0], "(Z)V");
			if (m)
				(*env)->CallStaticVoidMethod(env, cls_connector, m, e->n[0] ? JNI_TRUE : JNI_FALSE);
		} else if (method) {
			jobject obj = event_object(env, e);
			(*env)->CallStaticVoidMethod(env, cls_provider, method, (jint)e->code, obj);
		}
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		(*env)->PopLocalFrame(env, NULL);
		for (int i = 0; i < 4; i++)
			free(e->s[i]);
		free(e);
	}
	return NULL;
}

/* ---- library: items of the share folders ---- */

static int media_type_of(const char *path)
{
	static const char *image[] = { "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", NULL };
	static const char *audio[] = { "mp3", "m4a", "aac", "wav", "wma", "flac", "ogg", NULL };
	static const char *video[] = { "mp4", "m4v", "avi", "mkv", "mov", "wmv", "mpg", "mpeg", "ts", "3gp", NULL };
	const char **lists[] = { image, audio, video };
	const char *dot = strrchr(path, '.');
	if (dot == NULL || strchr(dot, '/'))
		return T_UNKNOWN;
	for (int t = 0; t < 3; t++)
		for (const char **e = lists[t]; *e; e++)
			if (strcasecmp(dot + 1, *e) == 0)
				return t;
	return T_UNKNOWN;
}

static int under(const char *path, const char *folder)
{
	size_t n = strlen(folder);
	return strncmp(path, folder, n) == 0 && (path[n] == '/' || path[n] == 0);
}

static char *normalized(const char *path)
{
	char *p = strdup(path);
	size_t n = strlen(p);
	while (n > 1 && p[n - 1] == '/')
		p[--n] = 0;
	return p;
}

static int find_item(const char *path)
{
	for (int i = 0; i < n_items; i++)
		if (strcmp(items[i].path, path) == 0)
			return i;
	return -1;
}

static void free_item(item_t *it)
{
	free(it->path);
	free(it->title);
	free(it->artist);
	free(it->album);
	free(it->genre);
	free(it->tags);
}

/* title, artist, album, genre and duration of an audio or video file, read with ffprobe */
static void probe(item_t *it)
{
	int fds[2];
	if (pipe(fds) != 0)
		return;
	posix_spawn_file_actions_t fa;
	posix_spawn_file_actions_init(&fa);
	posix_spawn_file_actions_adddup2(&fa, fds[1], 1);
	posix_spawn_file_actions_addopen(&fa, 2, "/dev/null", 0, 0);
	posix_spawn_file_actions_addclose(&fa, fds[0]);
	char *argv[] = { "ffprobe", "-v", "quiet", "-show_entries",
		"format=duration:format_tags=title,artist,album,genre", "-of", "default=nw=1", it->path, NULL };
	pid_t pid;
	int rc = posix_spawnp(&pid, "ffprobe", &fa, NULL, argv, environ);
	posix_spawn_file_actions_destroy(&fa);
	close(fds[1]);
	if (rc != 0) {
		close(fds[0]);
		return;
	}
	FILE *f = fdopen(fds[0], "r");
	char line[1024];
	while (fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		char *v = strchr(line, '=');
		if (v == NULL)
			continue;
		*v++ = 0;
		char **field = strcasecmp(line, "TAG:title") == 0 ? &it->title : strcasecmp(line, "TAG:artist") == 0
			? &it->artist : strcasecmp(line, "TAG:album") == 0 ? &it->album
			: strcasecmp(line, "TAG:genre") == 0 ? &it->genre : NULL;
		if (field) {
			free(*field);
			*field = strdup(v);
		} else if (strcmp(line, "duration") == 0 && strcmp(v, "N/A") != 0) {
			it->duration = atof(v);
		}
	}
	fclose(f);
	waitpid(pid, NULL, 0);
}

static void describe(item_t *it, const char *path, int type, struct stat *st)
{
	memset(it, 0, sizeof *it);
	it->path = strdup(path);
	it->type = type;
	it->size = type == T_FOLDER ? 0 : (long long)st->st_size;
	it->mtime = st->st_mtime;
	it->duration = -1;
	if (type == T_AUDIO || type == T_VIDEO)
		probe(it);
	if (it->title == NULL) {
		const char *base = strrchr(path, '/') ? strrchr(path, '/') + 1 : path;
		it->title = strdup(base);
		char *dot = strrchr(it->title, '.');
		if (dot && type != T_FOLDER && dot != it->title)
			*dot = 0;
	}
}

typedef struct {
	char **paths;
	int n, cap;
} paths_t;

static void walk(const char *dir, paths_t *out)
{
	DIR *d = opendir(dir);
	if (d == NULL)
		return;
	struct dirent *de;
	while ((de = readdir(d)) != NULL) {
		if (de->d_name[0] == '.')
			continue;
		char *p = malloc(strlen(dir) + strlen(de->d_name) + 2);
		sprintf(p, "%s/%s", dir, de->d_name);
		struct stat st;
		if (stat(p, &st) == 0 && (S_ISDIR(st.st_mode) || (S_ISREG(st.st_mode) && media_type_of(p) != T_UNKNOWN))) {
			if (out->n == out->cap) {
				out->cap = out->cap ? out->cap * 2 : 64;
				out->paths = realloc(out->paths, out->cap * sizeof(char *));
			}
			out->paths[out->n++] = strdup(p);
			if (S_ISDIR(st.st_mode))
				walk(p, out);
		}
		free(p);
	}
	closedir(d);
}

static int is_shared(const char *folder)
{
	for (int i = 0; i < n_shares; i++)
		if (strcmp(shares[i], folder) == 0)
			return 1;
	return 0;
}

/* brings the items under one share folder in line with the disk, with scanning and media events */
static void scan(const char *folder)
{
	paths_t found = { 0 };
	walk(folder, &found);
	int total = 0;
	for (int i = 0; i < found.n; i++)
		if (media_type_of(found.paths[i]) != T_UNKNOWN)
			total++;
	pthread_mutex_lock(&lock);
	free(scanning_folder);
	scanning_folder = strdup(folder);
	scan_state = 0;
	post(EV_SCAN_STARTED, folder, NULL, NULL, NULL, total, 0, 0, 0);
	pthread_mutex_unlock(&lock);
	int scanned = 0;
	for (int i = 0; i < found.n; i++) {
		const char *p = found.paths[i];
		struct stat st;
		if (stat(p, &st) != 0)
			continue;
		int type = S_ISDIR(st.st_mode) ? T_FOLDER : media_type_of(p);
		pthread_mutex_lock(&lock);
		int k = find_item(p);
		int changed = k < 0 || items[k].mtime != st.st_mtime || (type != T_FOLDER && items[k].size != st.st_size);
		pthread_mutex_unlock(&lock);
		if (changed) {
			item_t it;
			describe(&it, p, type, &st);
			pthread_mutex_lock(&lock);
			k = find_item(p);
			if (!is_shared(folder)) {
				free_item(&it);
			} else if (k < 0 && n_items < MAX_LIST) {
				items[n_items++] = it;
				update_id[type]++;
				post(EV_MEDIA_ADDED, p, NULL, NULL, NULL, type, 0, 0, 0);
			} else if (k >= 0) {
				it.pref = items[k].pref;
				it.plays = items[k].plays;
				it.last_play = items[k].last_play;
				it.tags = items[k].tags;
				items[k].tags = NULL;
				free_item(&items[k]);
				items[k] = it;
				update_id[type]++;
				post(EV_MEDIA_UPDATED, p, NULL, NULL, NULL, type, 0, 0, 0);
			} else {
				free_item(&it);
			}
			pthread_mutex_unlock(&lock);
		}
		if (type != T_FOLDER) {
			pthread_mutex_lock(&lock);
			scan_state = 1;
			post(EV_SCAN_PROGRESS, folder, NULL, NULL, NULL, total, ++scanned, 0, 0);
			pthread_mutex_unlock(&lock);
		}
	}
	pthread_mutex_lock(&lock);
	for (int i = n_items - 1; i >= 0; i--) {
		if (!under(items[i].path, folder) || strcmp(items[i].path, folder) == 0)
			continue;
		int present = 0;
		for (int j = 0; j < found.n && !present; j++)
			present = strcmp(found.paths[j], items[i].path) == 0;
		if (!present) {
			update_id[items[i].type]++;
			post(EV_MEDIA_REMOVED, items[i].path, NULL, NULL, NULL, items[i].type, 0, 0, 0);
			free_item(&items[i]);
			items[i] = items[--n_items];
		}
	}
	scan_state = 2;
	free(scanning_folder);
	scanning_folder = NULL;
	post(EV_SCAN_COMPLETED, folder, NULL, NULL, NULL, total, scanned, 0, 0);
	pthread_mutex_unlock(&lock);
	for (int i = 0; i < found.n; i++)
		free(found.paths[i]);
	free(found.paths);
}

static void *scan_thread(void *arg)
{
	for (;;) {
		pthread_mutex_lock(&lock);
		while (n_scan_jobs == 0)
			pthread_cond_wait(&scan_cond, &lock);
		char *folder = scan_jobs[0];
		memmove(scan_jobs, scan_jobs + 1, --n_scan_jobs * sizeof(char *));
		int shared = is_shared(folder);
		if (shared)
			scan_state = 0;
		pthread_mutex_unlock(&lock);
		if (shared)
			scan(folder);
		free(folder);
	}
	return NULL;
}

static void queue_scan(const char *folder)
{
	if (n_scan_jobs < MAX_LIST) {
		scan_jobs[n_scan_jobs++] = strdup(folder);
		pthread_cond_broadcast(&scan_cond);
	}
}

static void drop_items_under(const char *folder)
{
	for (int i = n_items - 1; i >= 0; i--) {
		if (!under(items[i].path, folder))
			continue;
		int still_shared = 0;
		for (int j = 0; j < n_shares; j++)
			still_shared |= under(items[i].path, shares[j]);
		if (still_shared)
			continue;
		update_id[items[i].type]++;
		post(EV_MEDIA_REMOVED, items[i].path, NULL, NULL, NULL, items[i].type, 0, 0, 0);
		free_item(&items[i]);
		items[i] = items[--n_items];
	}
}

static void add_share(const char *folder)
{
	struct stat st;
	if (stat(folder, &st) != 0 || !S_ISDIR(st.st_mode) || is_shared(folder) || n_shares == MAX_LIST)
		return;
	shares[n_shares++] = strdup(folder);
	post(EV_FOLDER_ADDED, folder, NULL, NULL, NULL, 0, 0, 0, 0);
	queue_scan(folder);
}

static void remove_share(const char *folder)
{
	for (int i = 0; i < n_shares; i++) {
		if (strcmp(shares[i], folder) == 0) {
			free(shares[i]);
			shares[i] = shares[--n_shares];
			drop_items_under(folder);
			post(EV_FOLDER_REMOVED, folder, NULL, NULL, NULL, 0, 0, 0, 0);
			return;
		}
	}
}

/* ---- sorting and string arrays ---- */

static int sort_cap, sort_desc;

static int cmp_str(const char *a, const char *b)
{
	return strcasecmp(a ? a : "", b ? b : "");
}

static int cmp_items(const void *x, const void *y)
{
	const item_t *a = *(item_t * const *)x, *b = *(item_t * const *)y;
	int r = 0;
	switch (sort_cap) {
	case 0: r = cmp_str(a->title, b->title); break;
	case 1: r = (a->duration > b->duration) - (a->duration < b->duration); break;
	case 2: r = cmp_str(a->album, b->album); break;
	case 3: r = cmp_str(a->artist, b->artist); break;
	case 4: r = cmp_str(a->genre, b->genre); break;
	case 5: r = (a->mtime > b->mtime) - (a->mtime < b->mtime); break;
	case 6: r = (a->size > b->size) - (a->size < b->size); break;
	}
	if (r == 0)
		r = strcmp(a->path, b->path);
	return sort_desc ? -r : r;
}

static jobjectArray path_array(JNIEnv *env, item_t **list, int n)
{
	jobjectArray arr = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < n; i++) {
		jstring s = jstr(env, list[i]->path);
		(*env)->SetObjectArrayElement(env, arr, i, s);
		(*env)->DeleteLocalRef(env, s);
	}
	return arr;
}

static int contains_ci(const char *hay, const char *needle)
{
	if (hay == NULL)
		return 0;
	size_t n = strlen(needle);
	for (const char *p = hay; *p; p++)
		if (strncasecmp(p, needle, n) == 0)
			return 1;
	return 0;
}

/* ---- DLNA clients: HTTP on DMS_PORT, gated by the allow list ---- */

static int find_client(const char *ip)
{
	for (int i = 0; i < n_clients; i++)
		if (strcmp(clients[i].ip, ip) == 0)
			return i;
	return -1;
}

static char *mac_of(const char *ip)
{
	char line[512], addr[64], hw[64];
	FILE *f = fopen("/proc/net/arp", "r");
	if (f == NULL)
		return strdup("");
	while (fgets(line, sizeof line, f))
		if (sscanf(line, "%63s %*s %*s %63s", addr, hw) == 2 && strcmp(addr, ip) == 0) {
			fclose(f);
			return strdup(hw);
		}
	fclose(f);
	return strdup("");
}

static void post_client(int code, client_t *c)
{
	post(code, c->ip, c->mac, c->ua, NULL, c->port, c->allowed, 0, 0);
}

static char *client_ip(JNIEnv *env, jobject client)
{
	if (client == NULL)
		return NULL;
	jfieldID f = (*env)->GetFieldID(env, cls_client, "ipAddress", "Ljava/lang/String;");
	return to_utf8(env, (jstring)(*env)->GetObjectField(env, client, f));
}

static void url_decode(char *s)
{
	char *o = s;
	for (; *s; s++, o++) {
		unsigned int c;
		if (*s == '%' && sscanf(s + 1, "%2x", &c) == 1) {
			*o = (char)c;
			s += 2;
		} else {
			*o = *s;
		}
	}
	*o = 0;
}

static void reply(int fd, const char *status)
{
	char head[256];
	int n = snprintf(head, sizeof head, "HTTP/1.1 %s\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", status);
	if (write(fd, head, n) < 0)
		return;
}

static void serve_file(int fd, const char *path)
{
	pthread_mutex_lock(&lock);
	int k = find_item(path);
	int ok = k >= 0 && items[k].type != T_FOLDER;
	pthread_mutex_unlock(&lock);
	FILE *f = ok ? fopen(path, "rb") : NULL;
	if (f == NULL) {
		reply(fd, "404 Not Found");
		return;
	}
	struct stat st;
	fstat(fileno(f), &st);
	char head[256], buf[65536];
	int n = snprintf(head, sizeof head, "HTTP/1.1 200 OK\r\nContent-Length: %lld\r\nConnection: close\r\n\r\n",
		(long long)st.st_size);
	if (write(fd, head, n) == n) {
		size_t r;
		while ((r = fread(buf, 1, sizeof buf, f)) > 0 && write(fd, buf, r) == (ssize_t)r)
			;
	}
	fclose(f);
}

/* an upload: the body is written to the upload folder of the file's media type */
static void receive_file(int fd, const char *name, long long total, const char *body, size_t have, const char *ip)
{
	int type = media_type_of(name);
	const char *base = strrchr(name, '/') ? strrchr(name, '/') + 1 : name;
	pthread_mutex_lock(&lock);
	char *folder = type < T_FOLDER ? dup_or_null(upload_folder[type]) : NULL;
	pthread_mutex_unlock(&lock);
	if (folder == NULL || *base == 0 || total < 0) {
		free(folder);
		reply(fd, "403 Forbidden");
		return;
	}
	char *path = malloc(strlen(folder) + strlen(base) + 2);
	sprintf(path, "%s/%s", folder, base);
	FILE *f = fopen(path, "wb");
	if (f == NULL) {
		reply(fd, "500 Internal Server Error");
		free(folder);
		free(path);
		return;
	}
	pthread_mutex_lock(&lock);
	post(EV_UPLOAD_STARTED, path, ip, NULL, "DLNA", type, 0, total, 0);
	pthread_mutex_unlock(&lock);
	long long done = 0;
	char buf[65536];
	if (have > (size_t)total)
		have = (size_t)total;
	fwrite(body, 1, have, f);
	done = have;
	while (done < total) {
		ssize_t r = read(fd, buf, total - done < (long long)sizeof buf ? (size_t)(total - done) : sizeof buf);
		if (r <= 0)
			break;
		fwrite(buf, 1, r, f);
		done += r;
		pthread_mutex_lock(&lock);
		post(EV_UPLOAD_PROGRESS, path, ip, NULL, "DLNA", type, done, total, 1);
		pthread_mutex_unlock(&lock);
	}
	fclose(f);
	pthread_mutex_lock(&lock);
	if (done < total) {
		unlink(path);
		post(EV_UPLOAD_INTERRUPTED, path, ip, NULL, "DLNA", type, done, total, 2);
	} else {
		post(EV_UPLOAD_COMPLETED, path, ip, NULL, "DLNA", type, done, total, 3);
		for (int i = 0; i < n_shares; i++)
			if (under(path, shares[i]))
				queue_scan(shares[i]);
	}
	pthread_mutex_unlock(&lock);
	if (done == total)
		reply(fd, "201 Created");
	free(folder);
	free(path);
}

static void serve(int fd, struct sockaddr_in *peer)
{
	char req[8193];
	size_t n = 0;
	char *end = NULL;
	while (n < sizeof req - 1 && end == NULL) {
		ssize_t r = read(fd, req + n, sizeof req - 1 - n);
		if (r <= 0)
			return;
		n += r;
		req[n] = 0;
		end = strstr(req, "\r\n\r\n");
	}
	if (end == NULL)
		return;
	*end = 0;
	char method[16], target[4096];
	if (sscanf(req, "%15s %4095s", method, target) != 2)
		return;
	char ua[512] = "";
	long long length = -1;
	for (char *h = strstr(req, "\r\n"); h; h = strstr(h + 2, "\r\n")) {
		if (strncasecmp(h + 2, "User-Agent:", 11) == 0)
			sscanf(h + 13, " %511[^\r\n]", ua);
		else if (strncasecmp(h + 2, "Content-Length:", 15) == 0)
			length = atoll(h + 17);
	}
	char ip[INET_ADDRSTRLEN];
	inet_ntop(AF_INET, &peer->sin_addr, ip, sizeof ip);
	int port = ntohs(peer->sin_port);
	char *mac = mac_of(ip);
	pthread_mutex_lock(&lock);
	int k = find_client(ip);
	if (k < 0 && n_clients < MAX_LIST) {
		client_t *c = &clients[n_clients++];
		c->ip = strdup(ip);
		c->mac = mac;
		c->ua = strdup(ua);
		c->port = port;
		c->allowed = 0;
		post_client(EV_NEW_CLIENT, c);
		k = n_clients - 1;
	} else if (k >= 0) {
		client_t *c = &clients[k];
		c->port = port;
		if (strcmp(c->ua, ua) != 0 || strcmp(c->mac, mac) != 0) {
			free(c->ua);
			free(c->mac);
			c->ua = strdup(ua);
			c->mac = mac;
			post_client(EV_CLIENT_CHANGED, c);
		} else {
			free(mac);
		}
	} else {
		free(mac);
	}
	int allowed = k >= 0 && clients[k].allowed;
	pthread_mutex_unlock(&lock);
	if (!allowed) {
		reply(fd, "403 Forbidden");
		return;
	}
	url_decode(target);
	if (strcmp(method, "GET") == 0)
		serve_file(fd, target);
	else if (strcmp(method, "PUT") == 0 || strcmp(method, "POST") == 0)
		receive_file(fd, target, length, end + 4, n - (end + 4 - req), ip);
	else
		reply(fd, "405 Method Not Allowed");
}

static void *http_thread(void *arg)
{
	int lfd = (int)(long)arg;
	for (;;) {
		struct sockaddr_in peer;
		socklen_t len = sizeof peer;
		int fd = accept(lfd, (struct sockaddr *)&peer, &len);
		if (fd < 0) {
			if (errno == EINTR || errno == ECONNABORTED)
				continue;
			break;
		}
		serve(fd, &peer);
		close(fd);
	}
	close(lfd);
	return NULL;
}

/* ---- identity ---- */

static char *read_line(const char *file)
{
	char buf[256] = "";
	FILE *f = fopen(file, "r");
	if (f == NULL)
		return NULL;
	char *r = fgets(buf, sizeof buf, f);
	fclose(f);
	if (r == NULL)
		return NULL;
	buf[strcspn(buf, "\r\n")] = 0;
	return strdup(buf);
}

static void init_identity(void)
{
	char host[256] = "";
	gethostname(host, sizeof host - 1);
	friendly_name = strdup(host);
	char *id = read_line("/etc/machine-id");
	if (id == NULL || strlen(id) < 32)
		id = read_line("/proc/sys/kernel/random/boot_id");
	char hex[33] = "";
	for (size_t i = 0, j = 0; id && id[i] && j < 32; i++)
		if (id[i] != '-')
			hex[j++] = id[i];
	free(id);
	udn = malloc(48);
	snprintf(udn, 48, "uuid:%.8s-%.4s-%.4s-%.4s-%.12s", hex, hex + 8, hex + 12, hex + 16, hex + 20);
	DIR *d = opendir("/sys/class/net");
	struct dirent *de;
	while (d && device_id == NULL && (de = readdir(d)) != NULL) {
		char file[512];
		snprintf(file, sizeof file, "/sys/class/net/%s/address", de->d_name);
		char *mac = de->d_name[0] == '.' ? NULL : read_line(file);
		if (mac && strlen(mac) == 17 && strcmp(mac, "00:00:00:00:00:00") != 0) {
			device_id = malloc(13);
			for (int i = 0, j = 0; mac[i]; i++)
				if (mac[i] != ':')
					device_id[j++] = mac[i] >= 'a' && mac[i] <= 'f' ? mac[i] - 32 : mac[i];
			device_id[12] = 0;
		}
		free(mac);
	}
	if (d)
		closedir(d);
	if (device_id == NULL)
		device_id = strndup(hex + 20, 12);
	const char *home = getenv("HOME") ? getenv("HOME") : "/";
	const char *sub[] = { "Pictures", "Music", "Videos" };
	for (int t = 0; t < 3; t++) {
		upload_folder[t] = malloc(strlen(home) + strlen(sub[t]) + 2);
		sprintf(upload_folder[t], "%s/%s", home, sub[t]);
	}
}

/* ---- ServiceConnector ---- */

static jclass global_class(JNIEnv *env, const char *name)
{
	jclass c = (*env)->FindClass(env, name);
	jclass g = c ? (*env)->NewGlobalRef(env, c) : NULL;
	if (c)
		(*env)->DeleteLocalRef(env, c);
	return g;
}

JNIEXPORT jboolean JNICALL Java_com_sec_allshare_ServiceConnector_ConnectionInit(JNIEnv *env, jclass cls, jstring path)
{
	char *dir = to_utf8(env, path);
	struct stat st;
	int ok = dir != NULL && stat(dir, &st) == 0 && S_ISDIR(st.st_mode);
	free(dir);
	if (!ok)
		return JNI_FALSE;
	pthread_mutex_lock(&lock);
	if (!threads_started) {
		(*env)->GetJavaVM(env, &jvm);
		cls_connector = (*env)->NewGlobalRef(env, cls);
		cls_provider = global_class(env, "com/sec/allshare/LocalProviderImpl");
		cls_client = global_class(env, "com/sec/allshare/ClientInfoImpl");
		cls_scan = global_class(env, "com/sec/allshare/ScanningInfoImpl");
		cls_upload = global_class(env, "com/sec/allshare/UploadInfoImpl");
		cls_media = global_class(env, "com/sec/allshare/MediaUpdateInfoImpl");
		cls_content = global_class(env, "com/sec/allshare/LocalContentImpl");
		init_identity();
		pthread_t t;
		pthread_create(&t, NULL, event_thread, NULL);
		pthread_detach(t);
		pthread_create(&t, NULL, scan_thread, NULL);
		pthread_detach(t);
		threads_started = 1;
	}
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

static jboolean connect_event(JNIEnv *env, jstring callback, int connected)
{
	char *name = to_utf8(env, callback);
	if (name == NULL)
		return JNI_FALSE;
	pthread_mutex_lock(&lock);
	if (!connected)
		cb_method = NULL;
	post(EV_CONNECT, name, NULL, NULL, NULL, 1, 0, 0, 0);
	pthread_mutex_unlock(&lock);
	free(name);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_sec_allshare_ServiceConnector_asfconnect(JNIEnv *env, jclass cls, jstring cb)
{
	return connect_event(env, cb, 1);
}

JNIEXPORT jboolean JNICALL Java_com_sec_allshare_ServiceConnector_asfdisconnect(JNIEnv *env, jclass cls, jstring cb)
{
	return connect_event(env, cb, 0);
}

/* ---- LocalProviderImpl: service ---- */

JNIEXPORT void JNICALL Java_com_sec_allshare_LocalProviderImpl_asfregisterresponsecallback(JNIEnv *env, jclass cls,
	jstring name)
{
	char *n = to_utf8(env, name);
	jmethodID m = n ? (*env)->GetStaticMethodID(env, cls, n, "(ILjava/lang/Object;)V") : NULL;
	free(n);
	if (m == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	pthread_mutex_lock(&lock);
	cb_method = m;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sec_allshare_LocalProviderImpl_asfstart(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	if (!dms_on) {
		int fd = socket(AF_INET, SOCK_STREAM, 0);
		int one = 1;
		setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
		struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(DMS_PORT), .sin_addr.s_addr = htonl(INADDR_ANY) };
		if (fd >= 0 && bind(fd, (struct sockaddr *)&a, sizeof a) == 0 && listen(fd, 16) == 0) {
			pthread_t t;
			listen_fd = fd;
			pthread_create(&t, NULL, http_thread, (void *)(long)fd);
			pthread_detach(t);
			dms_on = 1;
			post(EV_STARTED, NULL, NULL, NULL, NULL, 0, 0, 0, 0);
		} else if (fd >= 0) {
			close(fd);
		}
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sec_allshare_LocalProviderImpl_asfstop(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	if (dms_on) {
		shutdown(listen_fd, SHUT_RDWR);
		listen_fd = -1;
		dms_on = 0;
		post(EV_STOPPED, NULL, NULL, NULL, NULL, 0, 0, 0, 0);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_sec_allshare_LocalProviderImpl_asfgetDMSState(JNIEnv *env, jclass cls)
{
	return dms_on ? 0 : 1;
}

JNIEXPORT void JNICALL Java_com_sec_allshare_LocalProviderImpl_asfsetFriendlyName(JNIEnv *env, jclass cls, jstring name)
{
	char *n = to_utf8(env, name);
	if (n == NULL || *n == 0) {
		free(n);
		return;
	}
	pthread_mutex_lock(&lock);
	free(friendly_name);
	friendly_name = n;
	post(EV_NAME, n, NULL, NULL, NULL, 0, 0, 0, 0);
	pthread_mutex_unlock(&lock);
}

static jstring locked_string(JNIEnv *env, char **s)
{
	pthread_mutex_lock(&lock);
	char *copy = dup_or_null(*s);
	pthread_mutex_unlock(&lock);
	jstring r = jstr(env, copy);
	free(copy);
	return r;
}

JNIEXPORT jstring JNICALL Java_com_sec_allshare_LocalProviderImpl_asfgetFriendlyName(JNIEnv *env, jclass cls)
{
	return locked_string(env, &friendly_name);
}

JNIEXPORT jstring JNICALL Java_com_sec_allshare_LocalProviderImpl_asfgetDeviceUDN(JNIEnv *env, jclass cls)
{
	return locked_string(env, &udn);
}

JNIEXPORT jstring JNICALL Java_com_sec_allshare_LocalProviderImpl_asfgetDeviceID(JNIEnv *env, jclass cls)
{
	return locked_string(env, &device_id);
}

/* ---- share folders and scanning ---- */

JNIEXPORT void JNICALL Java_com_sec_allshare_LocalProviderImpl_asfaddShareFolder(JNIEnv *env, jclass cls, jstring path)
{
	char *p = to_utf8(env, path);
	if (p == NULL)
		return;
	char *folder = normalized(p);
	pthread_mutex_lock(&lock);
	add_share(folder);
	pthread_mutex_unlock(&lock);
	free(folder);
	free(p);
}

JNIEXPORT void JNICALL Java_com_sec_allshare_LocalProviderImpl_asfremoveShareFolder(JNIEnv *env, jclass cls, jstring path)
{
	char *p = to_utf8(env, path);
	if (p == NULL)
		return;
	char *folder = normalized(p);
	pthread_mutex_lock(&lock);
	remove_share(folder);
	pthread_mutex_unlock(&lock);
	free(folder);
	free(p);
}

JNIEXPORT void JNICALL Java_com_sec_allshare_LocalProviderImpl_asfchangeShareFolder(JNIEnv *env, jclass cls,
	jstring from, jstring to)
{
	char *f = to_utf8(env, from), *t = to_utf8(env, to);
	if (f && t) {
		char *nf = normalized(f), *nt = normalized(t);
		pthread_mutex_lock(&lock);
		if (is_shared(nf)) {
			remove_share(nf);
			add_share(nt);
		}
		pthread_mutex_unlock(&lock);
		free(nf);
		free(nt);
	}
	free(f);
	free(t);
}

JNIEXPORT jobjectArray JNICALL Java_com_sec_allshare_LocalProviderImpl_asfgetShareFolderList(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	int n = n_shares;
	char **copy = malloc((n + 1) * sizeof(char *));
	for (int i = 0; i < n; i++)
		copy[i] = strdup(shares[i]);
	pthread_mutex_unlock(&lock);
	jobjectArray arr = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < n; i++) {
		(*env)->SetObjectArrayElement(env, arr, i, jstr(env, copy[i]));
		free(copy[i]);
	}
	free(copy);
	return arr;
}

JNIEXPORT jstring JNICALL Java_com_sec_allshare_LocalProviderImpl_asfgetScanningFolder(JNIEnv *env, jclass cls)
{
	return locked_string(env, &scanning_folder);
}

JNIEXPORT jint JNICALL Java_com_sec_allshare_LocalProviderImpl_asfgetScanningState(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	int s = n_scan_jobs > 0 && scan_state != 1 ? 0 : scan_state;
	pthread_mutex_unlock(&lock);
	return s;
}

JNIEXPORT void JNICALL Java_com_sec_allshare_LocalProviderImpl_asfrescan(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	for (int i = 0; i < n_shares; i++)
		queue_scan(shares[i]);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sec_allshare_LocalProviderImpl_asfrescanFolderPath(JNIEnv *env, jobject self, jstring path)
{
	char *p = to_utf8(env, path);
	if (p == NULL)
		return;
	char *folder = normalized(p);
	pthread_mutex_lock(&lock);
	for (int i = 0; i < n_shares; i++)
		if (under(folder, shares[i]))
			queue_scan(shares[i]);
	pthread_mutex_unlock(&lock);
	free(folder);
	free(p);
}

JNIEXPORT jstring JNICALL Java_com_sec_allshare_LocalProviderImpl_asfgetUploadFolder(JNIEnv *env, jobject self, jint type)
{
	if (type < 0 || type >= T_FOLDER)
		return NULL;
	return locked_string(env, &upload_folder[type]);
}

JNIEXPORT void JNICALL Java_com_sec_allshare_LocalProviderImpl_asfsetUploadFolder(JNIEnv *env, jobject self, jint type,
	jstring path)
{
	char *p = to_utf8(env, path);
	struct stat st;
	if (type >= 0 && type < T_FOLDER && p && stat(p, &st) == 0 && S_ISDIR(st.st_mode)) {
		char *folder = normalized(p);
		pthread_mutex_lock(&lock);
		free(upload_folder[type]);
		upload_folder[type] = folder;
		post(EV_UPLOAD_FOLDER, folder, NULL, NULL, NULL, type, 0, 0, -1);
		pthread_mutex_unlock(&lock);
	}
	free(p);
}

/* ---- library: browse, search, meta data ---- */

JNIEXPORT jobjectArray JNICALL Java_com_sec_allshare_LocalProviderImpl_asfgetBrowseChildrenList(JNIEnv *env, jclass cls,
	jstring path)
{
	char *p = to_utf8(env, path);
	if (p == NULL || *p == 0) {
		free(p);
		return Java_com_sec_allshare_LocalProviderImpl_asfgetShareFolderList(env, cls);
	}
	char *folder = normalized(p);
	size_t len = strlen(folder);
	pthread_mutex_lock(&lock);
	item_t **list = malloc((n_items + 1) * sizeof(item_t *));
	int n = 0;
	for (int i = 0; i < n_items; i++)
		if (under(items[i].path, folder) && items[i].path[len] == '/' && strchr(items[i].path + len + 1, '/') == NULL)
			list[n++] = &items[i];
	sort_cap = 0;
	sort_desc = 0;
	qsort(list, n, sizeof *list, cmp_items);
	jobjectArray arr = path_array(env, list, n);
	pthread_mutex_unlock(&lock);
	free(list);
	free(folder);
	free(p);
	return arr;
}

JNIEXPORT jobjectArray JNICALL Java_com_sec_allshare_LocalProviderImpl_asfgetMediaByType(JNIEnv *env, jclass cls,
	jint type)
{
	pthread_mutex_lock(&lock);
	item_t **list = malloc((n_items + 1) * sizeof(item_t *));
	int n = 0;
	for (int i = 0; i < n_items; i++)
		if (items[i].type == type)
			list[n++] = &items[i];
	sort_cap = 0;
	sort_desc = 0;
	qsort(list, n, sizeof *list, cmp_items);
	jobjectArray arr = path_array(env, list, n);
	pthread_mutex_unlock(&lock);
	free(list);
	return arr;
}

JNIEXPORT jobjectArray JNICALL Java_com_sec_allshare_LocalProviderImpl_asfgetSearchMedia(JNIEnv *env, jclass cls,
	jobject search, jobject sort, jint type, jint cap, jint order)
{
	char *keyword = NULL;
	if (search) {
		jclass sc = (*env)->GetObjectClass(env, search);
		jmethodID m = (*env)->GetMethodID(env, sc, "getKeyword", "()Ljava/lang/String;");
		keyword = to_utf8(env, (jstring)(*env)->CallObjectMethod(env, search, m));
	}
	pthread_mutex_lock(&lock);
	item_t **list = malloc((n_items + 1) * sizeof(item_t *));
	int n = 0;
	for (int i = 0; i < n_items; i++) {
		item_t *it = &items[i];
		if (it->type != type)
			continue;
		if (keyword == NULL || *keyword == 0 || contains_ci(it->title, keyword) || contains_ci(it->artist, keyword)
			|| contains_ci(it->album, keyword) || contains_ci(it->genre, keyword) || contains_ci(it->tags, keyword))
			list[n++] = it;
	}
	sort_cap = cap;
	sort_desc = order == 1;
	qsort(list, n, sizeof *list, cmp_items);
	jobjectArray arr = path_array(env, list, n);
	pthread_mutex_unlock(&lock);
	free(list);
	free(keyword);
	return arr;
}

static void format_time(char *out, size_t n, time_t t)
{
	struct tm tm;
	localtime_r(&t, &tm);
	strftime(out, n, "%Y-%m-%dT%H:%M:%S", &tm);
}

JNIEXPORT jobject JNICALL Java_com_sec_allshare_LocalProviderImpl_asfgetMetaDataInfo(JNIEnv *env, jclass cls, jstring path)
{
	char *p = to_utf8(env, path);
	if (p == NULL)
		return NULL;
	char *norm = normalized(p);
	free(p);
	jobject obj = NULL;
	pthread_mutex_lock(&lock);
	int k = find_item(norm);
	if (k >= 0) {
		item_t *it = &items[k];
		char date[32], size[32], played[32], duration[32];
		format_time(date, sizeof date, it->mtime);
		format_time(played, sizeof played, it->last_play);
		snprintf(size, sizeof size, "%lld", it->size);
		int secs = (int)(it->duration + 0.5);
		snprintf(duration, sizeof duration, "%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
		jmethodID ctor = (*env)->GetMethodID(env, cls_content, "<init>",
			"(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
			"Ljava/lang/String;Ljava/lang/String;IILjava/lang/String;ILjava/lang/String;I)V");
		obj = (*env)->NewObject(env, cls_content, ctor, jstr(env, it->path), it->type, jstr(env, it->title),
			jstr(env, it->artist), jstr(env, it->album), jstr(env, date), jstr(env, size),
			it->duration < 0 ? NULL : jstr(env, duration), it->pref, it->plays,
			it->last_play ? jstr(env, played) : NULL, 0, NULL, 0);
	}
	pthread_mutex_unlock(&lock);
	free(norm);
	return obj;
}

JNIEXPORT jint JNICALL Java_com_sec_allshare_LocalProviderImpl_asfgetMediaUpdateID(JNIEnv *env, jobject self, jint type)
{
	if (type < 0 || type > T_UNKNOWN)
		return -1;
	pthread_mutex_lock(&lock);
	int id = update_id[type];
	pthread_mutex_unlock(&lock);
	return id;
}

/* ---- per-item user data ---- */

static item_t *item_of(JNIEnv *env, jstring path)
{
	char *p = to_utf8(env, path);
	if (p == NULL)
		return NULL;
	char *norm = normalized(p);
	int k = find_item(norm);
	free(norm);
	free(p);
	return k >= 0 && items[k].type != T_FOLDER ? &items[k] : NULL;
}

static void updated(item_t *it)
{
	update_id[it->type]++;
	post(EV_MEDIA_UPDATED, it->path, NULL, NULL, NULL, it->type, 0, 0, 0);
}

JNIEXPORT void JNICALL Java_com_sec_allshare_LocalProviderImpl_asfsetPlayed(JNIEnv *env, jobject self, jstring path)
{
	pthread_mutex_lock(&lock);
	item_t *it = item_of(env, path);
	if (it) {
		it->plays++;
		it->last_play = time(NULL);
		updated(it);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_sec_allshare_LocalProviderImpl_asfsetPreference(JNIEnv *env, jobject self, jstring path,
	jint pref)
{
	pthread_mutex_lock(&lock);
	item_t *it = item_of(env, path);
	if (it) {
		it->pref = pref;
		updated(it);
	}
	pthread_mutex_unlock(&lock);
}

/* tags are kept one a line */
static char *tag_position(char *tags, const char *tag)
{
	size_t n = strlen(tag);
	for (char *p = tags; p && *p; p = strchr(p, '\n') ? strchr(p, '\n') + 1 : p + strlen(p))
		if (strncmp(p, tag, n) == 0 && (p[n] == '\n' || p[n] == 0))
			return p;
	return NULL;
}

JNIEXPORT void JNICALL Java_com_sec_allshare_LocalProviderImpl_asfaddTag(JNIEnv *env, jobject self, jstring path, jstring tag)
{
	char *t = to_utf8(env, tag);
	pthread_mutex_lock(&lock);
	item_t *it = item_of(env, path);
	if (it && t && *t && strchr(t, '\n') == NULL && tag_position(it->tags, t) == NULL) {
		size_t old = it->tags ? strlen(it->tags) : 0;
		it->tags = realloc(it->tags, old + strlen(t) + 2);
		sprintf(it->tags + old, old ? "\n%s" : "%s", t);
		updated(it);
	}
	pthread_mutex_unlock(&lock);
	free(t);
}

JNIEXPORT void JNICALL Java_com_sec_allshare_LocalProviderImpl_asfdelTag(JNIEnv *env, jobject self, jstring path, jstring tag)
{
	char *t = to_utf8(env, tag);
	pthread_mutex_lock(&lock);
	item_t *it = item_of(env, path);
	char *pos = it && t ? tag_position(it->tags, t) : NULL;
	if (pos) {
		char *next = pos + strlen(t);
		if (*next == '\n')
			next++;
		else if (pos > it->tags)
			pos--;
		memmove(pos, next, strlen(next) + 1);
		updated(it);
	}
	pthread_mutex_unlock(&lock);
	free(t);
}

/* ---- client access control ---- */

JNIEXPORT jobjectArray JNICALL Java_com_sec_allshare_LocalProviderImpl_asfgetClientList(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	jobjectArray arr = (*env)->NewObjectArray(env, n_clients, (*env)->FindClass(env, "java/lang/Object"), NULL);
	for (int i = 0; i < n_clients; i++) {
		client_t *c = &clients[i];
		jobject o = client_object(env, c->ip, c->port, c->mac, c->ua, c->allowed);
		(*env)->SetObjectArrayElement(env, arr, i, o);
		(*env)->DeleteLocalRef(env, o);
	}
	pthread_mutex_unlock(&lock);
	return arr;
}

static int set_allowed(JNIEnv *env, jobject client, int allowed)
{
	char *ip = client_ip(env, client);
	if (ip == NULL)
		return 7;
	pthread_mutex_lock(&lock);
	int k = find_client(ip);
	if (k >= 0) {
		clients[k].allowed = allowed;
		post_client(allowed ? EV_ALLOWED : EV_DENIED, &clients[k]);
	}
	pthread_mutex_unlock(&lock);
	free(ip);
	return k >= 0 ? 0 : 7;
}

JNIEXPORT jint JNICALL Java_com_sec_allshare_LocalProviderImpl_asfallowClient(JNIEnv *env, jobject self, jobject client)
{
	return set_allowed(env, client, 1);
}

JNIEXPORT void JNICALL Java_com_sec_allshare_LocalProviderImpl_asfdenyClient(JNIEnv *env, jobject self, jobject client)
{
	set_allowed(env, client, 0);
}

JNIEXPORT void JNICALL Java_com_sec_allshare_LocalProviderImpl_asfdenyAllClient(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	for (int i = 0; i < n_clients; i++)
		if (clients[i].allowed) {
			clients[i].allowed = 0;
			post_client(EV_DENIED, &clients[i]);
		}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_sec_allshare_LocalProviderImpl_asfallowedclientcount(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	int n = 0;
	for (int i = 0; i < n_clients; i++)
		n += clients[i].allowed;
	pthread_mutex_unlock(&lock);
	return n;
}

static void drop_client(int k)
{
	free(clients[k].ip);
	free(clients[k].mac);
	free(clients[k].ua);
	clients[k] = clients[--n_clients];
}

JNIEXPORT void JNICALL Java_com_sec_allshare_LocalProviderImpl_asfremoveClient(JNIEnv *env, jobject self, jobject client)
{
	char *ip = client_ip(env, client);
	if (ip == NULL)
		return;
	pthread_mutex_lock(&lock);
	int k = find_client(ip);
	if (k >= 0)
		drop_client(k);
	pthread_mutex_unlock(&lock);
	free(ip);
}

JNIEXPORT void JNICALL Java_com_sec_allshare_LocalProviderImpl_asfremoveAllClient(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	while (n_clients > 0)
		drop_client(n_clients - 1);
	pthread_mutex_unlock(&lock);
}
