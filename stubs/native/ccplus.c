/*
 * Stand-in for the render engine libccplus, a renderer that can't be had here; it lets the app's
 * code run and computes what it reports from its input. go() reads the mix config (the JSON of
 * VideoTemplateProject), checks every listed file and lays out a timeline (a video item lasts its
 * "duration" seconds, an image or a text IMAGE_SECONDS, another item without a file
 * BLANK_SECONDS), then works through it frame by frame in the background, reporting progress
 * 0-100. In final mode it writes an MP4 whose header carries the timeline's duration and a
 * FINAL_SIZE square frame, and no picture; in preview mode it writes small frames of one colour
 * per item into the output folder, which CCPlay.play() hands back to Java frame by frame.
 * VideoInfo reads an MP4 or 3GP header.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/stat.h>

#define IMAGE_SECONDS 3
#define BLANK_SECONDS 2
#define FINAL_SIZE 480
#define PREVIEW_SIZE 64
#define MAX_JOBS 1024
#define MAX_ITEMS 64
#define AUDIO_RATE 44100

enum { NONE, PENDING, PROCESSING, DONE, STOPPED, FAILED };

typedef struct {
	int state, progress, fps, mode, stop;
	char *config, *output;
	pthread_t thread;
	int joinable;
} Job;

static Job jobs[MAX_JOBS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static int frameRate = 18;
static char *assetsPath;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
	vm = jvm;
	return JNI_VERSION_1_6;
}

static char *jstr(JNIEnv *env, jstring s) {
	const char *c;
	char *copy;
	if (s == NULL) return NULL;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	copy = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return copy;
}

static char *readFile(const char *path, long *size) {
	FILE *f = fopen(path, "rb");
	char *data;
	long n;
	if (!f) return NULL;
	fseek(f, 0, SEEK_END);
	n = ftell(f);
	fseek(f, 0, SEEK_SET);
	data = malloc(n + 1);
	if (fread(data, 1, n, f) != (size_t) n) n = 0;
	data[n] = 0;
	fclose(f);
	if (size) *size = n;
	return data;
}

/* The string value of "key" between p and end, unescaped, or NULL. */
static char *jsonString(const char *p, const char *end, const char *key) {
	char pattern[64], *out, *o;
	const char *s;
	snprintf(pattern, sizeof pattern, "\"%s\":\"", key);
	s = strstr(p, pattern);
	if (!s || s >= end) return NULL;
	s += strlen(pattern);
	out = o = malloc(strlen(s) + 1);
	while (*s && *s != '"') {
		if (*s == '\\' && s[1] == 'u') {
			unsigned c = (unsigned) strtoul((char[]) {s[2], s[3], s[4], s[5], 0}, NULL, 16);
			if (c < 0x80) *o++ = (char) c;
			else if (c < 0x800) { *o++ = 0xC0 | (c >> 6); *o++ = 0x80 | (c & 0x3F); }
			else { *o++ = 0xE0 | (c >> 12); *o++ = 0x80 | ((c >> 6) & 0x3F); *o++ = 0x80 | (c & 0x3F); }
			s += 6;
		} else if (*s == '\\') {
			*o++ = s[1];
			s += 2;
		} else {
			*o++ = *s++;
		}
	}
	*o = 0;
	return out;
}

static int jsonInt(const char *p, const char *end, const char *key, int fallback) {
	char pattern[64];
	const char *s;
	snprintf(pattern, sizeof pattern, "\"%s\":", key);
	s = strstr(p, pattern);
	if (!s || s >= end) return fallback;
	return (int) atof(s + strlen(pattern));
}

/* Seconds of each item of the config's medias, or -1 when it can't be read or a file is missing. */
static int timeline(const char *config, int seconds[], int *count) {
	const char *p = strstr(config, "\"medias\":["), *end;
	*count = 0;
	if (!p) return -1;
	p += 10;
	while ((p = strchr(p, '{')) && *count < MAX_ITEMS) {
		char *type, *file;
		struct stat st;
		end = strchr(p, '}');
		if (!end) return -1;
		type = jsonString(p, end, "type");
		file = jsonString(p, end, "filename");
		if (file && stat(file, &st) != 0) {
			free(type);
			free(file);
			return -1;
		}
		if (type && strcmp(type, "text") == 0) seconds[*count] = IMAGE_SECONDS;
		else if (!file) seconds[*count] = BLANK_SECONDS;
		else if (type && strcmp(type, "video") == 0) seconds[*count] = jsonInt(p, end, "duration", 1) > 0 ? jsonInt(p, end, "duration", 1) : 1;
		else seconds[*count] = IMAGE_SECONDS;
		(*count)++;
		free(type);
		free(file);
		p = end + 1;
		if (*p == ']') break;
	}
	return 0;
}

static void be32(FILE *f, unsigned v) {
	unsigned char b[4] = { v >> 24, v >> 16, v >> 8, v };
	fwrite(b, 1, 4, f);
}

static void zeros(FILE *f, int n) {
	while (n-- > 0) fputc(0, f);
}

/* ftyp, then moov with the movie header (time scale 1000) and one video track header. */
static void writeMp4Header(FILE *f, unsigned durationMs, unsigned size) {
	be32(f, 20); fwrite("ftypisom", 1, 8, f); be32(f, 0); fwrite("mp41", 1, 4, f);
	be32(f, 8 + 108 + 8 + 92 + 8 + 33); fwrite("moov", 1, 4, f);
	be32(f, 108); fwrite("mvhd", 1, 4, f); be32(f, 0); be32(f, 0); be32(f, 0); be32(f, 1000);
	be32(f, durationMs); zeros(f, 80);
	be32(f, 8 + 92 + 8 + 33); fwrite("trak", 1, 4, f);
	be32(f, 92); fwrite("tkhd", 1, 4, f); zeros(f, 76); be32(f, size << 16); be32(f, size << 16);
	be32(f, 8 + 33); fwrite("mdia", 1, 4, f);
	be32(f, 33); fwrite("hdlr", 1, 4, f); be32(f, 0); be32(f, 0); fwrite("vide", 1, 4, f); zeros(f, 13);
}

static const unsigned colours[] = { 0xFFE55B3C, 0xFF3C8DE5, 0xFF4CAF50, 0xFF7E57C2, 0xFFFFB300, 0xFF26A69A };

static void *render(void *arg) {
	Job *job = arg;
	int seconds[MAX_ITEMS], count, total = 0, i, done = 0;
	char *config = readFile(job->config, NULL);
	char path[4096];
	FILE *out = NULL;
	int ok;
	pthread_mutex_lock(&lock);
	job->state = PROCESSING;
	pthread_mutex_unlock(&lock);
	if (!config || timeline(config, seconds, &count) != 0 || count == 0) {
		free(config);
		pthread_mutex_lock(&lock);
		job->state = FAILED;
		pthread_mutex_unlock(&lock);
		return NULL;
	}
	free(config);
	for (i = 0; i < count; i++) total += seconds[i] * job->fps;
	if (job->mode == 1) {
		snprintf(path, sizeof path, "%s.part", job->output);
		out = fopen(path, "wb");
		if (out) writeMp4Header(out, (unsigned) (total * 1000 / job->fps), FINAL_SIZE);
		ok = out != NULL;
	} else {
		/* the frame count and rate, for the player */
		snprintf(path, sizeof path, "%s/frames", job->output);
		out = fopen(path, "w");
		ok = out != NULL;
		if (out) fprintf(out, "%d %d\n", total, job->fps), fclose(out);
	}
	for (i = 0; ok && i < count && !job->stop; i++) {
		int f;
		for (f = 0; f < seconds[i] * job->fps && !job->stop; f++, done++) {
			if (job->mode == 0) {
				static unsigned pixels[PREVIEW_SIZE * PREVIEW_SIZE];
				FILE *frame;
				int p;
				for (p = 0; p < PREVIEW_SIZE * PREVIEW_SIZE; p++) pixels[p] = colours[i % 6];
				snprintf(path, sizeof path, "%s/f%05d.argb", job->output, done);
				frame = fopen(path, "wb");
				if (frame) { fwrite(pixels, 4, PREVIEW_SIZE * PREVIEW_SIZE, frame); fclose(frame); }
			}
			usleep(1000);
			pthread_mutex_lock(&lock);
			job->progress = (done + 1) * 100 / total;
			pthread_mutex_unlock(&lock);
		}
	}
	if (job->mode == 1 && ok) {
		fclose(out);
		snprintf(path, sizeof path, "%s.part", job->output);
		if (job->stop) remove(path);
		else rename(path, job->output);
	} else if (ok && !job->stop) {
		snprintf(path, sizeof path, "%s/done", job->output);
		out = fopen(path, "w");
		if (out) fclose(out);
	}
	pthread_mutex_lock(&lock);
	job->state = job->stop ? STOPPED : ok ? DONE : FAILED;
	pthread_mutex_unlock(&lock);
	return NULL;
}

static Job *jobAt(int index) {
	return index >= 0 && index < MAX_JOBS ? &jobs[index] : NULL;
}

static void stopJob(Job *job) {
	int join;
	if (!job) return;
	pthread_mutex_lock(&lock);
	job->stop = 1;
	join = job->joinable;
	job->joinable = 0;
	pthread_mutex_unlock(&lock);
	if (join) pthread_join(job->thread, NULL);
}

JNIEXPORT void JNICALL Java_cc_pelvavio_ccplus_CCPlus_go(JNIEnv *env, jclass c, jint index, jint fps,
		jstring config, jstring output, jint mode) {
	Job *job = jobAt(index);
	int i;
	if (!job) return;
	stopJob(job);
	for (i = 0; i < MAX_JOBS; i++) {
		/* a new job writing where an active one writes stops that one first */
		if (&jobs[i] != job && jobs[i].output && (jobs[i].state == PENDING || jobs[i].state == PROCESSING)) {
			char *out = jstr(env, output);
			if (strcmp(out, jobs[i].output) == 0) stopJob(&jobs[i]);
			free(out);
		}
	}
	free(job->config);
	free(job->output);
	job->config = jstr(env, config);
	job->output = jstr(env, output);
	job->fps = fps > 0 ? fps : frameRate;
	job->mode = mode;
	job->stop = 0;
	job->progress = 0;
	job->state = PENDING;
	job->joinable = pthread_create(&job->thread, NULL, render, job) == 0;
	if (!job->joinable) job->state = FAILED;
}

JNIEXPORT void JNICALL Java_cc_pelvavio_ccplus_CCPlus_stop(JNIEnv *env, jclass c, jint index) {
	stopJob(jobAt(index));
}

JNIEXPORT void JNICALL Java_cc_pelvavio_ccplus_CCPlus_waitFinish(JNIEnv *env, jclass c, jint index) {
	Job *job = jobAt(index);
	int join;
	if (!job) return;
	pthread_mutex_lock(&lock);
	join = job->joinable;
	job->joinable = 0;
	pthread_mutex_unlock(&lock);
	if (join) pthread_join(job->thread, NULL);
}

static int stateOf(int index) {
	Job *job = jobAt(index);
	int s;
	if (!job) return NONE;
	pthread_mutex_lock(&lock);
	s = job->state;
	pthread_mutex_unlock(&lock);
	return s;
}

JNIEXPORT jint JNICALL Java_cc_pelvavio_ccplus_CCPlus_getProgress(JNIEnv *env, jclass c, jint index) {
	Job *job = jobAt(index);
	return job ? job->progress : 0;
}

JNIEXPORT jboolean JNICALL Java_cc_pelvavio_ccplus_CCPlus_isActive(JNIEnv *env, jclass c, jint index) {
	return stateOf(index) == PENDING || stateOf(index) == PROCESSING;
}

JNIEXPORT jboolean JNICALL Java_cc_pelvavio_ccplus_CCPlus_isPending(JNIEnv *env, jclass c, jint index) {
	return stateOf(index) == PENDING;
}

JNIEXPORT jboolean JNICALL Java_cc_pelvavio_ccplus_CCPlus_isProcessing(JNIEnv *env, jclass c, jint index) {
	return stateOf(index) == PENDING || stateOf(index) == PROCESSING;
}

JNIEXPORT void JNICALL Java_cc_pelvavio_ccplus_CCPlus_setAssetsPath(JNIEnv *env, jclass c, jstring p) {
	free(assetsPath);
	assetsPath = jstr(env, p);
}

JNIEXPORT void JNICALL Java_cc_pelvavio_ccplus_CCPlus_onPause(JNIEnv *env, jclass c) {
}

JNIEXPORT void JNICALL Java_cc_pelvavio_ccplus_CCPlus_onResume(JNIEnv *env, jclass c) {
}

/* CCPlay: one playback at a time, on a thread attached to the JVM */
static pthread_t player;
static int playing, playStop, playKey;
static char *playDir;
static jclass playClass;

static int exists(const char *dir, const char *name) {
	char path[4096];
	struct stat st;
	snprintf(path, sizeof path, "%s/%s", dir, name);
	return stat(path, &st) == 0;
}

static void *play(void *arg) {
	JNIEnv *env;
	jmethodID frameCall, progressCall;
	int total = 0, fps = 9, i = 0;
	char path[4096];
	(*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
	frameCall = (*env)->GetStaticMethodID(env, playClass, "playerInterfaceCall", "(IF[III[BF)V");
	progressCall = (*env)->GetStaticMethodID(env, playClass, "progressInterfaceCall", "(II)V");
	while (!playStop) {
		if (!total) {
			FILE *f;
			snprintf(path, sizeof path, "%s/frames", playDir);
			f = fopen(path, "r");
			if (f) { if (fscanf(f, "%d %d", &total, &fps) != 2) total = 0; fclose(f); }
			if (!total) { if (exists(playDir, "done")) break; usleep(100000); continue; }
			continue;
		}
		if (i >= total) break;
		snprintf(path, sizeof path, "f%05d.argb", i);
		if (!exists(playDir, path)) {
			if (exists(playDir, "done")) break;
			(*env)->CallStaticVoidMethod(env, playClass, progressCall, playKey, i * 100 / total);
			usleep(100000);
			continue;
		} else {
			long size;
			char full[4096];
			char *pixels;
			jintArray image;
			jbyteArray audio;
			int samples = AUDIO_RATE * 2 / fps;
			snprintf(full, sizeof full, "%s/%s", playDir, path);
			pixels = readFile(full, &size);
			if (!pixels || size < PREVIEW_SIZE * PREVIEW_SIZE * 4) { free(pixels); usleep(10000); continue; }
			image = (*env)->NewIntArray(env, PREVIEW_SIZE * PREVIEW_SIZE);
			(*env)->SetIntArrayRegion(env, image, 0, PREVIEW_SIZE * PREVIEW_SIZE, (jint *) pixels);
			audio = (*env)->NewByteArray(env, samples - samples % 2);
			(*env)->CallStaticVoidMethod(env, playClass, frameCall, playKey, (jfloat) i / fps, image,
					PREVIEW_SIZE, PREVIEW_SIZE, audio, 1.0f);
			if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
			(*env)->DeleteLocalRef(env, image);
			(*env)->DeleteLocalRef(env, audio);
			free(pixels);
			i++;
			usleep(1000000 / fps);
		}
	}
	if (!playStop) {
		(*env)->CallStaticVoidMethod(env, playClass, frameCall, playKey, (jfloat) i / fps, NULL, 0, 0, NULL, 1.0f);
		if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
	}
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void stopPlaying(void) {
	if (playing) {
		playStop = 1;
		pthread_join(player, NULL);
		playing = 0;
	}
}

/* the app plays and stops from the main thread and from its music thread */
static pthread_mutex_t playLock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT void JNICALL Java_cc_pelvavio_ccplus_CCPlay_stop(JNIEnv *env, jclass c) {
	pthread_mutex_lock(&playLock);
	stopPlaying();
	pthread_mutex_unlock(&playLock);
}

JNIEXPORT void JNICALL Java_cc_pelvavio_ccplus_CCPlay_play(JNIEnv *env, jclass c, jint key, jstring dir,
		jboolean autoloop) {
	pthread_mutex_lock(&playLock);
	stopPlaying();
	if (!playClass) playClass = (*env)->NewGlobalRef(env, c);
	free(playDir);
	playDir = jstr(env, dir);
	playKey = key;
	playStop = 0;
	playing = pthread_create(&player, NULL, play, NULL) == 0;
	pthread_mutex_unlock(&playLock);
}

/* VideoInfo: what the ISO-BMFF boxes of an MP4 or 3GP file say */
static int infoDuration, infoWidth, infoHeight;

static unsigned rd32(const unsigned char *p) {
	return (unsigned) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

/* Walks the boxes in [p, end), entering moov, trak and mdia. */
static void walk(const unsigned char *p, const unsigned char *end, int *w, int *h) {
	while (p + 8 <= end) {
		unsigned size = rd32(p);
		const unsigned char *next = p + size;
		if (size < 8 || next > end) return;
		if (!memcmp(p + 4, "moov", 4) || !memcmp(p + 4, "mdia", 4)) {
			walk(p + 8, next, w, h);
		} else if (!memcmp(p + 4, "trak", 4)) {
			int tw = 0, th = 0;
			walk(p + 8, next, &tw, &th);
			if (tw > 0 && !infoWidth) { infoWidth = tw; infoHeight = th; }
		} else if (!memcmp(p + 4, "mvhd", 4) && size >= 28 && p[8] == 0) {
			unsigned scale = rd32(p + 20);
			infoDuration = scale ? (int) ((unsigned long long) rd32(p + 24) * 1000 / scale) : 0;
		} else if (!memcmp(p + 4, "tkhd", 4) && size >= 92 && p[8] == 0) {
			*w = (int) (rd32(p + 84) >> 16);
			*h = (int) (rd32(p + 88) >> 16);
		} else if (!memcmp(p + 4, "hdlr", 4) && size >= 20 && memcmp(p + 16, "vide", 4) != 0) {
			*w = -1;
		}
		p = next;
	}
}

static int probe(const char *path) {
	long size;
	unsigned char *data = (unsigned char *) readFile(path, &size);
	int w = 0, h = 0;
	infoDuration = infoWidth = infoHeight = 0;
	if (!data) return -1;
	walk(data, data + size, &w, &h);
	free(data);
	return infoWidth > 0 ? 0 : -1;
}

JNIEXPORT void JNICALL Java_cc_pelvavio_ccplus_VideoInfo_loadInfo(JNIEnv *env, jobject o, jstring path) {
	char *p = jstr(env, path);
	if (probe(p) != 0) infoDuration = infoWidth = infoHeight = 0;
	free(p);
}

JNIEXPORT jint JNICALL Java_cc_pelvavio_ccplus_VideoInfo_getDuration(JNIEnv *env, jobject o) {
	return infoDuration;
}

JNIEXPORT jint JNICALL Java_cc_pelvavio_ccplus_VideoInfo_getWidth(JNIEnv *env, jobject o) {
	return infoWidth;
}

JNIEXPORT jint JNICALL Java_cc_pelvavio_ccplus_VideoInfo_getHeight(JNIEnv *env, jobject o) {
	return infoHeight;
}

JNIEXPORT void JNICALL Java_cc_pelvavio_ccplus_VideoInfo_releaseLoadInfo(JNIEnv *env, jobject o) {
}

/* A frame of the video's size in grey: the stand-in decodes no pictures. */
JNIEXPORT jintArray JNICALL Java_cc_pelvavio_ccplus_VideoInfo_loadThumb(JNIEnv *env, jobject o, jstring path,
		jint x, jint y) {
	char *p = jstr(env, path);
	int ok = probe(p) == 0 && x > 0 && y > 0, i;
	jintArray out = NULL;
	free(p);
	if (ok) {
		jint *pixels = malloc(sizeof(jint) * x * y);
		for (i = 0; i < x * y; i++) pixels[i] = (jint) 0xFF808080;
		out = (*env)->NewIntArray(env, x * y);
		(*env)->SetIntArrayRegion(env, out, 0, x * y, pixels);
		free(pixels);
	}
	return out;
}
