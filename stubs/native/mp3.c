/*
 * Stand-in for libOS, the native library of package os: MP3Codec and Resampler.
 * lame encodes and mpg123 decodes MP3 (22050 Hz, mono, 16-bit little-endian PCM); speexdsp's
 * resampler brings PCM of another rate to 22050 Hz. Only the frame header parsing is written here.
 */
#include <stdlib.h>
#include <string.h>
#include <lame/lame.h>
#include <mpg123.h>
#include <speex/speex_resampler.h>
#include "common.h"

#define MP3_RATE 22050
#define MP3_KBPS 48

typedef struct {
    lame_t lame;
    mpg123_handle *mpg;
} mp3_t;

/* held by encode, decode and delete: a codec deleted on another thread waits for its call */
static pthread_mutex_t g_mp3_lock = PTHREAD_MUTEX_INITIALIZER;

static void mp3_free(void *p)
{
    mp3_t *m = p;
    if (m->lame != NULL)
        lame_close(m->lame);
    if (m->mpg != NULL)
        mpg123_delete(m->mpg);
    free(m);
}

JNIEXPORT jlong JNICALL Java_os_coders_audio_MP3Codec_create(JNIEnv *env, jobject self)
{
    mp3_t *m = calloc(1, sizeof(mp3_t));
    int err = MPG123_OK;
    mpg123_init();
    m->lame = lame_init();
    m->mpg = mpg123_new(NULL, &err);
    if (m->lame == NULL || m->mpg == NULL) {
        mp3_free(m);
        return 0;
    }
    /* constant bit rate with no bit reservoir: each block decodes by itself after a seek */
    lame_set_in_samplerate(m->lame, MP3_RATE);
    lame_set_out_samplerate(m->lame, MP3_RATE);
    lame_set_num_channels(m->lame, 1);
    lame_set_mode(m->lame, MONO);
    lame_set_VBR(m->lame, vbr_off);
    lame_set_brate(m->lame, MP3_KBPS);
    lame_set_disable_reservoir(m->lame, 1);
    lame_set_bWriteVbrTag(m->lame, 0);
    mpg123_format_none(m->mpg);
    mpg123_format(m->mpg, MP3_RATE, MPG123_MONO, MPG123_ENC_SIGNED_16);
    if (lame_init_params(m->lame) < 0 || mpg123_open_feed(m->mpg) != MPG123_OK) {
        mp3_free(m);
        return 0;
    }
    return handle_new(m, H_MP3, mp3_free);
}

JNIEXPORT void JNICALL Java_os_coders_audio_MP3Codec_delete(JNIEnv *env, jobject self, jlong handle)
{
    pthread_mutex_lock(&g_mp3_lock);
    mp3_t *m = handle_take(handle, H_MP3);
    if (m != NULL)
        mp3_free(m);
    pthread_mutex_unlock(&g_mp3_lock);
}

JNIEXPORT jbyteArray JNICALL Java_os_coders_audio_MP3Codec_encode(JNIEnv *env, jobject self,
                                                                  jlong handle, jbyteArray pcm)
{
    pthread_mutex_lock(&g_mp3_lock);
    mp3_t *m = handle_get(handle, H_MP3);
    if (m == NULL || pcm == NULL) {
        pthread_mutex_unlock(&g_mp3_lock);
        return NULL;
    }
    int samples;
    short *in = java_copy(env, pcm, &samples);
    samples /= 2;
    int size = samples * 5 / 4 + 7200;
    unsigned char *out = malloc(size);
    int n = lame_encode_buffer(m->lame, in, NULL, samples, out, size);
    pthread_mutex_unlock(&g_mp3_lock);
    jbyteArray r = java_bytes(env, out, n < 0 ? 0 : n);
    free(in);
    free(out);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_os_coders_audio_MP3Codec_decode(JNIEnv *env, jobject self,
                                                                  jlong handle, jbyteArray mp3)
{
    pthread_mutex_lock(&g_mp3_lock);
    mp3_t *m = handle_get(handle, H_MP3);
    if (m == NULL || mp3 == NULL) {
        pthread_mutex_unlock(&g_mp3_lock);
        return NULL;
    }
    int length;
    unsigned char *in = java_copy(env, mp3, &length);
    mpg123_feed(m->mpg, in, length);
    free(in);

    size_t size = 0, used = 0, done;
    unsigned char *out = NULL;
    for (;;) {
        if (size - used < 4608) {
            size = size * 2 + 4608;
            out = realloc(out, size);
        }
        int rc = mpg123_read(m->mpg, out + used, size - used, &done);
        used += done;
        if (rc != MPG123_OK && rc != MPG123_NEW_FORMAT && done == 0)
            break;   /* MPG123_NEED_MORE: the rest waits for more bytes */
    }
    pthread_mutex_unlock(&g_mp3_lock);
    jbyteArray r = java_bytes(env, out, used);
    free(out);
    return r;
}

JNIEXPORT jint JNICALL Java_os_coders_audio_MP3Codec_findEncodedMP3FrameLength(JNIEnv *env,
        jclass cls, jbyteArray bytes, jint offset)
{
    /* bit rates in kbit/s: [MPEG-1 or not][layer - 1][index] */
    static const int rates[2][3][15] = {
        { { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
          { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
          { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 } },
        { { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
          { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 },
          { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } } };
    static const int frequencies[3] = { 44100, 48000, 32000 };
    unsigned char h[4];

    if (bytes == NULL || offset < 0 || offset + 4 > (*env)->GetArrayLength(env, bytes))
        return -1;
    (*env)->GetByteArrayRegion(env, bytes, offset, 4, (jbyte *)h);
    int version = (h[1] >> 3) & 3;        /* 0: MPEG-2.5, 2: MPEG-2, 3: MPEG-1 */
    int layer = 4 - ((h[1] >> 1) & 3);   /* 4 is the reserved value */
    int rate = h[2] >> 4;
    int frequency = (h[2] >> 2) & 3;
    int padding = (h[2] >> 1) & 1;
    if (h[0] != 0xFF || (h[1] & 0xE0) != 0xE0 || version == 1 || layer == 4
        || rate == 0 || rate == 15 || frequency == 3)
        return -1;
    int kbps = rates[version != 3][layer - 1][rate];
    int hz = frequencies[frequency] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
    if (layer == 1)
        return (12 * kbps * 1000 / hz + padding) * 4;
    if (layer == 3 && version != 3)
        return 72 * kbps * 1000 / hz + padding;
    return 144 * kbps * 1000 / hz + padding;
}

/* ---------------------------------------------------------------- Resampler */

typedef struct {
    SpeexResamplerState *state;
    int rate;
} resampler_t;

static void resampler_free(void *p)
{
    resampler_t *r = p;
    if (r->state != NULL)
        speex_resampler_destroy(r->state);
    free(r);
}

JNIEXPORT jlong JNICALL Java_os_coders_audio_Resampler_resamplerCreate(JNIEnv *env, jobject self)
{
    return handle_new(calloc(1, sizeof(resampler_t)), H_RESAMPLER, resampler_free);
}

JNIEXPORT void JNICALL Java_os_coders_audio_Resampler_resamplerDestroy(JNIEnv *env, jobject self,
                                                                       jlong handle)
{
    resampler_t *r = handle_take(handle, H_RESAMPLER);
    if (r != NULL)
        resampler_free(r);
}

JNIEXPORT jbyteArray JNICALL Java_os_coders_audio_Resampler_doProceed(JNIEnv *env, jobject self,
        jlong handle, jbyteArray source, jint inSampleRate)
{
    resampler_t *r = handle_get(handle, H_RESAMPLER);
    int err = 0;
    if (r == NULL || source == NULL || inSampleRate <= 0)
        return NULL;
    if (r->state == NULL || r->rate != inSampleRate) {
        /* a new input rate starts a new state; otherwise it carries across calls */
        if (r->state != NULL)
            speex_resampler_destroy(r->state);
        r->state = speex_resampler_init(1, inSampleRate, MP3_RATE, SPEEX_RESAMPLER_QUALITY_DEFAULT,
                                        &err);
        r->rate = inSampleRate;
        if (r->state == NULL)
            return NULL;
    }
    int bytes;
    spx_int16_t *in = java_copy(env, source, &bytes);
    spx_uint32_t in_length = bytes / 2;
    spx_uint32_t out_length = (spx_uint32_t)((long long)in_length * MP3_RATE / inSampleRate) + 64;
    spx_int16_t *out = malloc(out_length * 2);
    speex_resampler_process_int(r->state, 0, in, &in_length, out, &out_length);
    jbyteArray a = java_bytes(env, out, out_length * 2);
    free(in);
    free(out);
    return a;
}
