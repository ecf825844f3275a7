/*
 * makevideo-lib: the AVI container parts of com.example.human.makevideo.MakeVideo.
 * writeAVIHeader writes a RIFF AVI header with one MJPG video stream, up to the start of the
 * 'movi' list; MakeVideo then appends the '00dc' frame chunks and the 'idx1' index, and
 * writeLength patches the sizes and frame counts. All numbers are little-endian.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

/* Offsets in the header below. */
#define AVIH_TOTAL_FRAMES 48
#define STRH_LENGTH 140
#define MOVI_SIZE 216
#define HEADER_SIZE 224

static void put32(unsigned char *p, unsigned int v) {
    p[0] = v & 0xFF;
    p[1] = (v >> 8) & 0xFF;
    p[2] = (v >> 16) & 0xFF;
    p[3] = (v >> 24) & 0xFF;
}

static unsigned char *chunk(unsigned char *p, const char *id, unsigned int size) {
    memcpy(p, id, 4);
    put32(p + 4, size);
    return p + 8;
}

JNIEXPORT jstring JNICALL
Java_com_example_human_makevideo_MakeVideo_writeAVIHeader(JNIEnv *env, jobject self, jstring fileName, jint frameRate) {
    unsigned char h[HEADER_SIZE];
    unsigned char *p = h;
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    FILE *f;
    size_t written = 0;

    memset(h, 0, sizeof h);
    p = chunk(p, "RIFF", HEADER_SIZE - 8);
    memcpy(p, "AVI ", 4);
    p = chunk(p + 4, "LIST", 192);
    memcpy(p, "hdrl", 4);
    p = chunk(p + 4, "avih", 56);
    put32(p, frameRate > 0 ? 1000000 / frameRate : 0); /* dwMicroSecPerFrame */
    put32(p + 12, 0x10);                                /* dwFlags: AVIF_HASINDEX */
    put32(p + 24, 1);                                   /* dwStreams */
    p = chunk(p + 56, "LIST", 116);
    memcpy(p, "strl", 4);
    p = chunk(p + 4, "strh", 56);
    memcpy(p, "vidsMJPG", 8);                           /* fccType, fccHandler */
    put32(p + 20, 1);                                   /* dwScale */
    put32(p + 24, frameRate);                           /* dwRate */
    put32(p + 40, 0xFFFFFFFFu);                         /* dwQuality: default */
    p = chunk(p + 56, "strf", 40);
    put32(p, 40);                                       /* biSize */
    p[12] = 1;                                          /* biPlanes */
    p[14] = 24;                                         /* biBitCount */
    memcpy(p + 16, "MJPG", 4);                          /* biCompression */
    p = chunk(p + 40, "LIST", 4);
    memcpy(p, "movi", 4);

    f = fopen(name, "wb");
    if (f != NULL) {
        written = fwrite(h, 1, sizeof h, f);
        fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    return written == sizeof h ? fileName : NULL;
}

static int patch(FILE *f, long offset, unsigned int value) {
    unsigned char b[4];
    put32(b, value);
    return fseek(f, offset, SEEK_SET) == 0 && fwrite(b, 1, 4, f) == 4 ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_com_example_human_makevideo_MakeVideo_writeLength(JNIEnv *env, jobject self, jstring fileName, jint totalFrame, jint totalSize) {
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    FILE *f = fopen(name, "r+b");
    int result = -1;
    /* 'movi' holds its id, then an 8-byte chunk header per frame; 'idx1' has 16 bytes a frame. */
    unsigned int movi = 4 + (unsigned int) totalSize + 8u * totalFrame;
    unsigned int riff = HEADER_SIZE - 8 - 4 + movi + 8 + 16u * totalFrame;

    if (f != NULL) {
        result = patch(f, 4, riff) | patch(f, AVIH_TOTAL_FRAMES, totalFrame)
                 | patch(f, STRH_LENGTH, totalFrame) | patch(f, MOVI_SIZE, movi);
        fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    return result;
}
