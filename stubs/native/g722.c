/*
 * Stand-in for libOS, the native library of package os: G772Codec.
 * The class's sizes are those of G.722.1 (a 20 ms PCM package codes to 60 bytes, 24 kbit/s), which
 * no served package has, so Opus at a constant 24 kbit/s in 20 ms frames stands in for it, giving
 * the same sizes: G722_7KHZ codes 16 kHz PCM, G722_14KHZ 32 kHz PCM, which speexdsp resamples to
 * 48 kHz for Opus at full band and back. Opus has nothing that matches decodeAudio's isPacked: it is
 * taken and has no effect.
 */
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <opus/opus.h>
#include <speex/speex_resampler.h>
#include "common.h"

#define G722_PACKET 60      /* bytes of one coded 20 ms package */
#define G722_BITRATE 24000
#define OPUS_FRAME_MAX 960  /* samples of 20 ms at 48 kHz */

typedef struct {
    int package;                      /* PCM samples of 20 ms: 320 at 16 kHz, 640 at 32 kHz */
    int frame;                        /* Opus's samples of 20 ms: 320 at 16 kHz, 960 at 48 kHz */
    OpusEncoder *encoder;
    OpusDecoder *decoder;
    SpeexResamplerState *up, *down;   /* 32 kHz to 48 kHz and back, for G722_14KHZ */
    int16_t pending[640];             /* what is left of a package, for the next encode */
    int pended;
} g722_t;

static void g722_free(void *p)
{
    g722_t *g = p;
    if (g->encoder != NULL)
        opus_encoder_destroy(g->encoder);
    if (g->decoder != NULL)
        opus_decoder_destroy(g->decoder);
    if (g->up != NULL)
        speex_resampler_destroy(g->up);
    if (g->down != NULL)
        speex_resampler_destroy(g->down);
    free(g);
}

JNIEXPORT jlong JNICALL Java_os_coders_audio_G772Codec_createAudioCodec(JNIEnv *env, jobject self,
                                                                        jbyte type)
{
    int err = 0;
    if (type != 1 && type != 2)   /* CodecsDefs.G722_7KHZ, G722_14KHZ */
        return 0;
    g722_t *g = calloc(1, sizeof(g722_t));
    int rate = type == 1 ? 16000 : 48000;
    g->package = type == 1 ? 320 : 640;
    g->frame = rate / 50;
    g->encoder = opus_encoder_create(rate, 1, OPUS_APPLICATION_AUDIO, &err);
    g->decoder = opus_decoder_create(rate, 1, &err);
    if (g->encoder == NULL || g->decoder == NULL) {
        g722_free(g);
        return 0;
    }
    opus_encoder_ctl(g->encoder, OPUS_SET_BITRATE(G722_BITRATE));
    opus_encoder_ctl(g->encoder, OPUS_SET_VBR(0));
    if (type == 2) {
        opus_encoder_ctl(g->encoder, OPUS_SET_BANDWIDTH(OPUS_BANDWIDTH_FULLBAND));
        g->up = speex_resampler_init(1, 32000, 48000, SPEEX_RESAMPLER_QUALITY_DEFAULT, &err);
        g->down = speex_resampler_init(1, 48000, 32000, SPEEX_RESAMPLER_QUALITY_DEFAULT, &err);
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

/* codes each whole package, the one begun by the last call first; the rest waits */
JNIEXPORT jbyteArray JNICALL Java_os_coders_audio_G772Codec_encodeAudio(JNIEnv *env, jobject self,
        jlong handle, jbyteArray audio)
{
    g722_t *g = handle_get(handle, H_G722);
    if (g == NULL || audio == NULL)
        return NULL;
    int bytes;
    int16_t *pcm = java_copy(env, audio, &bytes);
    int total = g->pended + bytes / 2, packages = total / g->package, n = 0;
    int16_t *all = malloc((total + 1) * 2);
    memcpy(all, g->pending, g->pended * 2);
    memcpy(all + g->pended, pcm, bytes / 2 * 2);
    uint8_t *out = malloc(packages * G722_PACKET + 1);
    for (int i = 0; i < packages; i++) {
        int16_t *frame = all + i * g->package, up[OPUS_FRAME_MAX] = { 0 };
        if (g->up != NULL) {
            spx_uint32_t in = g->package, length = g->frame;
            speex_resampler_process_int(g->up, 0, frame, &in, up, &length);
            frame = up;
        }
        int r = opus_encode(g->encoder, frame, g->frame, out + n, G722_PACKET);
        n += r > 0 ? r : 0;
    }
    g->pended = total - packages * g->package;
    memcpy(g->pending, all + packages * g->package, g->pended * 2);
    jbyteArray r = java_bytes(env, out, n);
    free(pcm);
    free(all);
    free(out);
    return r;
}

/* decodes the whole 60-byte packets, in order, each to one package */
JNIEXPORT jbyteArray JNICALL Java_os_coders_audio_G772Codec_decodeAudio(JNIEnv *env, jobject self,
        jlong handle, jbyteArray audio, jboolean isPacked)
{
    g722_t *g = handle_get(handle, H_G722);
    if (g == NULL || audio == NULL)
        return NULL;
    int length, n = 0;
    uint8_t *in = java_copy(env, audio, &length);
    int packets = length / G722_PACKET;
    int16_t *pcm = malloc(packets * g->package * 2 + 2);
    for (int i = 0; i < packets; i++) {
        int16_t frame[OPUS_FRAME_MAX];
        int r = opus_decode(g->decoder, in + i * G722_PACKET, G722_PACKET, frame, g->frame, 0);
        if (r <= 0)
            continue;
        if (g->down != NULL) {
            spx_uint32_t from = r, to = g->package;
            speex_resampler_process_int(g->down, 0, frame, &from, pcm + n, &to);
            n += to;
        } else {
            memcpy(pcm + n, frame, r * 2);
            n += r;
        }
    }
    jbyteArray r = java_bytes(env, pcm, n * 2);
    free(in);
    free(pcm);
    return r;
}
