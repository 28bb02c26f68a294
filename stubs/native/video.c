/*
 * Stand-in for libOS, the native library of package os: ON2Codec (and ON27Decoder).
 * ON2's VP7, which nothing serves, is stood in for by libvpx's VP8. The raw formats of CodecsDefs
 * (BF_) are converted to and from the I420 pictures that libvpx takes and gives.
 */
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <vpx/vpx_encoder.h>
#include <vpx/vpx_decoder.h>
#include <vpx/vp8cx.h>
#include <vpx/vp8dx.h>
#include "common.h"

enum { BF_RGB24, BF_RGB32, BF_YV12, BF_I420, BF_YVU9, BF_YUY2, BF_YVYU, BF_VP71 };

#define TIMEBASE 90000

typedef struct {
    int format, w, h;
    long frame_rate;
    long key_interval, since_key;   /* a key frame when the frames since the last one reach it */
    int64_t pts;
    vpx_codec_enc_cfg_t cfg;
    vpx_codec_ctx_t encoder, decoder;
    vpx_image_t picture;
    uint8_t *y, *u, *v;   /* one full-size plane each: the picture between format and I420 */
} video_t;

static uint8_t clip(int x)
{
    return x < 0 ? 0 : x > 255 ? 255 : x;
}

static void rgb_to_yuv(video_t *c, int i, int r, int g, int b)
{
    c->y[i] = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
    c->u[i] = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
    c->v[i] = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
}

static void yuv_to_rgb(video_t *c, int i, uint8_t *rgb)
{
    int y = 298 * (c->y[i] - 16), u = c->u[i] - 128, v = c->v[i] - 128;
    rgb[0] = clip((y + 409 * v + 128) >> 8);
    rgb[1] = clip((y - 100 * u - 208 * v + 128) >> 8);
    rgb[2] = clip((y + 516 * u + 128) >> 8);
}

/* planar formats: chroma subsampling and whether V comes before U */
static int planar(int format, int *sub, int *v_first)
{
    *sub = format == BF_YVU9 ? 4 : 2;
    *v_first = format != BF_I420 && format != BF_VP71;
    return format == BF_YV12 || format == BF_I420 || format == BF_YVU9 || format == BF_VP71;
}

static int frame_size(int format, int w, int h)
{
    int sub, v_first;
    if (planar(format, &sub, &v_first))
        return w * h + 2 * ((w + sub - 1) / sub) * ((h + sub - 1) / sub);
    return w * h * (format == BF_RGB24 ? 3 : format == BF_RGB32 ? 4 : 2);
}

/* the format's bytes into the full-size planes */
static void unpack(video_t *c, const uint8_t *src)
{
    int w = c->w, h = c->h, n = w * h, sub, v_first;
    if (planar(c->format, &sub, &v_first)) {
        int cw = (w + sub - 1) / sub, ch = (h + sub - 1) / sub;
        const uint8_t *u = src + n + (v_first ? cw * ch : 0), *v = src + n + (v_first ? 0 : cw * ch);
        memcpy(c->y, src, n);
        for (int i = 0; i < n; i++) {
            int j = (i / w / sub) * cw + (i % w) / sub;
            c->u[i] = u[j];
            c->v[i] = v[j];
        }
    } else if (c->format == BF_YUY2 || c->format == BF_YVYU) {
        int ui = c->format == BF_YUY2 ? 1 : 3, vi = 4 - ui;
        for (int i = 0; i < n; i++) {
            const uint8_t *pair = src + (i / 2) * 4;
            c->y[i] = pair[(i % 2) * 2];
            c->u[i] = pair[ui];
            c->v[i] = pair[vi];
        }
    } else {
        int step = c->format == BF_RGB24 ? 3 : 4;
        for (int i = 0; i < n; i++)
            rgb_to_yuv(c, i, src[i * step], src[i * step + 1], src[i * step + 2]);
    }
}

/* mean of the chroma plane p over the sub x sub block whose top left pixel is (x, y) */
static uint8_t mean(video_t *c, uint8_t *p, int x, int y, int sub)
{
    int sum = 0, count = 0;
    for (int j = y; j < y + sub && j < c->h; j++)
        for (int i = x; i < x + sub && i < c->w; i++, count++)
            sum += p[j * c->w + i];
    return (sum + count / 2) / count;
}

/* the full-size planes into the format's bytes */
static void pack(video_t *c, uint8_t *dst)
{
    int w = c->w, h = c->h, n = w * h, sub, v_first;
    if (planar(c->format, &sub, &v_first)) {
        int cw = (w + sub - 1) / sub, ch = (h + sub - 1) / sub;
        uint8_t *u = dst + n + (v_first ? cw * ch : 0), *v = dst + n + (v_first ? 0 : cw * ch);
        memcpy(dst, c->y, n);
        for (int j = 0; j < ch; j++)
            for (int i = 0; i < cw; i++) {
                u[j * cw + i] = mean(c, c->u, i * sub, j * sub, sub);
                v[j * cw + i] = mean(c, c->v, i * sub, j * sub, sub);
            }
    } else if (c->format == BF_YUY2 || c->format == BF_YVYU) {
        int ui = c->format == BF_YUY2 ? 1 : 3, vi = 4 - ui;
        for (int i = 0; i < n; i += 2) {
            uint8_t *pair = dst + (i / 2) * 4;
            pair[0] = c->y[i];
            pair[2] = c->y[i + 1];
            pair[ui] = (c->u[i] + c->u[i + 1] + 1) / 2;
            pair[vi] = (c->v[i] + c->v[i + 1] + 1) / 2;
        }
    } else {
        int step = c->format == BF_RGB24 ? 3 : 4;
        for (int i = 0; i < n; i++) {
            yuv_to_rgb(c, i, dst + i * step);
            if (step == 4)
                dst[i * step + 3] = 0xFF;
        }
    }
}

static void video_free(void *p)
{
    video_t *c = p;
    vpx_codec_destroy(&c->encoder);
    vpx_codec_destroy(&c->decoder);
    vpx_img_free(&c->picture);
    free(c->y);
    free(c);
}

JNIEXPORT jlong JNICALL Java_os_coders_video_ON2Codec_createVideoCodec(JNIEnv *env, jobject self,
        jbyte format, jlong width, jlong height, jlong frameRate, jlong keyFrame, jlong bitRate)
{
    if (format < BF_RGB24 || format > BF_VP71 || width <= 0 || height <= 0 || frameRate <= 0)
        return 0;
    video_t *c = calloc(1, sizeof(video_t));
    c->format = format;
    c->w = width;
    c->h = height;
    c->frame_rate = frameRate;
    vpx_codec_enc_config_default(vpx_codec_vp8_cx(), &c->cfg, 0);
    c->cfg.g_w = width;
    c->cfg.g_h = height;
    c->cfg.g_timebase.num = 1;
    c->cfg.g_timebase.den = TIMEBASE;
    c->cfg.g_lag_in_frames = 0;   /* each frame comes out of the call that takes it */
    c->cfg.rc_end_usage = VPX_CBR;
    c->cfg.rc_target_bitrate = bitRate / 1000 > 0 ? bitRate / 1000 : 1;
    c->cfg.kf_mode = VPX_KF_DISABLED;   /* VP8 takes no new interval once made: encode counts */
    c->key_interval = keyFrame > 0 ? keyFrame : 1;
    if (vpx_codec_enc_init(&c->encoder, vpx_codec_vp8_cx(), &c->cfg, 0) != VPX_CODEC_OK) {
        free(c);
        return 0;
    }
    if (vpx_codec_dec_init(&c->decoder, vpx_codec_vp8_dx(), NULL, 0) != VPX_CODEC_OK) {
        vpx_codec_destroy(&c->encoder);
        free(c);
        return 0;
    }
    vpx_img_alloc(&c->picture, VPX_IMG_FMT_I420, width, height, 1);
    c->y = malloc(3 * width * height);
    c->u = c->y + width * height;
    c->v = c->u + width * height;
    return handle_new(c, H_VIDEO, video_free);
}

JNIEXPORT void JNICALL Java_os_coders_video_ON2Codec_changeVideoCodec(JNIEnv *env, jobject self,
        jlong handle, jlong frameRate, jlong keyFrame, jlong bitRate)
{
    video_t *c = handle_get(handle, H_VIDEO);
    if (c == NULL)
        return;
    if (frameRate > 0)
        c->frame_rate = frameRate;
    c->key_interval = keyFrame > 0 ? keyFrame : 1;
    c->cfg.rc_target_bitrate = bitRate / 1000 > 0 ? bitRate / 1000 : 1;
    vpx_codec_enc_config_set(&c->encoder, &c->cfg);
}

JNIEXPORT void JNICALL Java_os_coders_video_ON2Codec_destroyVideoCodec(JNIEnv *env, jobject self,
                                                                       jlong handle)
{
    video_t *c = handle_take(handle, H_VIDEO);
    if (c != NULL)
        video_free(c);
}

/* encodes the full-size planes: one flag byte (1 for a key frame), then the VP8 frame */
static jbyteArray encode(JNIEnv *env, video_t *c, jbyte key)
{
    vpx_image_t *p = &c->picture;
    for (int y = 0; y < c->h; y++)
        memcpy(p->planes[0] + y * p->stride[0], c->y + y * c->w, c->w);
    for (int y = 0; y < (c->h + 1) / 2; y++)
        for (int x = 0; x < (c->w + 1) / 2; x++) {
            p->planes[1][y * p->stride[1] + x] = mean(c, c->u, 2 * x, 2 * y, 2);
            p->planes[2][y * p->stride[2] + x] = mean(c, c->v, 2 * x, 2 * y, 2);
        }
    long duration = TIMEBASE / c->frame_rate;
    int force = key == 1 || c->since_key >= c->key_interval;
    if (vpx_codec_encode(&c->encoder, p, c->pts, duration, force ? VPX_EFLAG_FORCE_KF : 0,
                         VPX_DL_REALTIME) != VPX_CODEC_OK)
        return NULL;
    c->pts += duration;

    size_t size = 1;
    uint8_t *out = calloc(1, 1);
    vpx_codec_iter_t iter = NULL;
    const vpx_codec_cx_pkt_t *pkt;
    while ((pkt = vpx_codec_get_cx_data(&c->encoder, &iter)) != NULL) {
        if (pkt->kind != VPX_CODEC_CX_FRAME_PKT)
            continue;
        out = realloc(out, size + pkt->data.frame.sz);
        memcpy(out + size, pkt->data.frame.buf, pkt->data.frame.sz);
        size += pkt->data.frame.sz;
        if (pkt->data.frame.flags & VPX_FRAME_IS_KEY)
            out[0] = 1;
    }
    c->since_key = out[0] == 1 ? 1 : c->since_key + 1;
    jbyteArray r = java_bytes(env, out, size);
    free(out);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_os_coders_video_ON2Codec_encodeVideo(JNIEnv *env, jobject self,
        jlong handle, jbyteArray bytes, jbyte key)
{
    video_t *c = handle_get(handle, H_VIDEO);
    int length;
    if (c == NULL || bytes == NULL)
        return NULL;
    uint8_t *raw = java_copy(env, bytes, &length);
    int whole = length >= frame_size(c->format, c->w, c->h);
    if (whole)
        unpack(c, raw);
    free(raw);
    if (!whole)
        return NULL;
    return encode(env, c, key);
}

JNIEXPORT jbyteArray JNICALL Java_os_coders_video_ON2Codec_encodeVideoInt(JNIEnv *env, jobject self,
        jlong handle, jintArray ints, jbyte key)
{
    video_t *c = handle_get(handle, H_VIDEO);
    int n = c == NULL ? 0 : c->w * c->h;
    if (c == NULL || ints == NULL || (*env)->GetArrayLength(env, ints) < n)
        return NULL;
    jint *pixels = malloc(n * sizeof(jint));
    (*env)->GetIntArrayRegion(env, ints, 0, n, pixels);
    for (int i = 0; i < n; i++)   /* 0xRRGGBB, as Java images hold them */
        rgb_to_yuv(c, i, (pixels[i] >> 16) & 0xFF, (pixels[i] >> 8) & 0xFF, pixels[i] & 0xFF);
    free(pixels);
    return encode(env, c, key);
}

JNIEXPORT jbyteArray JNICALL Java_os_coders_video_ON2Codec_decodeVideo(JNIEnv *env, jobject self,
        jlong handle, jbyteArray bytes)
{
    video_t *c = handle_get(handle, H_VIDEO);
    if (c == NULL || bytes == NULL)
        return NULL;
    int length;
    uint8_t *in = java_copy(env, bytes, &length);
    vpx_codec_err_t rc = vpx_codec_decode(&c->decoder, in, length, NULL, 0);
    free(in);
    vpx_codec_iter_t iter = NULL;
    vpx_image_t *p = rc == VPX_CODEC_OK ? vpx_codec_get_frame(&c->decoder, &iter) : NULL;
    if (p == NULL || (int)p->d_w != c->w || (int)p->d_h != c->h)
        return NULL;
    for (int y = 0; y < c->h; y++)
        for (int x = 0; x < c->w; x++) {
            c->y[y * c->w + x] = p->planes[0][y * p->stride[0] + x];
            c->u[y * c->w + x] = p->planes[1][(y / 2) * p->stride[1] + x / 2];
            c->v[y * c->w + x] = p->planes[2][(y / 2) * p->stride[2] + x / 2];
        }
    int size = frame_size(c->format, c->w, c->h);
    uint8_t *out = malloc(size);
    pack(c, out);
    jbyteArray r = java_bytes(env, out, size);
    free(out);
    return r;
}
