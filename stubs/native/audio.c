/*
 * Stand-in for libOS, the native library of package os: audio devices and streams
 * (OSAudioManager, AudioCapture, AudioPlayback, AudioDuplex, AudioFilePlayer).
 * No device can be had here: input 1 "Microphone" captures the raw file that the Java property
 * os.audio.in names (16-bit little-endian mono at the stream's rate, silence after its end or
 * without it), and outputs 2 "Speakers" and 3 "Headphones" append what they play to the file that
 * os.audio.out names. Streams run in real time in blocks of 10 ms. libsndfile reads the files that
 * AudioFilePlayer plays.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sndfile.h>
#include "common.h"
#include "dsp.h"

/* ---------------------------------------------------------------- devices */

typedef struct {
    int id;
    const char *name;
    int input, system;
    float volume;
    int muted;
} device_t;

static device_t g_devices[] = {
    { 1, "Microphone", 1, 1, 1.0f, 0 },
    { 2, "Speakers", 0, 1, 1.0f, 0 },
    { 3, "Headphones", 0, 0, 1.0f, 0 },
};

/* the device of that id in that direction (OSAudioManager: INPUT 1, OUTPUT 0), or NULL */
static device_t *device(int id, int input)
{
    for (size_t i = 0; i < sizeof(g_devices) / sizeof(g_devices[0]); i++)
        if (g_devices[i].id == id && g_devices[i].input == (input != 0))
            return &g_devices[i];
    return NULL;
}

/* volume scales, and mute silences, what a device captures or plays */
static void apply(device_t *d, short *samples, int count)
{
    for (int i = 0; i < count; i++)
        samples[i] = d->muted ? 0 : (short)(samples[i] * d->volume);
}

JNIEXPORT void JNICALL Java_os_audio_OSAudioManager_initDeviceList(JNIEnv *env, jobject self)
{
    callback_t manager = { self, (*env)->GetObjectClass(env, self) };
    for (size_t i = 0; i < sizeof(g_devices) / sizeof(g_devices[0]); i++) {
        jstring name = (*env)->NewStringUTF(env, g_devices[i].name);
        cb_call_void(env, &manager, "addDevice", "(ILjava/lang/String;II)V", g_devices[i].id, name,
                     g_devices[i].input, g_devices[i].system);
        (*env)->DeleteLocalRef(env, name);
    }
}

JNIEXPORT jfloat JNICALL Java_os_audio_OSAudioManager_getVolume(JNIEnv *env, jobject self,
                                                                jint id, jint direction)
{
    device_t *d = device(id, direction);
    return d == NULL ? 0.0f : d->volume;
}

JNIEXPORT jfloat JNICALL Java_os_audio_OSAudioManager_setVolume(JNIEnv *env, jobject self,
        jint id, jint direction, jfloat volume)
{
    device_t *d = device(id, direction);
    if (d == NULL)
        return 0.0f;
    d->volume = volume < 0.0f ? 0.0f : volume > 1.0f ? 1.0f : volume;
    return d->volume;
}

JNIEXPORT jboolean JNICALL Java_os_audio_OSAudioManager_isMuted(JNIEnv *env, jobject self,
                                                                jint id, jint direction)
{
    device_t *d = device(id, direction);
    return d != NULL && d->muted;
}

JNIEXPORT jboolean JNICALL Java_os_audio_OSAudioManager_muted(JNIEnv *env, jobject self,
        jint id, jint direction, jboolean muted)
{
    device_t *d = device(id, direction);
    if (d == NULL)
        return JNI_FALSE;
    d->muted = muted;
    return d->muted;
}

JNIEXPORT jlong JNICALL Java_os_audio_OSAudioManager_getTime(JNIEnv *env, jobject self, jint id)
{
    return device(id, 1) != NULL || device(id, 0) != NULL ? now_ms() : 0;
}

JNIEXPORT jboolean JNICALL Java_os_audio_OSAudioManager_isDeviceAudioVolumeControlSupported(
        JNIEnv *env, jobject self, jint id, jint direction)
{
    return device(id, direction) != NULL;
}

JNIEXPORT jboolean JNICALL Java_os_audio_OSAudioManager_ifGetVolumeSupported(JNIEnv *env,
        jobject self, jint id, jint direction)
{
    return device(id, direction) != NULL;
}

/* ---------------------------------------------------------------- streams */

typedef struct {
    worker_t worker;
    callback_t cb;
    int kind;
    int rate, block;            /* samples a second, samples a block */
    device_t *in, *out;
    FILE *in_file, *out_file;   /* opened by start, closed by the stream's thread at its end */
    pthread_mutex_t lock;       /* guards the queue of what writeAudioDuplex gave */
    unsigned char *queue;
    int queued;
    short *samples;             /* a file player's samples */
    long count;
    int loop;
} stream_t;

static void stream_free(void *p)
{
    stream_t *s = p;
    cb_free(jenv(), &s->cb);
    pthread_mutex_destroy(&s->lock);
    free(s->queue);
    free(s->samples);
    free(s);
}

static void stream_release(void *p)
{
    stream_t *s = p;
    worker_release(&s->worker, stream_free, s);
}

static jlong stream_new(JNIEnv *env, jobject self, int kind, const char *cls, float rate,
                        device_t *in, device_t *out)
{
    if (rate < 100.0f)
        return 0;
    stream_t *s = calloc(1, sizeof(stream_t));
    s->kind = kind;
    s->rate = (int)rate;
    s->block = s->rate / 100;
    s->in = in;
    s->out = out;
    pthread_mutex_init(&s->lock, NULL);
    if (!cb_init(env, &s->cb, self, cls)) {
        stream_free(s);
        return 0;
    }
    return handle_new(s, kind, stream_release);
}

static FILE *open_setting(JNIEnv *env, const char *property, const char *mode)
{
    char *path = java_property(env, property);
    FILE *f = path == NULL ? NULL : fopen(path, mode);
    free(path);
    return f;
}

static jboolean stream_start(JNIEnv *env, jlong handle, int kind, void *(*run)(void *))
{
    stream_t *s = handle_get(handle, kind);
    if (s == NULL)
        return JNI_FALSE;
    worker_stop(&s->worker);
    s->in_file = s->in != NULL ? open_setting(env, "os.audio.in", "rb") : NULL;
    s->out_file = s->out != NULL ? open_setting(env, "os.audio.out", "ab") : NULL;
    return worker_start(&s->worker, run, s);
}

static jboolean stream_stop(jlong handle, int kind)
{
    stream_t *s = handle_get(handle, kind);
    if (s == NULL)
        return JNI_FALSE;
    worker_stop(&s->worker);
    return JNI_TRUE;
}

static jboolean stream_destroy(jlong handle, int kind)
{
    stream_t *s = handle_take(handle, kind);
    if (s == NULL)
        return JNI_FALSE;
    stream_release(s);
    return JNI_TRUE;
}

static void *stream_end(stream_t *s)
{
    if (s->in_file != NULL)
        fclose(s->in_file);
    if (s->out_file != NULL)
        fclose(s->out_file);
    s->in_file = s->out_file = NULL;
    return worker_end(&s->worker);
}

/* one block from the microphone: the input file's next samples, silence after its end */
static void capture(stream_t *s, short *samples)
{
    size_t n = s->in_file != NULL ? fread(samples, 2, s->block, s->in_file) : 0;
    memset(samples + n, 0, (s->block - n) * 2);
    apply(s->in, samples, s->block);
}

static void play(stream_t *s, short *samples, int count)
{
    apply(s->out, samples, count);
    if (s->out_file != NULL && count > 0) {
        fwrite(samples, 2, count, s->out_file);
        fflush(s->out_file);
    }
}

/* asks the Java object for the next block: getNextAudioFrame(length, zeroed buffer) */
static int next_frame(JNIEnv *env, stream_t *s, jbyteArray buffer, short *samples)
{
    memset(samples, 0, s->block * 2);
    (*env)->SetByteArrayRegion(env, buffer, 0, s->block * 2, (jbyte *)samples);
    int n = cb_call_int(env, &s->cb, "getNextAudioFrame", "(I[B)I", s->block * 2, buffer);
    n = n < 0 ? 0 : n > s->block * 2 ? s->block * 2 : n;
    (*env)->GetByteArrayRegion(env, buffer, 0, n, (jbyte *)samples);
    return n / 2;
}

static void *run_capture(void *p)
{
    stream_t *s = p;
    JNIEnv *env = jenv();
    short *samples = malloc(s->block * 2);
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (s->worker.running) {
        pace(&next, 10);
        capture(s, samples);
        float peak = level_db(samples, s->block);
        jbyteArray block = java_bytes(env, samples, s->block * 2);
        if (s->worker.running)   /* no block after a stop asked while this one was awaited */
            cb_call_void(env, &s->cb, "captured", "([BZF)V", block, level_signal(peak), peak);
        (*env)->DeleteLocalRef(env, block);
    }
    free(samples);
    return stream_end(s);
}

static void *run_playback(void *p)
{
    stream_t *s = p;
    JNIEnv *env = jenv();
    short *samples = malloc(s->block * 2);
    jbyteArray buffer = (*env)->NewByteArray(env, s->block * 2);
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (s->worker.running) {
        pace(&next, 10);
        int n = next_frame(env, s, buffer, samples);
        play(s, samples, n);
        float peak = level_db(samples, n);
        if (s->worker.running)   /* no callback after a stop made within the last one */
            cb_call_void(env, &s->cb, "signal", "(ZF)V", level_signal(peak), peak);
    }
    free(samples);
    return stream_end(s);
}

static void *run_duplex(void *p)
{
    stream_t *s = p;
    JNIEnv *env = jenv();
    short *mic = malloc(s->block * 2), *spk = malloc(s->block * 2), *sum = malloc(s->block * 2);
    jbyteArray buffer = (*env)->NewByteArray(env, s->block * 2);
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (s->worker.running) {
        pace(&next, 10);
        capture(s, mic);
        /* the speaker plays what writeAudioDuplex queued, else what getNextAudioFrame gives */
        pthread_mutex_lock(&s->lock);
        int n = s->queued < s->block * 2 ? s->queued : s->block * 2;
        memset(spk, 0, s->block * 2);
        if (n > 0) {
            memcpy(spk, s->queue, n);
            memmove(s->queue, s->queue + n, s->queued - n);
            s->queued -= n;
        }
        pthread_mutex_unlock(&s->lock);
        if (n == 0)
            next_frame(env, s, buffer, spk);
        play(s, spk, s->block);
        for (int i = 0; i < s->block; i++) {
            int x = mic[i] + spk[i];
            sum[i] = x > 32767 ? 32767 : x < -32768 ? -32768 : x;
        }
        float mic_peak = level_db(mic, s->block), spk_peak = level_db(spk, s->block);
        jbyteArray audio = java_bytes(env, mic, s->block * 2), record = java_bytes(env, sum, s->block * 2);
        if (s->worker.running)   /* no callback after a stop made within the last one */
            cb_call_void(env, &s->cb, "callbackEvent", "([BZZFF)V", audio, level_signal(mic_peak),
                         level_signal(spk_peak), mic_peak, spk_peak);
        if (s->worker.running)
            cb_call_void(env, &s->cb, "doRecordBuffers", "([B)V", record);
        if (s->worker.running)
            cb_call_void(env, &s->cb, "callbackPlayEvent", "()V");
        (*env)->DeleteLocalRef(env, audio);
        (*env)->DeleteLocalRef(env, record);
    }
    free(mic);
    free(spk);
    free(sum);
    return stream_end(s);
}

JNIEXPORT jlong JNICALL Java_os_audio_AudioCapture_createCapture(JNIEnv *env, jobject self,
        jfloat rate, jint input)
{
    device_t *in = device(input, 1);
    return in == NULL ? 0 : stream_new(env, self, H_CAPTURE, "os/audio/AudioCapture", rate, in, NULL);
}

JNIEXPORT jboolean JNICALL Java_os_audio_AudioCapture_startCapture(JNIEnv *env, jobject self,
                                                                   jlong handle)
{
    return stream_start(env, handle, H_CAPTURE, run_capture);
}

JNIEXPORT jboolean JNICALL Java_os_audio_AudioCapture_stopCapture(JNIEnv *env, jobject self,
                                                                  jlong handle)
{
    return stream_stop(handle, H_CAPTURE);
}

JNIEXPORT jboolean JNICALL Java_os_audio_AudioCapture_destroyCapture(JNIEnv *env, jobject self,
                                                                     jlong handle)
{
    return stream_destroy(handle, H_CAPTURE);
}

JNIEXPORT jlong JNICALL Java_os_audio_AudioPlayback_createPlayback(JNIEnv *env, jobject self,
        jfloat rate, jint output)
{
    device_t *out = device(output, 0);
    return out == NULL ? 0 : stream_new(env, self, H_PLAYBACK, "os/audio/AudioPlayback", rate, NULL, out);
}

JNIEXPORT jboolean JNICALL Java_os_audio_AudioPlayback_startPlayback(JNIEnv *env, jobject self,
                                                                     jlong handle)
{
    return stream_start(env, handle, H_PLAYBACK, run_playback);
}

JNIEXPORT jboolean JNICALL Java_os_audio_AudioPlayback_stopPlayback(JNIEnv *env, jobject self,
                                                                    jlong handle)
{
    return stream_stop(handle, H_PLAYBACK);
}

JNIEXPORT jboolean JNICALL Java_os_audio_AudioPlayback_destroyPlayback(JNIEnv *env, jobject self,
                                                                       jlong handle)
{
    return stream_destroy(handle, H_PLAYBACK);
}

JNIEXPORT jlong JNICALL Java_os_audio_AudioDuplex_createDuplex(JNIEnv *env, jobject self,
        jfloat rate, jint input, jint output)
{
    device_t *in = device(input, 1), *out = device(output, 0);
    if (in == NULL || out == NULL)
        return 0;
    return stream_new(env, self, H_DUPLEX, "os/audio/AudioDuplex", rate, in, out);
}

JNIEXPORT jboolean JNICALL Java_os_audio_AudioDuplex_startDuplex(JNIEnv *env, jobject self,
                                                                 jlong handle)
{
    return stream_start(env, handle, H_DUPLEX, run_duplex);
}

JNIEXPORT jboolean JNICALL Java_os_audio_AudioDuplex_stopDuplex(JNIEnv *env, jobject self,
                                                                jlong handle)
{
    return stream_stop(handle, H_DUPLEX);
}

JNIEXPORT jboolean JNICALL Java_os_audio_AudioDuplex_destroyDuplex(JNIEnv *env, jobject self,
                                                                   jlong handle)
{
    return stream_destroy(handle, H_DUPLEX);
}

JNIEXPORT void JNICALL Java_os_audio_AudioDuplex_writeAudioDuplex(JNIEnv *env, jobject self,
        jlong handle, jbyteArray audio)
{
    stream_t *s = handle_get(handle, H_DUPLEX);
    if (s == NULL || audio == NULL)
        return;
    int n = (*env)->GetArrayLength(env, audio);
    pthread_mutex_lock(&s->lock);
    s->queue = realloc(s->queue, s->queued + n);
    (*env)->GetByteArrayRegion(env, audio, 0, n, (jbyte *)s->queue + s->queued);
    s->queued += n;
    pthread_mutex_unlock(&s->lock);
}

JNIEXPORT jfloat JNICALL Java_os_audio_AudioDuplex_getDuplexInputSampleRate(JNIEnv *env,
        jobject self, jlong handle)
{
    stream_t *s = handle_get(handle, H_DUPLEX);
    return s == NULL ? 0.0f : s->rate;
}

JNIEXPORT jfloat JNICALL Java_os_audio_AudioDuplex_getDuplexOutputSampleRate(JNIEnv *env,
        jobject self, jlong handle)
{
    stream_t *s = handle_get(handle, H_DUPLEX);
    return s == NULL ? 0.0f : s->rate;
}

JNIEXPORT jbyteArray JNICALL Java_os_audio_AudioDuplex_generateNoiseBuffer(JNIEnv *env,
        jobject self, jlong handle)
{
    static unsigned int seed = 1;
    stream_t *s = handle_get(handle, H_DUPLEX);
    if (s == NULL)
        return NULL;
    short *noise = malloc(s->block * 2);
    for (int i = 0; i < s->block; i++)   /* within +-33: about -60 dB of full scale */
        noise[i] = rand_r(&seed) % 67 - 33;
    jbyteArray a = java_bytes(env, noise, s->block * 2);
    free(noise);
    return a;
}

/* ---------------------------------------------------------------- file player */

static void *run_file(void *p)
{
    stream_t *s = p;
    JNIEnv *env = jenv();
    long position = 0;
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (s->worker.running) {
        pace(&next, 10);
        int n = s->count - position < s->block ? s->count - position : s->block;
        short *block = malloc(s->block * 2);
        memcpy(block, s->samples + position, n * 2);
        play(s, block, n);
        free(block);
        position += n;
        if (position >= s->count) {
            if (s->loop) {
                position = 0;
                continue;
            }
            s->worker.running = 0;
            cb_call_void(env, &s->cb, "finishCallBack", "()V");
        }
    }
    return stream_end(s);
}

JNIEXPORT jlong JNICALL Java_os_audio_AudioFilePlayer_Play(JNIEnv *env, jobject self, jint output,
        jstring fileName, jboolean loop)
{
    device_t *out = device(output, 0);
    SF_INFO info = { 0 };
    if (out == NULL || fileName == NULL)
        return 0;
    const char *name = (*env)->GetStringUTFChars(env, fileName, NULL);
    SNDFILE *file = sf_open(name, SFM_READ, &info);
    (*env)->ReleaseStringUTFChars(env, fileName, name);
    if (file == NULL || info.channels < 1 || info.frames <= 0) {
        if (file != NULL)
            sf_close(file);
        return 0;
    }
    /* what the file holds, mixed down to mono 16-bit at the file's rate */
    short *frames = malloc(info.frames * info.channels * 2);
    short *mono = malloc(info.frames * 2);
    sf_count_t count = sf_readf_short(file, frames, info.frames);
    sf_close(file);
    for (sf_count_t i = 0; i < count; i++) {
        int sum = 0;
        for (int c = 0; c < info.channels; c++)
            sum += frames[i * info.channels + c];
        mono[i] = sum / info.channels;
    }
    free(frames);
    if (count <= 0) {
        free(mono);
        return 0;
    }
    jlong handle = stream_new(env, self, H_FILEPLAYER, "os/audio/AudioFilePlayer", info.samplerate,
                              NULL, out);
    stream_t *s = handle_get(handle, H_FILEPLAYER);
    if (s == NULL) {
        free(mono);
        return 0;
    }
    s->samples = mono;
    s->count = count;
    s->loop = loop;
    if (!stream_start(env, handle, H_FILEPLAYER, run_file)) {
        stream_destroy(handle, H_FILEPLAYER);
        return 0;
    }
    return handle;
}

JNIEXPORT void JNICALL Java_os_audio_AudioFilePlayer_Stop(JNIEnv *env, jobject self, jlong handle)
{
    stream_destroy(handle, H_FILEPLAYER);
}

JNIEXPORT jboolean JNICALL Java_os_audio_AudioFilePlayer_isPlay(JNIEnv *env, jobject self,
                                                                jlong handle)
{
    stream_t *s = handle_get(handle, H_FILEPLAYER);
    return s != NULL && s->worker.running;
}
