/*
 * Stand-in for JniIO, the Windows file helper library of sconnect (sconnect.io.File, sconnect.io.Directory).
 * Linux version with stat/statx and readdir; implements the natives the Java code calls:
 * File.MD5 (lower-case hex MD5 of the string's UTF-8 bytes), File.getCreationDate (milliseconds),
 * File.isDirectory, File.isHidden and Directory.readDirectory (JSON listing with its sort modes).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include "jni_utf8.h"

/* ---- MD5 (RFC 1321) ---- */

typedef struct {
	uint32_t a, b, c, d;
	uint64_t len;
	unsigned char buf[64];
	size_t used;
} md5_ctx;

#define ROTL(x, n) (((x) << (n)) | ((x) >> (32 - (n))))

static const uint32_t md5_k[64] = {
	0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
	0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
	0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
	0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
	0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
	0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
	0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
	0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391};
static const int md5_r[64] = {7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
	5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
	4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
	6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21};

static void md5_block(md5_ctx *c, const unsigned char *p)
{
	uint32_t w[16], a = c->a, b = c->b, cc = c->c, d = c->d;
	for (int i = 0; i < 16; i++)
		w[i] = p[i * 4] | (p[i * 4 + 1] << 8) | (p[i * 4 + 2] << 16) | ((uint32_t)p[i * 4 + 3] << 24);
	for (int i = 0; i < 64; i++) {
		uint32_t f;
		int g;
		if (i < 16) { f = (b & cc) | (~b & d); g = i; }
		else if (i < 32) { f = (d & b) | (~d & cc); g = (5 * i + 1) % 16; }
		else if (i < 48) { f = b ^ cc ^ d; g = (3 * i + 5) % 16; }
		else { f = cc ^ (b | ~d); g = (7 * i) % 16; }
		uint32_t t = d;
		d = cc;
		cc = b;
		b = b + ROTL(a + f + md5_k[i] + w[g], md5_r[i]);
		a = t;
	}
	c->a += a; c->b += b; c->c += cc; c->d += d;
}

static void md5_hex(const unsigned char *data, size_t n, char out[33])
{
	md5_ctx c = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476, 0, {0}, 0};
	size_t i = 0;
	for (; i + 64 <= n; i += 64)
		md5_block(&c, data + i);
	unsigned char tail[128] = {0};
	size_t rest = n - i;
	memcpy(tail, data + i, rest);
	tail[rest] = 0x80;
	size_t total = rest + 1 + 8 <= 64 ? 64 : 128;
	uint64_t bits = (uint64_t)n * 8;
	for (int k = 0; k < 8; k++)
		tail[total - 8 + k] = (unsigned char)(bits >> (8 * k));
	md5_block(&c, tail);
	if (total == 128)
		md5_block(&c, tail + 64);
	uint32_t v[4] = {c.a, c.b, c.c, c.d};
	for (int k = 0; k < 16; k++)
		sprintf(out + k * 2, "%02x", (v[k / 4] >> (8 * (k % 4))) & 0xff);
	out[32] = 0;
}

JNIEXPORT jstring JNICALL Java_sconnect_io_File_MD5(JNIEnv *env, jclass cls, jstring s)
{
	char *u = to_utf8(env, s);
	if (u == NULL)
		return NULL;
	char hex[33];
	md5_hex((const unsigned char *)u, strlen(u), hex);
	free(u);
	return (*env)->NewStringUTF(env, hex);
}

/* ---- file attributes ---- */

/* creation time in milliseconds: statx birth time where the file system keeps it, else the older of mtime/ctime */
static long long creation_ms(const char *path, long long *modified_ms)
{
	struct stat st;
	if (stat(path, &st) != 0)
		return 0;
	long long m = (long long)st.st_mtim.tv_sec * 1000 + st.st_mtim.tv_nsec / 1000000;
	long long c = (long long)st.st_ctim.tv_sec * 1000 + st.st_ctim.tv_nsec / 1000000;
	if (modified_ms)
		*modified_ms = m;
#ifdef STATX_BTIME
	struct statx sx;
	if (statx(AT_FDCWD, path, 0, STATX_BTIME, &sx) == 0 && (sx.stx_mask & STATX_BTIME) && sx.stx_btime.tv_sec > 0)
		return (long long)sx.stx_btime.tv_sec * 1000 + sx.stx_btime.tv_nsec / 1000000;
#endif
	return m < c ? m : c;
}

JNIEXPORT jlong JNICALL Java_sconnect_io_File_getCreationDate(JNIEnv *env, jclass cls, jstring path)
{
	char *p = to_utf8(env, path);
	if (p == NULL)
		return 0;
	long long r = creation_ms(p, NULL);
	free(p);
	return (jlong)r;
}

JNIEXPORT jboolean JNICALL Java_sconnect_io_File_isDirectory(JNIEnv *env, jclass cls, jstring path)
{
	char *p = to_utf8(env, path);
	if (p == NULL)
		return JNI_FALSE;
	struct stat st;
	jboolean r = stat(p, &st) == 0 && S_ISDIR(st.st_mode);
	free(p);
	return r;
}

static int hidden_name(const char *path)
{
	char *p = strdup(path);
	size_t n = strlen(p);
	while (n > 1 && p[n - 1] == '/')
		p[--n] = 0;
	char *base = strrchr(p, '/');
	base = base ? base + 1 : p;
	int r = base[0] == '.' && strcmp(base, ".") != 0 && strcmp(base, "..") != 0;
	free(p);
	return r;
}

JNIEXPORT jboolean JNICALL Java_sconnect_io_File_isHidden(JNIEnv *env, jclass cls, jstring path)
{
	char *p = to_utf8(env, path);
	if (p == NULL)
		return JNI_FALSE;
	struct stat st;
	jboolean r = stat(p, &st) == 0 && hidden_name(p);
	free(p);
	return r;
}

/* ---- Directory.readDirectory ---- */

typedef struct {
	char *name;
	int dir;
	long long size, created, modified;
} entry;

static int sort_mode;

static const char *ext_of(const entry *e)
{
	const char *d = strrchr(e->name, '.');
	return (d && !e->dir) ? d + 1 : "";
}

static int cmp_entries(const void *pa, const void *pb)
{
	const entry *a = pa, *b = pb;
	if (a->dir != b->dir)
		return b->dir - a->dir;
	int r = 0;
	switch (sort_mode) {
	case 1: r = -strcasecmp(a->name, b->name); break;
	case 2: r = a->modified < b->modified ? 1 : a->modified > b->modified ? -1 : 0; break;
	case 3: r = a->modified < b->modified ? -1 : a->modified > b->modified ? 1 : 0; break;
	case 4: r = a->size < b->size ? -1 : a->size > b->size ? 1 : 0; break;
	case 5: r = a->size < b->size ? 1 : a->size > b->size ? -1 : 0; break;
	case 6: r = strcasecmp(ext_of(a), ext_of(b)); break;
	case 7: r = -strcasecmp(ext_of(a), ext_of(b)); break;
	}
	return r != 0 ? r : strcasecmp(a->name, b->name);
}

typedef struct {
	char *s;
	size_t n, cap;
} sbuf;

static void sb_add(sbuf *b, const char *s, size_t n)
{
	if (b->n + n + 1 > b->cap) {
		b->cap = (b->n + n + 1) * 2;
		b->s = realloc(b->s, b->cap);
	}
	memcpy(b->s + b->n, s, n);
	b->n += n;
	b->s[b->n] = 0;
}

static void sb_str(sbuf *b, const char *s) { sb_add(b, s, strlen(s)); }

static void sb_json(sbuf *b, const char *s)
{
	sb_str(b, "\"");
	for (; *s; s++) {
		unsigned char c = (unsigned char)*s;
		char tmp[8];
		if (c == '"' || c == '\\') {
			tmp[0] = '\\'; tmp[1] = c;
			sb_add(b, tmp, 2);
		} else if (c < 0x20) {
			snprintf(tmp, sizeof tmp, "\\u%04x", c);
			sb_str(b, tmp);
		} else {
			sb_add(b, (const char *)&c, 1);
		}
	}
	sb_str(b, "\"");
}

static void sb_entry(sbuf *b, const entry *e)
{
	char num[160];
	sb_str(b, "{\"name\":");
	sb_json(b, e->name);
	snprintf(num, sizeof num, ",\"isFile\":%s,\"isDirectory\":%s,\"fileSize\":%lld,\"created\":%lld,\"modified\":%lld}",
		e->dir ? "false" : "true", e->dir ? "true" : "false", e->size, e->created / 1000, e->modified / 1000);
	sb_str(b, num);
}

static void fill_entry(entry *e, const char *path, const char *name)
{
	struct stat st;
	e->name = strdup(name);
	e->dir = stat(path, &st) == 0 && S_ISDIR(st.st_mode);
	e->size = e->dir ? 0 : (long long)st.st_size;
	e->created = creation_ms(path, &e->modified);
}

/* {"files":[ <the parent folder ".."> , <entries sorted by sort_mode, folders first> ]};
 * start: list after the entry of that name; search_word: case-insensitive part of the name;
 * bDrive: an empty folder means the root; bFolderOnly: folders only. Hidden entries are left out. */
JNIEXPORT jstring JNICALL Java_sconnect_io_Directory_readDirectory(JNIEnv *env, jclass cls, jstring jfolder,
	jstring jstart, jint limit, jstring jsearch, jint mode, jboolean bDrive, jboolean bFolderOnly)
{
	char *folder = to_utf8(env, jfolder), *start = to_utf8(env, jstart), *search = to_utf8(env, jsearch);
	if (folder && !*folder && bDrive) {
		free(folder);
		folder = strdup("/");
	}
	sbuf out = {0};
	sb_str(&out, "{\"files\":[");
	DIR *d = folder ? opendir(folder) : NULL;
	if (d != NULL) {
		size_t cnt = 0, cap = 64;
		entry *list = malloc(cap * sizeof(entry));
		size_t flen = strlen(folder);
		char *path = malloc(flen + 2 + 4096);
		struct dirent *de;
		while ((de = readdir(d)) != NULL) {
			if (de->d_name[0] == '.')
				continue;
			if (search && *search && strcasestr(de->d_name, search) == NULL)
				continue;
			sprintf(path, "%s%s%s", folder, (flen && folder[flen - 1] == '/') ? "" : "/", de->d_name);
			entry e;
			fill_entry(&e, path, de->d_name);
			if (bFolderOnly && !e.dir) {
				free(e.name);
				continue;
			}
			if (cnt == cap)
				list = realloc(list, (cap *= 2) * sizeof(entry));
			list[cnt++] = e;
		}
		closedir(d);
		sort_mode = mode;
		qsort(list, cnt, sizeof(entry), cmp_entries);

		entry parent;
		sprintf(path, "%s%s..", folder, (flen && folder[flen - 1] == '/') ? "" : "/");
		fill_entry(&parent, path, "..");
		sb_entry(&out, &parent);
		free(parent.name);

		size_t first = 0;
		if (start && *start) {
			for (size_t i = 0; i < cnt; i++)
				if (strcmp(list[i].name, start) == 0) {
					first = i + 1;
					break;
				}
		}
		long long emitted = 0;
		for (size_t i = first; i < cnt && (limit <= 0 || emitted < limit); i++, emitted++) {
			sb_str(&out, ",");
			sb_entry(&out, &list[i]);
		}
		for (size_t i = 0; i < cnt; i++)
			free(list[i].name);
		free(list);
		free(path);
	}
	sb_str(&out, "]}");
	jstring r = from_utf8(env, out.s, out.n);
	free(out.s);
	free(folder);
	free(start);
	free(search);
	return r;
}
