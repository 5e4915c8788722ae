/*
 * Stand-in for MetaExtractorDLL, the Windows media metadata library of sconnect (sconnect.metaextractor.MetaExtractor).
 * Linux version: ExtractMeta reads an image's tags from its own header (JPEG with EXIF, PNG, GIF, BMP) and those of
 * audio and video from ffprobe, hands them to the Java client (scanFile, handleStringTag, OnMetaExtracted) and writes
 * the thumbnail of an image (or of a song's cover picture) with ffmpeg to <dataDir>/thumbnail/<peerId>/<hash>.jpg.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include "jni_utf8.h"

extern char **environ;

static jfieldID context_field;

JNIEXPORT void JNICALL Java_sconnect_metaextractor_MetaExtractor_native_1init(JNIEnv *env, jclass cls)
{
	context_field = (*env)->GetFieldID(env, cls, "mNativeContext", "J");
}

JNIEXPORT void JNICALL Java_sconnect_metaextractor_MetaExtractor_native_1setup(JNIEnv *env, jobject self)
{
	(*env)->SetLongField(env, self, context_field, (jlong)1);
}

JNIEXPORT void JNICALL Java_sconnect_metaextractor_MetaExtractor_native_1finalize(JNIEnv *env, jobject self)
{
	(*env)->SetLongField(env, self, context_field, (jlong)0);
}

/* ---- media kinds by extension ---- */

static const char *kinds[][3] = {
	{"jpg", "Image", "image/jpeg"}, {"jpeg", "Image", "image/jpeg"}, {"jpe", "Image", "image/jpeg"},
	{"png", "Image", "image/png"}, {"gif", "Image", "image/gif"}, {"bmp", "Image", "image/bmp"},
	{"tif", "Image", "image/tiff"}, {"tiff", "Image", "image/tiff"}, {"wbmp", "Image", "image/vnd.wap.wbmp"},
	{"webp", "Image", "image/webp"},
	{"mp4", "Video", "video/mp4"}, {"m4v", "Video", "video/mp4"}, {"3gp", "Video", "video/3gpp"},
	{"3g2", "Video", "video/3gpp2"}, {"avi", "Video", "video/x-msvideo"}, {"wmv", "Video", "video/x-ms-wmv"},
	{"asf", "Video", "video/x-ms-asf"}, {"mkv", "Video", "video/x-mkv"}, {"mov", "Video", "video/quicktime"},
	{"mpg", "Video", "video/mpeg"}, {"mpeg", "Video", "video/mpeg"}, {"ts", "Video", "video/mp2t"},
	{"tp", "Video", "video/mp2t"}, {"trp", "Video", "video/mp2t"}, {"m2ts", "Video", "video/mp2t"},
	{"mts", "Video", "video/mp2t"}, {"flv", "Video", "video/x-flv"}, {"webm", "Video", "video/webm"},
	{"divx", "Video", "video/divx"}, {"vob", "Video", "video/mpeg"},
	{"mp3", "Audio", "audio/mpeg"}, {"m4a", "Audio", "audio/mp4"}, {"aac", "Audio", "audio/aac"},
	{"wma", "Audio", "audio/x-ms-wma"}, {"wav", "Audio", "audio/wav"}, {"ogg", "Audio", "audio/ogg"},
	{"oga", "Audio", "audio/ogg"}, {"flac", "Audio", "audio/flac"}, {"amr", "Audio", "audio/amr"},
	{"mid", "Audio", "audio/midi"}, {"midi", "Audio", "audio/midi"}, {"3ga", "Audio", "audio/3gpp"},
	{"awb", "Audio", "audio/amr-wb"}, {"imy", "Audio", "audio/imelody"},
	{"pdf", "Document", "application/pdf"}, {"txt", "Document", "text/plain"}, {"doc", "Document", "application/msword"},
	{"docx", "Document", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
	{"xls", "Document", "application/vnd.ms-excel"},
	{"xlsx", "Document", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
	{"ppt", "Document", "application/vnd.ms-powerpoint"},
	{"pptx", "Document", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
	{"hwp", "Document", "application/x-hwp"}, {"rtf", "Document", "application/rtf"},
	{"odt", "Document", "application/vnd.oasis.opendocument.text"},
	{"ods", "Document", "application/vnd.oasis.opendocument.spreadsheet"},
	{"odp", "Document", "application/vnd.oasis.opendocument.presentation"},
};

/* ---- child programs (ffprobe, ffmpeg) ---- */

static int run(char *const argv[], char **out, size_t *outlen)
{
	int fds[2];
	if (pipe(fds) != 0)
		return -1;
	posix_spawn_file_actions_t fa;
	posix_spawn_file_actions_init(&fa);
	posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
	if (out)
		posix_spawn_file_actions_adddup2(&fa, fds[1], 1);
	else
		posix_spawn_file_actions_addopen(&fa, 1, "/dev/null", O_WRONLY, 0);
	posix_spawn_file_actions_addopen(&fa, 2, "/dev/null", O_WRONLY, 0);
	posix_spawn_file_actions_addclose(&fa, fds[0]);
	posix_spawn_file_actions_addclose(&fa, fds[1]);
	pid_t pid;
	int rc = posix_spawnp(&pid, argv[0], &fa, NULL, argv, environ);
	posix_spawn_file_actions_destroy(&fa);
	close(fds[1]);
	size_t n = 0, cap = 4096;
	char *buf = malloc(cap);
	if (rc == 0) {
		ssize_t r;
		while ((r = read(fds[0], buf + n, cap - n - 1)) > 0) {
			n += r;
			if (cap - n < 1024)
				buf = realloc(buf, cap *= 2);
		}
	}
	buf[n] = 0;
	close(fds[0]);
	int status = -1;
	if (rc == 0 && waitpid(pid, &status, 0) == pid && WIFEXITED(status))
		status = WEXITSTATUS(status);
	else
		status = -1;
	if (out) {
		*out = buf;
		if (outlen)
			*outlen = n;
	} else {
		free(buf);
	}
	return status;
}

/* ffprobe's "flat" output: key=value lines, strings quoted with backslash escapes */
typedef struct {
	char **keys, **vals;
	int n;
} kvlist;

static void kv_parse(kvlist *kv, char *text)
{
	kv->n = 0;
	int cap = 64;
	kv->keys = malloc(cap * sizeof(char *));
	kv->vals = malloc(cap * sizeof(char *));
	char *save = NULL;
	for (char *line = strtok_r(text, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
		char *eq = strchr(line, '=');
		if (!eq)
			continue;
		*eq = 0;
		char *v = eq + 1;
		if (*v == '"') {
			char *w = v, *r = v + 1;
			while (*r && *r != '"') {
				if (*r == '\\' && r[1])
					r++;
				*w++ = *r++;
			}
			*w = 0;
		}
		if (kv->n == cap) {
			cap *= 2;
			kv->keys = realloc(kv->keys, cap * sizeof(char *));
			kv->vals = realloc(kv->vals, cap * sizeof(char *));
		}
		kv->keys[kv->n] = line;
		kv->vals[kv->n++] = v;
	}
}

static const char *kv_get(const kvlist *kv, const char *key)
{
	for (int i = 0; i < kv->n; i++)
		if (strcasecmp(kv->keys[i], key) == 0)
			return kv->vals[i];
	return NULL;
}

static const char *kv_stream(const kvlist *kv, int index, const char *name)
{
	char key[128];
	snprintf(key, sizeof key, "streams.stream.%d.%s", index, name);
	return kv_get(kv, key);
}

/* ---- Java callbacks ---- */

typedef struct {
	JNIEnv *env;
	jobject client;
	jmethodID tag;
} sink;

static void tag(sink *s, const char *name, const char *value)
{
	if (value == NULL || *value == 0 || (*s->env)->ExceptionCheck(s->env))
		return;
	jstring jn = (*s->env)->NewStringUTF(s->env, name);
	jstring jv = from_utf8(s->env, value, strlen(value));
	(*s->env)->CallVoidMethod(s->env, s->client, s->tag, jn, jv);
	(*s->env)->DeleteLocalRef(s->env, jn);
	(*s->env)->DeleteLocalRef(s->env, jv);
}

static void tag_int(sink *s, const char *name, long long value)
{
	char buf[32];
	snprintf(buf, sizeof buf, "%lld", value);
	tag(s, name, buf);
}

static char *string_field(JNIEnv *env, jobject obj, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID fid = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
	if (fid == NULL) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	return to_utf8(env, (jstring)(*env)->GetObjectField(env, obj, fid));
}

/* ---- dates ---- */

static void local_time(time_t t, char out[32])
{
	struct tm tm;
	localtime_r(&t, &tm);
	strftime(out, 32, "%Y-%m-%d %H:%M:%S", &tm);
}

/* ISO 8601 UTC ("2024-01-02T03:04:05.000000Z") to local "yyyy-MM-dd HH:mm:ss"; other texts pass through */
static void iso_to_local(const char *iso, char out[32])
{
	struct tm tm = {0};
	if (sscanf(iso, "%4d-%2d-%2dT%2d:%2d:%2d", &tm.tm_year, &tm.tm_mon, &tm.tm_mday, &tm.tm_hour, &tm.tm_min, &tm.tm_sec) == 6) {
		tm.tm_year -= 1900;
		tm.tm_mon -= 1;
		local_time(timegm(&tm), out);
	} else {
		snprintf(out, 32, "%s", iso);
	}
}

/* ---- image headers ---- */

typedef struct {
	long width, height;
	int orientation;
	char date[32];
	double lat, lon;
	int has_gps;
	const char *format;
} image_info;

typedef struct {
	const unsigned char *p;
	size_t n;
	int le;
} tiff;

static unsigned t16(const tiff *t, size_t o)
{
	if (o + 2 > t->n)
		return 0;
	return t->le ? t->p[o] | t->p[o + 1] << 8 : t->p[o] << 8 | t->p[o + 1];
}

static uint32_t t32(const tiff *t, size_t o)
{
	if (o + 4 > t->n)
		return 0;
	return t->le ? (uint32_t)t16(t, o) | (uint32_t)t16(t, o + 2) << 16 : (uint32_t)t16(t, o) << 16 | t16(t, o + 2);
}

static double gps_degrees(const tiff *t, size_t o)
{
	double v[3] = {0, 0, 0};
	for (int i = 0; i < 3; i++) {
		uint32_t num = t32(t, o + i * 8), den = t32(t, o + i * 8 + 4);
		v[i] = den ? (double)num / den : 0;
	}
	return v[0] + v[1] / 60 + v[2] / 3600;
}

static void exif_ifd(const tiff *t, size_t ifd, image_info *info, int kind)
{
	unsigned count = t16(t, ifd);
	char lat_ref = 'N', lon_ref = 'E';
	double lat = -1, lon = -1;
	for (unsigned i = 0; i < count; i++) {
		size_t e = ifd + 2 + i * 12;
		unsigned id = t16(t, e), type = t16(t, e + 2);
		uint32_t n = t32(t, e + 4), val = t32(t, e + 8);
		if (kind == 0 && id == 0x0112)
			info->orientation = t16(t, e + 8);
		else if (kind == 0 && id == 0x8769)
			exif_ifd(t, val, info, 1);
		else if (kind == 0 && id == 0x8825)
			exif_ifd(t, val, info, 2);
		else if (((kind == 1 && id == 0x9003) || (kind == 0 && id == 0x0132 && !info->date[0])) && type == 2 && n >= 19 && val + 19 <= t->n) {
			memcpy(info->date, t->p + val, 19);
			info->date[19] = 0;
		} else if (kind == 2 && id == 1)
			lat_ref = (char)t->p[e + 8];
		else if (kind == 2 && id == 2 && n == 3)
			lat = gps_degrees(t, val);
		else if (kind == 2 && id == 3)
			lon_ref = (char)t->p[e + 8];
		else if (kind == 2 && id == 4 && n == 3)
			lon = gps_degrees(t, val);
	}
	if (kind == 2 && lat >= 0 && lon >= 0) {
		info->lat = lat_ref == 'S' ? -lat : lat;
		info->lon = lon_ref == 'W' ? -lon : lon;
		info->has_gps = 1;
	}
}

static void read_exif(const unsigned char *p, size_t n, image_info *info)
{
	if (n < 14 || memcmp(p, "Exif\0\0", 6) != 0)
		return;
	tiff t = {p + 6, n - 6, p[6] == 'I'};
	if (t16(&t, 2) != 42)
		return;
	exif_ifd(&t, t32(&t, 4), info, 0);
}

static int read_jpeg(FILE *f, image_info *info)
{
	unsigned char h[4];
	info->format = "JPEG";
	fseek(f, 2, SEEK_SET);
	while (fread(h, 1, 2, f) == 2) {
		if (h[0] != 0xFF)
			return 0;
		int m = h[1];
		if (m == 0xD8 || (m >= 0xD0 && m <= 0xD7) || m == 0x01 || m == 0xFF) {
			if (m == 0xFF)
				fseek(f, -1, SEEK_CUR);
			continue;
		}
		if (m == 0xD9 || m == 0xDA)
			return 0;
		if (fread(h, 1, 2, f) != 2)
			return 0;
		size_t len = (h[0] << 8 | h[1]);
		if (len < 2)
			return 0;
		len -= 2;
		unsigned char *seg = malloc(len);
		if (fread(seg, 1, len, f) != len) {
			free(seg);
			return 0;
		}
		if (m == 0xE1)
			read_exif(seg, len, info);
		else if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC && len >= 5) {
			info->height = seg[1] << 8 | seg[2];
			info->width = seg[3] << 8 | seg[4];
			free(seg);
			return 1;
		}
		free(seg);
	}
	return 0;
}

static int read_image(const char *path, image_info *info)
{
	unsigned char h[32] = {0};
	FILE *f = fopen(path, "rb");
	if (f == NULL)
		return 0;
	size_t n = fread(h, 1, sizeof h, f);
	int ok = 0;
	if (n >= 3 && h[0] == 0xFF && h[1] == 0xD8) {
		ok = read_jpeg(f, info);
	} else if (n >= 24 && memcmp(h, "\x89PNG", 4) == 0) {
		info->format = "PNG";
		info->width = (long)h[16] << 24 | h[17] << 16 | h[18] << 8 | h[19];
		info->height = (long)h[20] << 24 | h[21] << 16 | h[22] << 8 | h[23];
		ok = 1;
	} else if (n >= 10 && memcmp(h, "GIF8", 4) == 0) {
		info->format = "GIF";
		info->width = h[6] | h[7] << 8;
		info->height = h[8] | h[9] << 8;
		ok = 1;
	} else if (n >= 26 && h[0] == 'B' && h[1] == 'M') {
		info->format = "BMP";
		info->width = (int32_t)(h[18] | h[19] << 8 | h[20] << 16 | (uint32_t)h[21] << 24);
		int32_t hh = (int32_t)(h[22] | h[23] << 8 | h[24] << 16 | (uint32_t)h[25] << 24);
		info->height = hh < 0 ? -hh : hh;
		ok = 1;
	}
	fclose(f);
	return ok;
}

/* ---- format names as the Windows library gave them ---- */

static const char *format_name(const char *ffname, const char *codec)
{
	static const char *names[][2] = {
		{"matroska", "Matroska"}, {"mov", "MPEG-4"}, {"mp3", "MPEG Audio"}, {"avi", "AVI"}, {"asf", "Windows Media"},
		{"mpegts", "MPEG-TS"}, {"mpeg", "MPEG-PS"}, {"flv", "Flash Video"}, {"wav", "Wave"}, {"flac", "FLAC"},
		{"ogg", "OGG"}, {"aac", "ADTS"}, {"amr", "AMR"}, {"image2", "JPEG"}, {"png_pipe", "PNG"}, {"webp_pipe", "WebP"},
		{"tiff_pipe", "TIFF"}};
	if (ffname == NULL)
		return codec;
	for (size_t i = 0; i < sizeof names / sizeof names[0]; i++)
		if (strncmp(ffname, names[i][0], strlen(names[i][0])) == 0)
			return names[i][1];
	return ffname;
}

/* ---- thumbnails ---- */

static char *thumbnail_path(JNIEnv *env, const char *data_dir, const char *peer, const char *hash)
{
	size_t n = strlen(data_dir) + strlen(peer) + strlen(hash) + 64;
	char *dir = malloc(n), *path = malloc(n);
	snprintf(dir, n, "%s/thumbnail", data_dir);
	mkdir(dir, 0755);
	snprintf(dir, n, "%s/thumbnail/%s", data_dir, peer);
	mkdir(dir, 0755);
	char *name = strdup(hash);
	if (strlen(dir) + strlen(hash) > 240) {
		jclass cls = (*env)->FindClass(env, "sconnect/io/File");
		jmethodID mid = cls ? (*env)->GetStaticMethodID(env, cls, "MD5", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
		if (mid) {
			jstring h = from_utf8(env, hash, strlen(hash));
			jstring md5 = (jstring)(*env)->CallStaticObjectMethod(env, cls, mid, h);
			if (md5 && !(*env)->ExceptionCheck(env)) {
				free(name);
				name = to_utf8(env, md5);
			}
		}
		(*env)->ExceptionClear(env);
	}
	snprintf(path, n, "%s/%s.jpg", dir, name);
	free(name);
	free(dir);
	return path;
}

/* one frame (an image, or the picture stream of a song) scaled to at most 320 pixels wide, as JPEG */
static int write_thumbnail(const char *src, const char *dst, const char *map)
{
	char in[4200], out[4200];
	snprintf(in, sizeof in, "file:%s", src);
	snprintf(out, sizeof out, "file:%s", dst);
	char *argv[] = {"ffmpeg", "-nostdin", "-v", "error", "-y", "-i", in, "-map", (char *)map, "-frames:v", "1",
		"-vf", "scale='min(320,iw)':-2", "-f", "image2", "-c:v", "mjpeg", out, NULL};
	int rc = run(argv, NULL, NULL);
	struct stat st;
	if (rc != 0 || stat(dst, &st) != 0 || st.st_size == 0) {
		unlink(dst);
		return 0;
	}
	return 1;
}

/* ---- ExtractMeta ---- */

static void audio_video(sink *s, const char *path, const char *type, const char *name, const char *thumb)
{
	char in[4200];
	snprintf(in, sizeof in, "file:%s", path);
	char *argv[] = {"ffprobe", "-v", "error", "-show_format", "-show_streams", "-of", "flat", "-i", in, NULL};
	char *out = NULL;
	if (run(argv, &out, NULL) != 0) {
		free(out);
		return;
	}
	kvlist kv;
	kv_parse(&kv, out);
	int video = -1, picture = -1;
	const char *codec = NULL;
	for (int i = 0; kv_stream(&kv, i, "index"); i++) {
		const char *ct = kv_stream(&kv, i, "codec_type");
		const char *pic = kv_stream(&kv, i, "disposition.attached_pic");
		if (ct && strcmp(ct, "video") == 0) {
			if (pic && strcmp(pic, "1") == 0) {
				if (picture < 0)
					picture = i;
			} else if (video < 0) {
				video = i;
			}
		} else if (ct && strcmp(ct, "audio") == 0 && codec == NULL) {
			codec = kv_stream(&kv, i, "codec_name");
		}
	}
	tag(s, "Format", format_name(kv_get(&kv, "format.format_name"), codec));
	const char *d = kv_get(&kv, "format.duration");
	if (d && strcmp(d, "N/A") != 0)
		tag_int(s, "Duration", (long long)(atof(d) + 0.5));
	if (strcmp(type, "Video") == 0 && video >= 0) {
		tag(s, "Width", kv_stream(&kv, video, "width"));
		tag(s, "Height", kv_stream(&kv, video, "height"));
	}
	const char *title = kv_get(&kv, "format.tags.title");
	tag(s, "Title", title && *title ? title : name);
	tag(s, "Album", kv_get(&kv, "format.tags.album"));
	const char *artist = kv_get(&kv, "format.tags.artist");
	tag(s, "Performer", artist ? artist : kv_get(&kv, "format.tags.album_artist"));
	tag(s, "Composer", kv_get(&kv, "format.tags.composer"));
	tag(s, "Genre", kv_get(&kv, "format.tags.genre"));
	const char *track = kv_get(&kv, "format.tags.track");
	if (track) {
		char tp[32];
		snprintf(tp, sizeof tp, "%ld", strtol(track, NULL, 10));
		tag(s, "TrackPosition", tp);
	}
	const char *date = kv_get(&kv, "format.tags.date");
	if (date == NULL)
		date = kv_get(&kv, "format.tags.creation_time");
	if (date) {
		char local[32];
		iso_to_local(date, local);
		tag(s, "Recored_Date", local);
	}
	if (strcmp(type, "Audio") == 0 && picture >= 0) {
		char map[16];
		snprintf(map, sizeof map, "0:%d", picture);
		write_thumbnail(path, thumb, map);
	}
	free(kv.keys);
	free(kv.vals);
	free(out);
}

static void image(sink *s, const char *path, const char *thumb)
{
	image_info info = {0};
	if (!read_image(path, &info)) {
		char in[4200];
		snprintf(in, sizeof in, "file:%s", path);
		char *argv[] = {"ffprobe", "-v", "error", "-show_format", "-show_streams", "-of", "flat", "-i", in, NULL};
		char *out = NULL;
		if (run(argv, &out, NULL) == 0) {
			kvlist kv;
			kv_parse(&kv, out);
			const char *w = kv_stream(&kv, 0, "width"), *h = kv_stream(&kv, 0, "height");
			info.width = w ? atol(w) : 0;
			info.height = h ? atol(h) : 0;
			info.format = format_name(kv_get(&kv, "format.format_name"), NULL);
			tag(s, "Format", info.format);
			info.format = NULL;
			free(kv.keys);
			free(kv.vals);
		}
		free(out);
	}
	tag(s, "Format", info.format);
	if (info.width > 0 && info.height > 0) {
		tag_int(s, "Width", info.width);
		tag_int(s, "Height", info.height);
	}
	if (info.orientation > 0)
		tag_int(s, "Orientation", info.orientation);
	tag(s, "Recored_Date", info.date);
	if (info.has_gps) {
		char v[32];
		snprintf(v, sizeof v, "%.6f", info.lat);
		tag(s, "Latitude", v);
		snprintf(v, sizeof v, "%.6f", info.lon);
		tag(s, "Longitude", v);
	}
	write_thumbnail(path, thumb, "0:v:0");
}

JNIEXPORT void JNICALL Java_sconnect_metaextractor_MetaExtractor_ExtractMeta(JNIEnv *env, jobject self, jstring jpath, jobject client)
{
	char *path = to_utf8(env, jpath);
	struct stat st;
	if (path == NULL || client == NULL || stat(path, &st) != 0 || !S_ISREG(st.st_mode)) {
		free(path);
		return;
	}
	jclass cls = (*env)->GetObjectClass(env, client);
	jmethodID scan = (*env)->GetMethodID(env, cls, "scanFile", "(Ljava/lang/String;J)Z");
	jmethodID done = (*env)->GetMethodID(env, cls, "OnMetaExtracted", "()V");
	sink s = {env, client, (*env)->GetMethodID(env, cls, "handleStringTag", "(Ljava/lang/String;Ljava/lang/String;)V")};
	if (!scan || !done || !s.tag || !(*env)->CallBooleanMethod(env, client, scan, jpath, (jlong)st.st_size)
		|| (*env)->ExceptionCheck(env)) {
		free(path);
		return;
	}

	char *slash = strrchr(path, '/');
	char *folder = slash && slash != path ? strndup(path, slash - path) : strdup("/");
	char *name = strdup(slash ? slash + 1 : path);
	char *dot = strrchr(name, '.');
	const char *type = NULL, *mime = NULL;
	if (dot && dot != name) {
		for (size_t i = 0; i < sizeof kinds / sizeof kinds[0]; i++)
			if (strcasecmp(dot + 1, kinds[i][0]) == 0) {
				type = kinds[i][1];
				mime = kinds[i][2];
				break;
			}
		*dot = 0;
	}

	char *data_dir = string_field(env, client, "mDefaultThumnailPath");
	char *peer = string_field(env, client, "mPeerID");
	char *hash = string_field(env, client, "mFileHash");
	char *thumb = thumbnail_path(env, data_dir ? data_dir : ".", peer ? peer : "", hash ? hash : "");

	char created[32];
	time_t birth = st.st_mtime < st.st_ctime ? st.st_mtime : st.st_ctime;
#ifdef STATX_BTIME
	struct statx sx;
	if (statx(AT_FDCWD, path, 0, STATX_BTIME, &sx) == 0 && (sx.stx_mask & STATX_BTIME) && sx.stx_btime.tv_sec > 0)
		birth = sx.stx_btime.tv_sec;
#endif
	local_time(birth, created);

	tag(&s, "FilePath", path);
	tag(&s, "FileName", name);
	tag(&s, "FolderPath", folder);
	tag(&s, "FolderName", folder);
	tag_int(&s, "FileSize", (long long)st.st_size);
	tag(&s, "File_Created_Date_Local", created);
	local_time(st.st_mtime, created);
	tag(&s, "File_Modified_Date_Local", created);
	tag(&s, "MediaType", type);
	tag(&s, "InternetMediaType", mime);
	if (type && strcmp(type, "Image") == 0)
		image(&s, path, thumb);
	else if (type && (strcmp(type, "Audio") == 0 || strcmp(type, "Video") == 0))
		audio_video(&s, path, type, name, thumb);

	if (!(*env)->ExceptionCheck(env))
		(*env)->CallVoidMethod(env, client, done);

	free(thumb);
	free(hash);
	free(peer);
	free(data_dir);
	free(name);
	free(folder);
	free(path);
}
