/*
 * Plays MP3 by pulling numbered blocks from an MP3PlaybackListener, decoding them with MP3Codec
 * and handing the PCM to an AudioPlayback output at 22050 Hz. startPlayback builds the buffer, an
 * output whose callbacks route to onAudioSignal and onNextAudioFrame, and the decoder, then starts
 * the listener's device. Each frame request fills the MP3Buffer from block mBlockIndex onward
 * until it holds the requested length, then copies that much out. Control methods share the
 * buffer, the decoder and the pause, seek and mute flags with that callback; setPosition and clear
 * are synchronized with it. Start and end are reported to the listener on new threads.
 */
package os.audio.mp3;

import os.audio.AudioPlayback;
import os.coders.audio.MP3Codec;

public class MP3Playback
{
    // Audio format
    private float mSampleRate = 22050F; // hardcoded value

    /**
     * Replaced on start, seek, clear, setPosition and device change, each time after destroyCodec
     * on the old one.
     */
    private MP3Codec mAudioDecoder = null;
    private MP3PlaybackListener mPlayListener = null;
    private AudioPlayback mPlaybackAudio = null;
    /**
     * Time in milliseconds of the next block to fetch, as given by calcMp3Time, or the position
     * passed to startPlayback.
     */
    private long mReadPosition = 0;
    /**
     * Index of the next block asked of the listener; it advances only when the listener returns a
     * block.
     */
    private int mBlockIndex = 0;
    /**
     * Decoded PCM waiting to be copied into the output's frames.
     */
    private MP3Buffer mDecodedBuffer = null;
    /**
     * Set only when AudioPlayback.start succeeds; doEndTask clears it, so end() is sent once and
     * the callback stops pulling blocks.
     */
    private boolean mPlaybackStarted = false;
    /**
     * Whether started() has been sent for the current playback.
     */
    private boolean mIsUserNotified = false;
    /**
     * Pause request set by pausePlayback; the frame callback turns it into mIsPaused.
     */
    private boolean mDoPause = false;
    private boolean mIsPaused = false;

    /**
     * With 576 samples per MP3 frame, each block stands for 576/22050 s in calcMp3Time.
     */
    private final static int MP3_FREQUENCY = 22050; // hardcoded value
    private final static long MP3_FRAME_SAMPLES = 576; // hardcoded value

    private byte[] mMutedBytes = null;
    /**
     * When set, frames are still consumed from the buffer but not copied out, and the callback
     * returns 0.
     */
    private boolean mIsMuted = false;

    /**
     * While set, the frame callback writes nothing and returns 0.
     */
    private boolean mSeekStarted = false;
    /**
     * Set once the callback has rebuilt the decoder and buffer during a seek, so later callbacks
     * skip the rebuild.
     */
    private boolean mResourceRebuilded = false;


    /**
     * Starts at a given block index and reported position, clearing the seek flag so the callback
     * resumes output, then starts as below.
     */
    public final boolean startPlayback(MP3PlaybackListener aPlayListener, long aPosition, int aIndex) throws Exception {
        System.err.println("\n====================================================");
        System.err.println("MP3 playback [startPlayback<mSeekStarted = " + mSeekStarted + ",mReadPosition = "
                + aPosition + ", index = " + aIndex + " >]");
        System.err.println("====================================================\n");
        mReadPosition = aPosition;
        mBlockIndex = aIndex;
        mIsUserNotified = false;
        mSeekStarted = false;
        mPlaybackStarted = false;
        return startPlayback(aPlayListener);
    }

    /**
     * Returns false when the listener is null or reports device id 0, or when the output fails to
     * start or throws.
     */
    public final boolean startPlayback(MP3PlaybackListener aPlayListener) {
        mPlayListener = aPlayListener;
        mIsUserNotified = false;
        boolean result = ((mPlayListener != null) &&
                        (mPlayListener.getDeviceId() != 0));
        if (result) {
            try {
                // A playback still running is destroyed first, so that no second stream goes on
                // with the same blocks; the position given to the three-argument form is kept.
                if (mPlaybackAudio != null) {
                    mPlaybackAudio.destroy();
                }
                if (mAudioDecoder != null) {
                    mAudioDecoder.destroyCodec();
                }
                mDecodedBuffer = new MP3Buffer();
                mPlaybackStarted = false;
                mPlaybackAudio = initAudioPlayback();
                if (mPlaybackAudio != null) {
                    // The decoder exists before start, since the frame callback decodes with it.
                    mAudioDecoder = new MP3Codec();
                    mPlaybackStarted = result = mPlaybackAudio.start(mPlayListener.getDeviceId());
                    if (!mPlaybackStarted) {
                        mAudioDecoder.destroyCodec();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }


    /**
     * The flag is cleared before the thread starts, so later callbacks and errors cannot send
     * end() again; end() runs apart from the frame callback.
     */
    private void doEndTask(){
        try
        {
            if (mPlaybackStarted) {
                mPlaybackStarted = false;
                new Thread("MP3Playback End Task") {
                    public void run() {
                        try
                        {
                            mPlayListener.end();
                            System.err.println("\n====================================================");
                            System.err.println("MP3 playback [doStartedTask<mSeekStarted performed>]");
                            System.err.println("====================================================\n");
                        }
                        catch(Exception ex) { ex.printStackTrace(); }
                    }
                }.start();
            }
        }
        catch(Exception ex) {}
    }

    /**
     * Sends started() once per playback; onNextAudioFrame also sets the flag right after calling
     * this.
     */
    private void doStartedTask(){
        try
        {
            if (!mIsUserNotified) {
                mIsUserNotified = true;
                new Thread("MP3Playback Start Task") {
                    public void run() {
                        try
                        {
                            mPlayListener.started();
                            System.err.println("\n====================================================");
                            System.err.println("MP3 playback [doStartedTask<mSeekStarted performed>]");
                            System.err.println("====================================================\n");
                        }
                        catch(Exception ex) {}
                    }
                }.start();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Maps a peak in dB to a percent as 100 * 10^(dB/20); -6 dB gives 50, 0 dB gives 100, and no
     * signal counts as -100 dB, which gives 0.
     */
    private void onAudioSignal(boolean isSpkSignal, float peakLevel) {
        try
        {
            //deliver signal to signal listener
            int proc = (int) (100.0 * Math.pow(10.0, ((isSpkSignal) ? peakLevel : -100.0f) / 20.0));
            mPlayListener.signal(proc);
        }
        catch(Exception ex){}
    }

    /**
     * Synchronized with setPosition and clear (which pausePlayback calls), which replace the
     * decoder and the buffer that it uses.
     */
    private synchronized int onNextAudioFrame(int requestedLength, byte[] audioOut) {
        try
        {
            // During a seek the old buffer and decoder are dropped, so no audio from before the
            // new position is played.
            if (mSeekStarted)
            {
                if (!mResourceRebuilded) {
                    if (mDecodedBuffer != null) {
                        mDecodedBuffer = null;
                    }
                    mDecodedBuffer = new MP3Buffer();
                    if (mAudioDecoder != null)
                        mAudioDecoder.destroyCodec();
                    mAudioDecoder = new MP3Codec();
                    mResourceRebuilded = true;
                }

                return 0;
            }

            // Before start or after end, nothing is written and the full length is returned, or 0
            // when muted.
            if (mPlaybackStarted)
            {
                int _size;
                byte[] _audio;

                // A pause asked by pausePlayback is taken here and holds until resumePlayback.
                if (mDoPause) {
                    mDoPause = false;
                    mIsPaused = true;
                }
                // A pause reported by the listener also stops output, but without setting
                // mIsPaused.
                if (mIsPaused || mPlayListener.isPaused())
                return 0;

                // At end of input the rest is drained. With 300 bytes left and 640 requested, it
                // copies 300 and returns 300; the next call finds the buffer empty and calls
                // doEndTask.
                if (mPlayListener.isEOF())
                {
                    if ((mDecodedBuffer == null) || (mDecodedBuffer.size() == 0)) {
                        doEndTask();
                        return requestedLength;
                    }

                    _size = mDecodedBuffer.size();
                    _size = (_size > requestedLength)?requestedLength:_size;

                    byte[] nextFrame = mDecodedBuffer.read(_size);
                    if (nextFrame != null && !mIsMuted)
                    {
                        System.arraycopy(nextFrame, 0, audioOut, 0, _size);
                        requestedLength = _size;
                    }

                    return requestedLength;
                }

                // The first frame after start only sends started() and returns the full length,
                // with audioOut left as it is.
                if (!mIsUserNotified) {
                    doStartedTask();
                    mIsUserNotified = true;
                    return requestedLength;
                }

                // Fetches and decodes blocks until the buffer holds a full frame or the listener
                // has no block at this index yet; a block the decoder turns into null adds
                // nothing.
                while (true)
                {
                    if (mDecodedBuffer.size() >= requestedLength)
                    break;

                    _audio = mPlayListener.get(mBlockIndex);
                    if (_audio == null) // non blocking
                    break;
                    mBlockIndex++;
                    mReadPosition = calcMp3Time(mBlockIndex);

                    _audio = mAudioDecoder.decode(_audio);
                    if (_audio != null)
                    mDecodedBuffer.write(_audio);
                    _audio = null;
                }
                // With too little data nothing is copied; the partial data stays buffered for the
                // next call.
                if (mDecodedBuffer.size() >= requestedLength)
                {
                    byte[] nextFrame = mDecodedBuffer.read(requestedLength);
                    if (nextFrame != null && !mIsMuted)
                    System.arraycopy(nextFrame, 0, audioOut, 0, requestedLength);
                    nextFrame = null;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any error while playing ends the playback and notifies the listener.
            if (mPlaybackStarted)
            doEndTask();
        }
        return (mIsMuted)?0:requestedLength;
    }


    /**
     * The anonymous subclass routes the output's level and frame callbacks into this class; it
     * returns null if building the output throws.
     */
    private AudioPlayback initAudioPlayback() {
        try {
            if (mDecodedBuffer != null)
                mDecodedBuffer = null;
            mDecodedBuffer = new MP3Buffer();
            mPlaybackStarted = false;
            AudioPlayback newPlaybackAudio = new AudioPlayback(mSampleRate) {

                protected void signal(boolean isSpkSignal, float peakLevel) {
                    onAudioSignal(isSpkSignal, peakLevel);
                }

                protected int getNextAudioFrame(int requestedLength, byte[] audioOut) {
                    return onNextAudioFrame(requestedLength, audioOut);
                }
            };
            return newPlaybackAudio;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts a block index to milliseconds: block 100 gives 100*576*1000/22050 = 2612 ms.
     */
    private static long calcMp3Time(long aBlockNumber) {
        return aBlockNumber * MP3_FRAME_SAMPLES * 1000 / MP3_FREQUENCY;
    }


    public void mute(boolean state) {
        mIsMuted = state;
    }

    public boolean isMuted() {
        return mIsMuted;
    }

    /**
     * Drops the buffered PCM and replaces the decoder under the callback's lock, so the next
     * frames come only from blocks fetched after this.
     */
    public synchronized void setPosition(long audioDuration) {
        try {
            if (mDecodedBuffer != null)
                mDecodedBuffer.clear();
            mDecodedBuffer = new MP3Buffer();
            if (mAudioDecoder != null)
                mAudioDecoder.destroyCodec();
            mAudioDecoder = null;
            mAudioDecoder = new MP3Codec();
        } catch (Exception e) {
        }
    }


    /**
     * Output starts again on the next callback; the block index is where the pause left it.
     */
    public void resumePlayback() {
        mIsPaused = false;
    }

    /**
     * Polls each 1 ms, up to 1000 times, for the callback to take the pause, then drops the
     * buffered audio and decoder state with clear.
     */
    public void pausePlayback() {
        try {
            if (!mIsPaused) {
                if ((mPlaybackAudio != null) && mPlaybackStarted) {
                    mDoPause = true;
                    int i = 0;
                    while (!mIsPaused && (i < 1000)) {
                        Thread.sleep(1);
                        i++;
                    }
                    clear();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves the next block to fetch.
     */
    public void setIndex(int aIndex) {
        mBlockIndex = aIndex;
        // The same time as the callback gives once it fetches blocks from here.
        mReadPosition = calcMp3Time(aIndex);
    }


    /**
     * Same reset as setPosition, also used after a pause.
     */
    public synchronized void clear() {
        try {
            if (mDecodedBuffer != null) {
                mDecodedBuffer.clear();
            }
            mDecodedBuffer = new MP3Buffer();
            if (mAudioDecoder != null) {
                mAudioDecoder.destroyCodec();
            }
            mAudioDecoder = new MP3Codec();
        } catch(Exception e) {
        }
    }

    /**
     * Restarts output on the listener's current device and keeps the block index and position. It
     * returns false only if an exception escapes; the start result is kept in mPlaybackStarted,
     * not returned.
     */
    public boolean changeDevice() {
        boolean deviceChanged = true;
        try {
            mIsPaused = false;
            mPlaybackStarted = false;
            mPlaybackAudio.destroy();
            mPlaybackAudio = null;
            if (mAudioDecoder != null) {
                mAudioDecoder.destroyCodec();
            }
            mAudioDecoder = null;
            boolean result = ((mPlayListener != null) && (mPlayListener.getDeviceId() != 0));
            if (result) {
                try {
                    mDecodedBuffer = new MP3Buffer();
                    mPlaybackStarted = false;
                    mPlaybackAudio = initAudioPlayback();
                    mAudioDecoder = new MP3Codec();
                    mPlaybackStarted = result = mPlaybackAudio.start(mPlayListener.getDeviceId());
                    if (!mPlaybackStarted) {
                        mAudioDecoder.destroyCodec();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
            }
        }
        catch (Exception e) {
            deviceChanged = false;
        }
        return deviceChanged;
    }

    /**
     * Resets the index, position and notified flag, so the next startPlayback(listener) begins at
     * block 0; end() is not sent.
     */
    public void stopPlayback() {
        try {
            if (mPlaybackAudio != null) {
                mIsPaused = false;
                mBlockIndex = 0;
                mIsUserNotified = false;
                mPlaybackStarted = false;
                mPlaybackAudio.destroy();
                mPlaybackAudio = null;
                if (mAudioDecoder != null) {
                    mAudioDecoder.destroyCodec();
                }
                mAudioDecoder = null;
                mReadPosition = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Milliseconds of the next block to fetch, not of the sound being heard.
     */
    public long getPlayPosition() {
        return mReadPosition;
    }

    /**
     * Callers set the seek state with setSeekState before moving; the three-argument startPlayback
     * clears it.
     */
    public boolean isSeekStarted() {
        return mSeekStarted;
    }

    public void setSeekState(boolean aStarted) {
        mSeekStarted = aStarted;
    }
}
