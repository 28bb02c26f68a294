/*
 * Stand-in for libOS, the native library of package os: the level measure and signal threshold
 * that the level meter, the echo canceller and the audio streams share (written in dsp.c).
 */
#ifndef OS_DSP_H
#define OS_DSP_H

/* peak level of 16-bit samples in dB of full scale: 0 at full scale, -100 for silence */
float level_db(const short *samples, int count);

/* whether a level stands above the threshold under which a frame counts as silence */
int level_signal(float db);

#endif
