/*
 * Stand-in for libOS, the native library of package os: G772Codec.
 * The class's sizes are those of G.722.1, which no served package has, so spandsp's G.722 at
 * 64 kbit/s stands in for it: G722_7KHZ codes 16 kHz PCM, G722_14KHZ 32 kHz PCM, which speexdsp
 * resamples to 16 kHz around the same G.722 and back.
 */
#include <stdlib.h>
#include <stdint.h>
#include <spandsp/telephony.h>
#include <spandsp/g722.h>
#include <speex/speex_resampler.h>
#include "common.h"

#define G722_RATE 16000

typedef struct {
    int type;
    int packed;
    g722_encode_state_t *encoder;
    g722_decode_state_t *decoder;
    SpeexResamplerState *down, *up;   /* 32 kHz to 16 kHz and back, for G722_14KHZ */
} g722_t;

static void g722_free(void *p)
{
    g722_t *g = p;
    g722_encode_free(g->encoder);
    if (g->decoder != NULL)
        g722_decode_free(g->decoder);
    if (g->down != NULL) {
        speex_resampler_destroy(g->down);
        speex_resampler_destroy(g->up);
    }
    free(g);
}

JNIEXPORT jlong JNICALL Java_os_coders_audio_G772Codec_createAudioCodec(JNIEnv *env, jobject self,
                                                                        jbyte type)
{
    int err = 0;
    if (type != 1 && type != 2)   /* CodecsDefs.G722_7KHZ, G722_14KHZ */
        return 0;
    g722_t *g = calloc(1, sizeof(g722_t));
    g->type = type;
    g->encoder = g722_encode_init(NULL, 64000, 0);
    if (type == 2) {
        g->down = speex_resampler_init(1, 2 * G722_RATE, G722_RATE, SPEEX_RESAMPLER_QUALITY_DEFAULT, &err);
        g->up = speex_resampler_init(1, G722_RATE, 2 * G722_RATE, SPEEX_RESAMPLER_QUALITY_DEFAULT, &err);
    }
    return handle_new(g, H_G722, g722_free);
}

JNIEXPORT void JNICALL Java_os_coders_audio_G772Codec_destroyAudioCodec(JNIEnv *env, jobject self,
                                                                        jlong handle)
{
    g722_t *g = handle_take(handle, H_G722);
    if (g != NULL)
        g722_free(g);
}

JNIEXPORT jbyteArray JNICALL Java_os_coders_audio_G772Codec_encodeAudio(JNIEnv *env, jobject self,
        jlong handle, jbyteArray audio)
{
    g722_t *g = handle_get(handle, H_G722);
    if (g == NULL || audio == NULL)
        return NULL;
    int bytes;
    int16_t *pcm = java_copy(env, audio, &bytes);
    spx_uint32_t samples = bytes / 2, length = samples;
    if (g->down != NULL) {
        spx_uint32_t in = samples;
        length = samples / 2 + 16;
        int16_t *half = malloc(length * 2);
        speex_resampler_process_int(g->down, 0, pcm, &in, half, &length);
        free(pcm);
        pcm = half;
    }
    uint8_t *out = malloc(length + 1);
    int n = g722_encode(g->encoder, out, pcm, length);
    jbyteArray r = java_bytes(env, out, n);
    free(pcm);
    free(out);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_os_coders_audio_G772Codec_decodeAudio(JNIEnv *env, jobject self,
        jlong handle, jbyteArray audio, jboolean isPacked)
{
    g722_t *g = handle_get(handle, H_G722);
    if (g == NULL || audio == NULL)
        return NULL;
    if (g->decoder == NULL || g->packed != isPacked) {
        /* isPacked is spandsp's G722_PACKED option; a change of it starts a new decoder */
        if (g->decoder != NULL)
            g722_decode_free(g->decoder);
        g->decoder = g722_decode_init(NULL, 64000, isPacked ? G722_PACKED : 0);
        g->packed = isPacked;
    }
    int length;
    uint8_t *in = java_copy(env, audio, &length);
    int16_t *pcm = malloc(length * 4 + 2);
    spx_uint32_t samples = g722_decode(g->decoder, pcm, in, length);
    if (g->up != NULL) {
        spx_uint32_t in_length = samples;
        spx_uint32_t out_length = samples * 2 + 16;
        int16_t *twice = malloc(out_length * 2);
        speex_resampler_process_int(g->up, 0, pcm, &in_length, twice, &out_length);
        free(pcm);
        pcm = twice;
        samples = out_length;
    }
    jbyteArray r = java_bytes(env, pcm, samples * 2);
    free(in);
    free(pcm);
    return r;
}
