/*
 * Stand-in for JniSys, the Windows system library of sconnect (sconnect.system.OS, NetworkAddress,
 * FolderWatcherForWin, PowerManager, Machine). Linux version that answers as the Windows host would:
 * tick count from the boot clock, language from the locale, board serial from DMI, address changes from
 * netlink (or polling), ReadDirectoryChangesW from inotify, drive type/label from the mount table,
 * shortcuts as symbolic links. The power calls keep the requested state only (no sleep control on this host).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <grp.h>
#include <ifaddrs.h>
#include <limits.h>
#include <mntent.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <linux/netlink.h>
#include <linux/rtnetlink.h>
#include <sys/inotify.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>
#include "jni_utf8.h"


static int read_line(const char *path, char *buf, size_t n)
{
	FILE *f = fopen(path, "r");
	if (f == NULL)
		return 0;
	int ok = fgets(buf, (int)n, f) != NULL;
	fclose(f);
	if (!ok)
		return 0;
	buf[strcspn(buf, "\r\n")] = 0;
	return buf[0] != 0;
}

/* ---- sconnect.system.OS ---- */

JNIEXPORT jlong JNICALL Java_sconnect_system_OS_getTickCountTime(JNIEnv *env, jclass cls)
{
	struct timespec ts;
	clock_gettime(CLOCK_BOOTTIME, &ts);
	return (jlong)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

JNIEXPORT jstring JNICALL Java_sconnect_system_OS_getLanguageCode(JNIEnv *env, jclass cls)
{
	const char *vars[] = {"LC_ALL", "LC_MESSAGES", "LANG"};
	char code[16] = "en";
	for (int i = 0; i < 3; i++) {
		const char *v = getenv(vars[i]);
		if (v == NULL || !*v || strcmp(v, "C") == 0 || strncmp(v, "C.", 2) == 0 || strcmp(v, "POSIX") == 0)
			continue;
		size_t n = strcspn(v, "_.@");
		if (n == 0 || n >= sizeof code)
			continue;
		memcpy(code, v, n);
		code[n] = 0;
		break;
	}
	return (*env)->NewStringUTF(env, code);
}

JNIEXPORT jstring JNICALL Java_sconnect_system_OS_getSerialNumber(JNIEnv *env, jclass cls)
{
	char buf[256] = "";
	if (!read_line("/sys/class/dmi/id/board_serial", buf, sizeof buf)
		&& !read_line("/sys/class/dmi/id/product_uuid", buf, sizeof buf)
		&& !read_line("/etc/machine-id", buf, sizeof buf))
		buf[0] = 0;
	return from_utf8(env, buf, strlen(buf));
}

/* ---- sconnect.system.NetworkAddress ---- */

static int nl_fd = -2;
static pthread_mutex_t nl_lock = PTHREAD_MUTEX_INITIALIZER;

static void address_snapshot(char *out, size_t n)
{
	struct ifaddrs *ifa, *p;
	out[0] = 0;
	if (getifaddrs(&ifa) != 0)
		return;
	for (p = ifa; p; p = p->ifa_next) {
		char host[NI_MAXHOST];
		if (p->ifa_addr == NULL || (p->ifa_addr->sa_family != AF_INET && p->ifa_addr->sa_family != AF_INET6))
			continue;
		socklen_t len = p->ifa_addr->sa_family == AF_INET ? sizeof(struct sockaddr_in) : sizeof(struct sockaddr_in6);
		if (getnameinfo(p->ifa_addr, len, host, sizeof host, NULL, 0, NI_NUMERICHOST) == 0
			&& strlen(out) + strlen(p->ifa_name) + strlen(host) + 3 < n) {
			strcat(out, p->ifa_name);
			strcat(out, "=");
			strcat(out, host);
			strcat(out, ";");
		}
	}
	freeifaddrs(ifa);
}

/* blocks until a local address is added or removed (like NotifyAddrChange) */
JNIEXPORT jboolean JNICALL Java_sconnect_system_NetworkAddress_waitForAddressChange(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&nl_lock);
	if (nl_fd == -2) {
		nl_fd = socket(AF_NETLINK, SOCK_RAW | SOCK_CLOEXEC, NETLINK_ROUTE);
		if (nl_fd >= 0) {
			struct sockaddr_nl sa = {0};
			sa.nl_family = AF_NETLINK;
			sa.nl_groups = RTMGRP_IPV4_IFADDR | RTMGRP_IPV6_IFADDR;
			if (bind(nl_fd, (struct sockaddr *)&sa, sizeof sa) != 0) {
				close(nl_fd);
				nl_fd = -1;
			}
		}
	}
	int fd = nl_fd;
	pthread_mutex_unlock(&nl_lock);

	if (fd < 0) {
		char before[8192], now[8192];
		address_snapshot(before, sizeof before);
		for (;;) {
			sleep(5);
			address_snapshot(now, sizeof now);
			if (strcmp(before, now) != 0)
				return JNI_TRUE;
		}
	}
	char buf[8192];
	for (;;) {
		ssize_t n = recv(fd, buf, sizeof buf, 0);
		if (n < 0) {
			if (errno == EINTR || errno == ENOBUFS)
				continue;
			return JNI_FALSE;
		}
		for (struct nlmsghdr *h = (struct nlmsghdr *)buf; NLMSG_OK(h, (size_t)n); h = NLMSG_NEXT(h, n))
			if (h->nlmsg_type == RTM_NEWADDR || h->nlmsg_type == RTM_DELADDR)
				return JNI_TRUE;
	}
}

/* ---- sconnect.system.FolderWatcherForWin: CreateFile / ReadDirectoryChangesW / CloseHandle on inotify ---- */

#define FILE_ACTION_ADDED 1
#define FILE_ACTION_REMOVED 2
#define FILE_ACTION_MODIFIED 3
#define FILE_ACTION_RENAMED_OLD_NAME 4
#define FILE_ACTION_RENAMED_NEW_NAME 5
#define FILE_NOTIFY_CHANGE_FILE_NAME 0x1
#define FILE_NOTIFY_CHANGE_DIR_NAME 0x2
#define FILE_NOTIFY_CHANGE_ATTRIBUTES 0x4
#define FILE_NOTIFY_CHANGE_SIZE 0x8
#define FILE_NOTIFY_CHANGE_LAST_WRITE 0x10

#define MAX_WATCHERS 64
#define WATCH_MASK (IN_CREATE | IN_DELETE | IN_MOVED_FROM | IN_MOVED_TO | IN_MODIFY | IN_ATTRIB | IN_DELETE_SELF | IN_ONLYDIR)

typedef struct {
	int wd;
	char *rel; /* folder relative to the root, "" for the root */
} wentry;

typedef struct {
	int used, fd, scanned, root_gone;
	char *root; /* ends with '/' */
	wentry *w;
	int nw, capw;
} watcher;

static watcher watchers[MAX_WATCHERS];
static pthread_mutex_t watch_lock = PTHREAD_MUTEX_INITIALIZER;

static const char *rel_of(watcher *wt, int wd)
{
	for (int i = 0; i < wt->nw; i++)
		if (wt->w[i].wd == wd)
			return wt->w[i].rel;
	return NULL;
}

static char *join(const char *a, const char *b)
{
	char *r = malloc(strlen(a) + strlen(b) + 2);
	sprintf(r, "%s%s%s", a, (*a && *b) ? "/" : "", b);
	return r;
}

static void add_watch(watcher *wt, const char *rel, int recursive)
{
	char *path = join(wt->root, rel);
	int wd = inotify_add_watch(wt->fd, path, WATCH_MASK);
	if (wd >= 0) {
		int i;
		for (i = 0; i < wt->nw && wt->w[i].wd != wd; i++)
			;
		if (i == wt->nw) {
			if (wt->nw == wt->capw)
				wt->w = realloc(wt->w, (wt->capw = wt->capw ? wt->capw * 2 : 16) * sizeof(wentry));
			wt->nw++;
		} else {
			free(wt->w[i].rel);
		}
		wt->w[i].wd = wd;
		wt->w[i].rel = strdup(rel);
	}
	if (wd >= 0 && recursive) {
		DIR *d = opendir(path);
		struct dirent *de;
		while (d && (de = readdir(d)) != NULL) {
			if (strcmp(de->d_name, ".") == 0 || strcmp(de->d_name, "..") == 0)
				continue;
			char *sub = join(rel, de->d_name);
			char *full = join(wt->root, sub);
			struct stat st;
			if (lstat(full, &st) == 0 && S_ISDIR(st.st_mode))
				add_watch(wt, sub, 1);
			free(full);
			free(sub);
		}
		if (d)
			closedir(d);
	}
	free(path);
}

static int under(const char *rel, const char *prefix)
{
	size_t n = strlen(prefix);
	return strncmp(rel, prefix, n) == 0 && (rel[n] == 0 || rel[n] == '/');
}

static void drop_watches(watcher *wt, const char *prefix)
{
	for (int i = 0; i < wt->nw; i++)
		if (*prefix && under(wt->w[i].rel, prefix))
			inotify_rm_watch(wt->fd, wt->w[i].wd);
}

static void rename_watches(watcher *wt, const char *from, const char *to)
{
	size_t n = strlen(from);
	for (int i = 0; i < wt->nw; i++)
		if (under(wt->w[i].rel, from)) {
			char *r = malloc(strlen(to) + strlen(wt->w[i].rel) - n + 1);
			sprintf(r, "%s%s", to, wt->w[i].rel + n);
			free(wt->w[i].rel);
			wt->w[i].rel = r;
		}
}

static void remove_wd(watcher *wt, int wd)
{
	for (int i = 0; i < wt->nw; i++)
		if (wt->w[i].wd == wd) {
			if (wt->w[i].rel[0] == 0)
				wt->root_gone = 1;
			free(wt->w[i].rel);
			wt->w[i] = wt->w[--wt->nw];
			return;
		}
}

JNIEXPORT jboolean JNICALL Java_sconnect_system_FolderWatcherForWin_CloseHandle(JNIEnv *env, jobject self, jint h);

JNIEXPORT jint JNICALL Java_sconnect_system_FolderWatcherForWin_CreateFile(JNIEnv *env, jobject self, jstring jpath)
{
	char *path = to_utf8(env, jpath);
	if (path == NULL)
		return -1;
	struct stat st;
	if (stat(path, &st) != 0 || !S_ISDIR(st.st_mode)) {
		free(path);
		return -1;
	}
	pthread_mutex_lock(&watch_lock);
	int h = -1;
	for (int i = 0; i < MAX_WATCHERS; i++)
		if (!watchers[i].used) {
			h = i;
			break;
		}
	int fd = h >= 0 ? inotify_init1(IN_CLOEXEC | IN_NONBLOCK) : -1;
	if (fd < 0) {
		pthread_mutex_unlock(&watch_lock);
		free(path);
		return -1;
	}
	watcher *wt = &watchers[h];
	memset(wt, 0, sizeof *wt);
	wt->used = 1;
	wt->fd = fd;
	size_t n = strlen(path);
	wt->root = malloc(n + 2);
	sprintf(wt->root, "%s%s", path, (n && path[n - 1] == '/') ? "" : "/");
	add_watch(wt, "", 0);
	pthread_mutex_unlock(&watch_lock);
	free(path);
	if (wt->nw == 0) {
		Java_sconnect_system_FolderWatcherForWin_CloseHandle(env, self, h);
		return -1;
	}
	return h;
}

JNIEXPORT jboolean JNICALL Java_sconnect_system_FolderWatcherForWin_CloseHandle(JNIEnv *env, jobject self, jint h)
{
	if (h < 0 || h >= MAX_WATCHERS)
		return JNI_FALSE;
	pthread_mutex_lock(&watch_lock);
	watcher *wt = &watchers[h];
	if (!wt->used) {
		pthread_mutex_unlock(&watch_lock);
		return JNI_FALSE;
	}
	close(wt->fd);
	for (int i = 0; i < wt->nw; i++)
		free(wt->w[i].rel);
	free(wt->w);
	free(wt->root);
	memset(wt, 0, sizeof *wt);
	pthread_mutex_unlock(&watch_lock);
	return JNI_TRUE;
}

typedef struct {
	jobject list;
	jclass pairCls;
	jmethodID pairInit, add;
} out_list;

static void emit(JNIEnv *env, out_list *o, const char *rel, int action)
{
	jstring s = from_utf8(env, rel, strlen(rel));
	jobject p = (*env)->NewObject(env, o->pairCls, o->pairInit, s, (jint)action);
	(*env)->CallBooleanMethod(env, o->list, o->add, p);
	(*env)->DeleteLocalRef(env, p);
	(*env)->DeleteLocalRef(env, s);
}

static int thread_interrupted(JNIEnv *env)
{
	jclass t = (*env)->FindClass(env, "java/lang/Thread");
	jmethodID cur = (*env)->GetStaticMethodID(env, t, "currentThread", "()Ljava/lang/Thread;");
	jmethodID isInt = (*env)->GetMethodID(env, t, "isInterrupted", "()Z");
	jobject th = (*env)->CallStaticObjectMethod(env, t, cur);
	jboolean r = (*env)->CallBooleanMethod(env, th, isInt);
	(*env)->DeleteLocalRef(env, th);
	(*env)->DeleteLocalRef(env, t);
	return r;
}

static int wanted(int isdir, int filter, int action)
{
	if (action == FILE_ACTION_MODIFIED)
		return !isdir && (filter & (FILE_NOTIFY_CHANGE_SIZE | FILE_NOTIFY_CHANGE_LAST_WRITE | FILE_NOTIFY_CHANGE_ATTRIBUTES));
	return filter & (isdir ? FILE_NOTIFY_CHANGE_DIR_NAME : FILE_NOTIFY_CHANGE_FILE_NAME);
}

/* Blocks until at least one change; returns Pair(relative path, FILE_ACTION_*) items, renames as old/new
 * pairs. Returns an empty list when the calling thread is interrupted or the folder is gone. */
JNIEXPORT jobject JNICALL Java_sconnect_system_FolderWatcherForWin_ReadDirectoryChangesW(JNIEnv *env, jobject self,
	jint h, jboolean subtree, jint filter)
{
	out_list o;
	jclass listCls = (*env)->FindClass(env, "java/util/ArrayList");
	o.list = (*env)->NewObject(env, listCls, (*env)->GetMethodID(env, listCls, "<init>", "()V"));
	o.add = (*env)->GetMethodID(env, listCls, "add", "(Ljava/lang/Object;)Z");
	o.pairCls = (*env)->FindClass(env, "sconnect/system/Pair");
	o.pairInit = (*env)->GetMethodID(env, o.pairCls, "<init>", "(Ljava/lang/String;I)V");
	if (h < 0 || h >= MAX_WATCHERS || !watchers[h].used)
		return o.list;
	watcher *wt = &watchers[h];
	if (subtree && !wt->scanned) {
		add_watch(wt, "", 1);
		wt->scanned = 1;
	}

	size_t cap = 64 * 1024, len = 0;
	char *buf = malloc(cap);
	int count = 0;
	while (count == 0) {
		if (wt->root_gone || thread_interrupted(env))
			break;
		struct pollfd pfd = {wt->fd, POLLIN, 0};
		if (poll(&pfd, 1, 500) <= 0)
			continue;
		len = 0;
		for (;;) {
			ssize_t n = read(wt->fd, buf + len, cap - len);
			if (n > 0) {
				len += n;
				if (cap - len < sizeof(struct inotify_event) + NAME_MAX + 1)
					buf = realloc(buf, cap *= 2);
				continue;
			}
			/* a rename's IN_MOVED_TO follows its IN_MOVED_FROM at once: wait briefly for it */
			struct inotify_event *last = NULL;
			for (size_t off = 0; off < len; off += sizeof(struct inotify_event) + last->len)
				last = (struct inotify_event *)(buf + off);
			struct pollfd more = {wt->fd, POLLIN, 0};
			if (last && (last->mask & IN_MOVED_FROM) && poll(&more, 1, 20) > 0)
				continue;
			break;
		}

		char *pending = NULL;
		uint32_t pendingCookie = 0;
		int pendingDir = 0;
		for (size_t off = 0; off < len;) {
			struct inotify_event *ev = (struct inotify_event *)(buf + off);
			off += sizeof(struct inotify_event) + ev->len;
			if (ev->mask & IN_IGNORED) {
				remove_wd(wt, ev->wd);
				continue;
			}
			const char *dir = rel_of(wt, ev->wd);
			if (dir == NULL || ev->len == 0)
				continue;
			int isdir = (ev->mask & IN_ISDIR) != 0;
			char *rel = join(dir, ev->name);
			if (pending && !((ev->mask & IN_MOVED_TO) && ev->cookie == pendingCookie)) {
				if (wanted(pendingDir, filter, FILE_ACTION_REMOVED)) {
					emit(env, &o, pending, FILE_ACTION_REMOVED);
					count++;
				}
				drop_watches(wt, pendingDir ? pending : "");
				free(pending);
				pending = NULL;
			}
			if (ev->mask & IN_MOVED_FROM) {
				pending = rel;
				pendingCookie = ev->cookie;
				pendingDir = isdir;
				continue;
			}
			if (ev->mask & IN_MOVED_TO) {
				if (pending) {
					if (wanted(isdir, filter, FILE_ACTION_RENAMED_NEW_NAME)) {
						emit(env, &o, pending, FILE_ACTION_RENAMED_OLD_NAME);
						emit(env, &o, rel, FILE_ACTION_RENAMED_NEW_NAME);
						count += 2;
					}
					if (isdir)
						rename_watches(wt, pending, rel);
					free(pending);
					pending = NULL;
				} else {
					if (wanted(isdir, filter, FILE_ACTION_ADDED)) {
						emit(env, &o, rel, FILE_ACTION_ADDED);
						count++;
					}
					if (isdir && subtree)
						add_watch(wt, rel, 1);
				}
			} else if (ev->mask & IN_CREATE) {
				if (wanted(isdir, filter, FILE_ACTION_ADDED)) {
					emit(env, &o, rel, FILE_ACTION_ADDED);
					count++;
				}
				if (isdir && subtree)
					add_watch(wt, rel, 1);
			} else if (ev->mask & IN_DELETE) {
				if (wanted(isdir, filter, FILE_ACTION_REMOVED)) {
					emit(env, &o, rel, FILE_ACTION_REMOVED);
					count++;
				}
			} else if (ev->mask & (IN_MODIFY | IN_ATTRIB)) {
				if (wanted(isdir, filter, FILE_ACTION_MODIFIED)) {
					emit(env, &o, rel, FILE_ACTION_MODIFIED);
					count++;
				}
			}
			free(rel);
		}
		if (pending) {
			if (wanted(pendingDir, filter, FILE_ACTION_REMOVED)) {
				emit(env, &o, pending, FILE_ACTION_REMOVED);
				count++;
			}
			drop_watches(wt, pendingDir ? pending : "");
			free(pending);
		}
	}
	free(buf);
	return o.list;
}

/* ---- sconnect.system.PowerManager ---- */

static volatile int execution_state = 0x80000000;
static volatile long long last_activity_ms = 0;

JNIEXPORT void JNICALL Java_sconnect_system_PowerManager_SetThreadExecutionState(JNIEnv *env, jclass cls, jint mode)
{
	execution_state = mode;
}

JNIEXPORT void JNICALL Java_sconnect_system_PowerManager_UpdateSystemActivity(JNIEnv *env, jclass cls)
{
	last_activity_ms = Java_sconnect_system_OS_getTickCountTime(env, cls);
}

/* ---- sconnect.system.Machine ---- */

/* the mount entry holding path (longest mount point prefix) */
static int find_mount(const char *path, char *fsname, char *fstype, size_t n)
{
	char real[PATH_MAX];
	if (realpath(path, real) == NULL)
		return 0;
	FILE *f = setmntent("/proc/self/mounts", "r");
	if (f == NULL)
		return 0;
	size_t best = 0;
	int found = 0;
	struct mntent *m;
	while ((m = getmntent(f)) != NULL) {
		size_t l = strlen(m->mnt_dir);
		int match = strcmp(m->mnt_dir, "/") == 0 ? 1
			: strncmp(real, m->mnt_dir, l) == 0 && (real[l] == 0 || real[l] == '/');
		if (match && (l >= best || !found)) {
			best = l;
			found = 1;
			snprintf(fsname, n, "%s", m->mnt_fsname);
			snprintf(fstype, n, "%s", m->mnt_type);
		}
	}
	endmntent(f);
	return found;
}

/* Win32 GetDriveType: 1 no root, 2 removable, 3 fixed, 4 remote, 5 CD-ROM, 6 RAM disk */
JNIEXPORT jint JNICALL Java_sconnect_system_Machine_getDriveTypeW(JNIEnv *env, jclass cls, jstring jpath)
{
	char *path = to_utf8(env, jpath);
	char fsname[PATH_MAX], fstype[PATH_MAX];
	struct stat st;
	int type = 1;
	if (path && stat(path, &st) == 0 && find_mount(path, fsname, fstype, sizeof fsname)) {
		const char *remote[] = {"nfs", "nfs4", "cifs", "smb3", "smbfs", "fuse.sshfs", "davfs", "9p", "afs", "ncpfs"};
		type = 3;
		for (size_t i = 0; i < sizeof remote / sizeof *remote; i++)
			if (strcmp(fstype, remote[i]) == 0)
				type = 4;
		if (strcmp(fstype, "iso9660") == 0 || strcmp(fstype, "udf") == 0)
			type = 5;
		if (strcmp(fstype, "tmpfs") == 0 || strcmp(fstype, "ramfs") == 0)
			type = 6;
		if (type == 3) {
			char sys[128], val[16];
			snprintf(sys, sizeof sys, "/sys/dev/block/%u:%u/removable", major(st.st_dev), minor(st.st_dev));
			if (!read_line(sys, val, sizeof val))
				snprintf(sys, sizeof sys, "/sys/dev/block/%u:%u/../removable", major(st.st_dev), minor(st.st_dev));
			if (read_line(sys, val, sizeof val) && strcmp(val, "1") == 0)
				type = 2;
		}
	}
	free(path);
	return type;
}

/* volume label of the file system holding path, from /dev/disk/by-label */
JNIEXPORT jstring JNICALL Java_sconnect_system_Machine_getDriveLabel(JNIEnv *env, jclass cls, jstring jpath)
{
	char *path = to_utf8(env, jpath);
	char fsname[PATH_MAX], fstype[PATH_MAX], label[NAME_MAX + 1] = "";
	char dev[PATH_MAX];
	if (path && find_mount(path, fsname, fstype, sizeof fsname) && realpath(fsname, dev) != NULL) {
		DIR *d = opendir("/dev/disk/by-label");
		struct dirent *de;
		while (d && (de = readdir(d)) != NULL) {
			char link[PATH_MAX], target[PATH_MAX];
			snprintf(link, sizeof link, "/dev/disk/by-label/%s", de->d_name);
			if (de->d_name[0] != '.' && realpath(link, target) != NULL && strcmp(target, dev) == 0) {
				size_t j = 0;
				for (const char *s = de->d_name; *s && j < NAME_MAX; j++) {
					unsigned int c;
					if (s[0] == '\\' && s[1] == 'x' && sscanf(s + 2, "%2x", &c) == 1) {
						label[j] = (char)c;
						s += 4;
					} else {
						label[j] = *s++;
					}
				}
				label[j] = 0;
				break;
			}
		}
		if (d)
			closedir(d);
	}
	free(path);
	return from_utf8(env, label, strlen(label));
}

JNIEXPORT jboolean JNICALL Java_sconnect_system_Machine_isUserAnAdmin(JNIEnv *env, jclass cls)
{
	if (geteuid() == 0)
		return JNI_TRUE;
	gid_t groups[256];
	int n = getgroups(256, groups);
	for (int i = 0; i < n; i++) {
		struct group *g = getgrgid(groups[i]);
		if (g && (strcmp(g->gr_name, "sudo") == 0 || strcmp(g->gr_name, "wheel") == 0 || strcmp(g->gr_name, "admin") == 0))
			return JNI_TRUE;
	}
	return JNI_FALSE;
}

/* a shortcut (.lnk) at shortCutPath to targetPath: a symbolic link here; the icon has no place on this host */
JNIEXPORT void JNICALL Java_sconnect_system_Machine_createShortCut(JNIEnv *env, jclass cls, jstring jtarget,
	jstring jlink, jstring jicon)
{
	char *target = to_utf8(env, jtarget), *link = to_utf8(env, jlink);
	if (target && link) {
		unlink(link);
		symlink(target, link);
	}
	free(target);
	free(link);
}
