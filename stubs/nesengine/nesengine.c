/*
 * Stand-in for the native NES engine "nesengine": the engine itself is not rebuilt here. It holds
 * only the natives that the Java code calls. It checks a ROM's iNES mark and paints, for each
 * pressed pad bit, one band of a 256 x 240 RGBA8888 frame; while A is held it plays a square tone.
 * Its integrity check always refuses, and a minute's frames after it the frames stop.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define FRAME_WIDTH		256
#define FRAME_HEIGHT	240
#define FRAME_RATE		60
#define SAMPLE_RATE		44100
#define LICENSE_FRAMES	(60 * FRAME_RATE)

#define NES_FRAME_LICENSE_ERROR		-100
#define NES_FRAME_UPDATE_GRAPHIC	1
#define NES_FRAME_UPDATE_SOUND		2

#define NES_BUTTON_PRESS_A	(0x00000001 | 0x00000100)

// pad 1, then pad 2: one band of the frame each
static const int PAD_BITS[16] = {
	0x00000001, 0x00000002, 0x00000004, 0x00000008, 0x00000010, 0x00000020, 0x00000040, 0x00000080,
	0x00000100, 0x00000200, 0x00001000, 0x00002000, 0x00004000, 0x00008000, 0x00010000, 0x00020000
};

static int opened = 0;
static char romPath[4096];
static char romNameExt[4096];

static long frames = 0;
static long soundPhase = 0;
static int soundLength = 0;

// Always refuses: the integrity check stays in force.
JNIEXPORT jboolean JNICALL Java_com_dormevex_engine_NesEngine_initEngine(JNIEnv *env, jclass cls, jbyteArray buf, jlong size) {
	frames = 0;
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_dormevex_engine_NesEngine_uninitEngine(JNIEnv *env, jclass cls) {
}

JNIEXPORT jboolean JNICALL Java_com_dormevex_engine_NesEngine_openROM(JNIEnv *env, jclass cls, jstring romFilename, jstring parentDir) {
	const char *filename = (*env)->GetStringUTFChars(env, romFilename, NULL);
	const char *dir = (*env)->GetStringUTFChars(env, parentDir, NULL);
	const char *name = strrchr(filename, '/');
	char mark[4] = { 0 };

	FILE *fp = fopen(filename, "rb");
	if(fp) {
		fread(mark, 1, sizeof(mark), fp);
		fclose(fp);
	}

	opened = (memcmp(mark, "NES\x1A", 4) == 0);
	if(opened) {
		snprintf(romPath, sizeof(romPath), "%s", dir);
		snprintf(romNameExt, sizeof(romNameExt), "%s", name ? name + 1 : filename);
	}

	(*env)->ReleaseStringUTFChars(env, romFilename, filename);
	(*env)->ReleaseStringUTFChars(env, parentDir, dir);

	return opened ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_dormevex_engine_NesEngine_closeROM(JNIEnv *env, jclass cls) {
	opened = 0;
}

JNIEXPORT jboolean JNICALL Java_com_dormevex_engine_NesEngine_isOpened(JNIEnv *env, jclass cls) {
	return opened ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_dormevex_engine_NesEngine_getROMPath(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, romPath);
}

JNIEXPORT jstring JNICALL Java_com_dormevex_engine_NesEngine_getROMNameExt(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, romNameExt);
}

JNIEXPORT jint JNICALL Java_com_dormevex_engine_NesEngine_getBitmapWidth(JNIEnv *env, jclass cls, jint bitmapType) {
	return FRAME_WIDTH;
}

JNIEXPORT jint JNICALL Java_com_dormevex_engine_NesEngine_getBitmapHeight(JNIEnv *env, jclass cls, jint bitmapType) {
	return FRAME_HEIGHT;
}

JNIEXPORT jint JNICALL Java_com_dormevex_engine_NesEngine_getSoundChannels(JNIEnv *env, jclass cls) {
	return 1;
}

JNIEXPORT jint JNICALL Java_com_dormevex_engine_NesEngine_getSoundSampleRate(JNIEnv *env, jclass cls) {
	return SAMPLE_RATE;
}

JNIEXPORT jfloat JNICALL Java_com_dormevex_engine_NesEngine_getFrameRate(JNIEnv *env, jclass cls) {
	return FRAME_RATE;
}

JNIEXPORT jint JNICALL Java_com_dormevex_engine_NesEngine_doFrameDirect(JNIEnv *env, jclass cls, jint padState, jobject graphicBuf, jbyteArray soundBuf, jint desiredSamples) {
	// The refused integrity check stops the frames after a minute.
	if(frames >= LICENSE_FRAMES)
		return NES_FRAME_LICENSE_ERROR;
	frames++;

	unsigned char *pixels = (*env)->GetDirectBufferAddress(env, graphicBuf);
	int bandHeight = FRAME_HEIGHT / 16;
	for(int y = 0; y < FRAME_HEIGHT; y++) {
		// a lit band is white, the rest black
		unsigned char level = (padState & PAD_BITS[y / bandHeight]) ? 0xFF : 0x00;
		for(unsigned char *p = pixels + y * FRAME_WIDTH * 4; p < pixels + (y + 1) * FRAME_WIDTH * 4; p += 4) {
			p[0] = p[1] = p[2] = level;
			p[3] = 0xFF;
		}
	}

	// mono 16-bit little-endian: a square tone of 441 Hz while A is held, silence otherwise
	int samples = desiredSamples;
	if(samples * 2 > (*env)->GetArrayLength(env, soundBuf))
		samples = (*env)->GetArrayLength(env, soundBuf) / 2;

	jbyte *sound = (*env)->GetByteArrayElements(env, soundBuf, NULL);
	for(int i = 0; i < samples; i++, soundPhase++) {
		short value = 0;
		if(padState & NES_BUTTON_PRESS_A)
			value = (soundPhase / 50) % 2 ? 8000 : -8000;
		sound[i * 2] = value & 0xFF;
		sound[i * 2 + 1] = (value >> 8) & 0xFF;
	}
	(*env)->ReleaseByteArrayElements(env, soundBuf, sound, 0);

	soundLength = samples * 2;

	return NES_FRAME_UPDATE_GRAPHIC | NES_FRAME_UPDATE_SOUND;
}

// Copies the frame with the Bitmap's own copyPixelsFromBuffer, from the buffer's start.
JNIEXPORT jboolean JNICALL Java_com_dormevex_engine_NesEngine_convertTexBufToBitmap(JNIEnv *env, jclass cls, jobject texBuf, jobject canvas) {
	jclass bufferClass = (*env)->FindClass(env, "java/nio/Buffer");
	jclass bitmapClass = (*env)->GetObjectClass(env, canvas);

	(*env)->CallObjectMethod(env, texBuf, (*env)->GetMethodID(env, bufferClass, "rewind", "()Ljava/nio/Buffer;"));
	(*env)->CallVoidMethod(env, canvas, (*env)->GetMethodID(env, bitmapClass, "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V"), texBuf);

	return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_dormevex_engine_NesEngine_getSoundBufferLength(JNIEnv *env, jclass cls) {
	return soundLength;
}
