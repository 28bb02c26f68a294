/*
 * Stand-in for libOS, the native library of package os: JAEC and JLevelMeter.
 * speexdsp's echo canceller and preprocessor remove the echo; the level meter (peak level, noise
 * floor, signal activity) is the library's own logic, written here.
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>
#include "common.h"
#include "dsp.h"

#define SILENCE_DB (-100.0f)
#define THRESHOLD_DB (-50.0f)   /* a frame must peak above this to be a signal */
#define MARGIN_DB 10.0f         /* ... and this far above the noise floor to be activity */
#define NOISE_RISE_DB 0.1f      /* how far the noise floor climbs a frame */

float level_db(const short *samples, int count)
{
    int peak = 0;
    for (int i = 0; i < count; i++)
        if (abs(samples[i]) > peak)
            peak = abs(samples[i]);
    if (peak == 0)
        return SILENCE_DB;
    float db = 20.0f * log10f(peak / 32768.0f);
    return db < SILENCE_DB ? SILENCE_DB : db;
}

int level_signal(float db)
{
    return db > THRESHOLD_DB;
}

static short *frame_of(JNIEnv *env, jbyteArray a, int *count)
{
    short *s = java_copy(env, a, count);
    *count /= 2;
    return s;
}

/* ---------------------------------------------------------------- JLevelMeter */

typedef struct {
    float peak, noise;
} meter_t;

JNIEXPORT jlong JNICALL Java_os_audio_dsp_JLevelMeter_createLevelMeterLM(JNIEnv *env, jobject self)
{
    meter_t *m = malloc(sizeof(meter_t));
    m->peak = SILENCE_DB;
    m->noise = 0.0f;   /* the first frame brings the floor down to its own level */
    return handle_new(m, H_LEVEL, free);
}

JNIEXPORT jlong JNICALL Java_os_audio_dsp_JLevelMeter_destroyLevelMeterLM(JNIEnv *env, jobject self,
                                                                          jlong handle)
{
    free(handle_take(handle, H_LEVEL));
    return 0;
}

JNIEXPORT jboolean JNICALL Java_os_audio_dsp_JLevelMeter_getSignalActivityLM(JNIEnv *env,
        jobject self, jlong handle, jbyteArray frame)
{
    meter_t *m = handle_get(handle, H_LEVEL);
    int count;
    if (m == NULL || frame == NULL)
        return JNI_FALSE;
    short *s = frame_of(env, frame, &count);
    m->peak = level_db(s, count);
    free(s);
    /* the floor follows a quieter frame at once, and climbs slowly under a louder one */
    if (m->peak < m->noise)
        m->noise = m->peak;
    else
        m->noise = fminf(m->peak, m->noise + NOISE_RISE_DB);
    return m->peak > m->noise + MARGIN_DB && level_signal(m->peak);
}

JNIEXPORT jfloat JNICALL Java_os_audio_dsp_JLevelMeter_getPeakLevelDBLM(JNIEnv *env, jobject self,
                                                                        jlong handle)
{
    meter_t *m = handle_get(handle, H_LEVEL);
    return m == NULL ? SILENCE_DB : m->peak;
}

JNIEXPORT jfloat JNICALL Java_os_audio_dsp_JLevelMeter_getNoiseLevelDBLM(JNIEnv *env, jobject self,
                                                                         jlong handle)
{
    meter_t *m = handle_get(handle, H_LEVEL);
    return m == NULL ? SILENCE_DB : m->noise;
}

/* ---------------------------------------------------------------- JAEC */

#define AEC_FRAME 160      /* JAEC.FRAME_SIZE */
#define AEC_RATE 16000     /* JAEC.SAMPLE_FREQ */
#define AEC_TAIL 2048      /* echo paths up to 128 ms */

typedef struct {
    SpeexEchoState *echo;
    SpeexPreprocessState *preprocess;
    float mic_db, spk_db;
} aec_t;

static void aec_free(void *p)
{
    aec_t *a = p;
    speex_preprocess_state_destroy(a->preprocess);
    speex_echo_state_destroy(a->echo);
    free(a);
}

JNIEXPORT jlong JNICALL Java_os_audio_dsp_JAEC_createAEC(JNIEnv *env, jobject self)
{
    aec_t *a = malloc(sizeof(aec_t));
    int rate = AEC_RATE, off = 0;
    a->echo = speex_echo_state_init(AEC_FRAME, AEC_TAIL);
    a->preprocess = speex_preprocess_state_init(AEC_FRAME, AEC_RATE);
    speex_echo_ctl(a->echo, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
    speex_preprocess_ctl(a->preprocess, SPEEX_PREPROCESS_SET_ECHO_STATE, a->echo);
    speex_preprocess_ctl(a->preprocess, SPEEX_PREPROCESS_SET_DENOISE, &off);
    a->mic_db = a->spk_db = SILENCE_DB;
    return handle_new(a, H_AEC, aec_free);
}

JNIEXPORT void JNICALL Java_os_audio_dsp_JAEC_destroyAEC(JNIEnv *env, jobject self, jlong handle)
{
    aec_t *a = handle_take(handle, H_AEC);
    if (a != NULL)
        aec_free(a);
}

JNIEXPORT void JNICALL Java_os_audio_dsp_JAEC_processFrameAEC(JNIEnv *env, jobject self,
        jlong handle, jbyteArray micFrame, jbyteArray spkFrame)
{
    aec_t *a = handle_get(handle, H_AEC);
    int mic_count, spk_count;
    if (a == NULL || micFrame == NULL)
        return;
    short *mic = frame_of(env, micFrame, &mic_count);
    short *spk = frame_of(env, spkFrame, &spk_count);
    short in[AEC_FRAME] = { 0 }, echo[AEC_FRAME] = { 0 }, out[AEC_FRAME];
    memcpy(in, mic, (mic_count < AEC_FRAME ? mic_count : AEC_FRAME) * 2);
    memcpy(echo, spk, (spk_count < AEC_FRAME ? spk_count : AEC_FRAME) * 2);
    speex_echo_cancellation(a->echo, in, echo, out);
    speex_preprocess_run(a->preprocess, out);
    a->spk_db = level_db(echo, AEC_FRAME);
    a->mic_db = level_db(out, AEC_FRAME);
    /* the result goes back into the mic frame, where the caller reads it */
    (*env)->SetByteArrayRegion(env, micFrame, 0, (mic_count < AEC_FRAME ? mic_count : AEC_FRAME) * 2,
                               (jbyte *)out);
    free(mic);
    free(spk);
}

JNIEXPORT jboolean JNICALL Java_os_audio_dsp_JAEC_getMicSignalDetectedAEC(JNIEnv *env, jobject self,
                                                                          jlong handle)
{
    aec_t *a = handle_get(handle, H_AEC);
    return a != NULL && level_signal(a->mic_db);
}

JNIEXPORT jboolean JNICALL Java_os_audio_dsp_JAEC_getSpkSignalDetectedAEC(JNIEnv *env, jobject self,
                                                                          jlong handle)
{
    aec_t *a = handle_get(handle, H_AEC);
    return a != NULL && level_signal(a->spk_db);
}

JNIEXPORT jfloat JNICALL Java_os_audio_dsp_JAEC_getMicLevelDBAEC(JNIEnv *env, jobject self,
                                                                 jlong handle)
{
    aec_t *a = handle_get(handle, H_AEC);
    return a == NULL ? SILENCE_DB : a->mic_db;
}

JNIEXPORT jfloat JNICALL Java_os_audio_dsp_JAEC_getSpkLevelDBAEC(JNIEnv *env, jobject self,
                                                                 jlong handle)
{
    aec_t *a = handle_get(handle, H_AEC);
    return a == NULL ? SILENCE_DB : a->spk_db;
}
