/*
 * Captures audio at 22050 Hz through AudioCapture, encodes each captured frame with MP3Codec and
 * hands it to an MP3RecorderListener with a signal percent. startRecord stops any earlier capture,
 * builds the capture with its callback and the encoder, then starts the listener's device;
 * stopRecorder destroys both. The count of raw bytes captured gives the recorded time.
 */
package os.audio.mp3;

import os.audio.AudioCapture;
import os.coders.audio.MP3Codec;

public class MP3Recorder {
    // Audio format
    private float mSampleRate = 22050F;

    private MP3Codec mAudioEncoder = null;
    private MP3Codec mAudioDecoder = null;
    private MP3RecorderListener mRecordListener = null;
    private AudioCapture mCaptureAudio = null;
    private int mBlockIndex = 0;
    /**
     * Raw captured bytes counted before encoding; it is reset to 0 when recording starts or stops.
     */
    private long mCapturePosition = 0;


    public MP3Recorder() {
    }

    /**
     * Returns false when the listener is null or reports device id 0, or when start fails or
     * throws.
     */
    public boolean startRecord(MP3RecorderListener aRecordListener) {
        boolean result;
        mRecordListener = aRecordListener;
        result = ((mRecordListener != null) &&
                        (mRecordListener.getDeviceId() != 0));
        if (result) {
            try {
                stopRecorder();
                mCapturePosition = 0;
                mCaptureAudio = new AudioCapture(mSampleRate) {

                    protected void captured(byte[] audio, boolean signalDetected, float peakLevel){
                        try
                        {
                            // Without an encoder the raw frame is passed on as it is.
                            if (audio != null) {
                                if ((mAudioEncoder != null) && (audio != null)) {
                                    mCapturePosition += audio.length;
                                    audio = mAudioEncoder.encode(audio);
                                }
                            }
                            mRecordListener.recorded(audio, signalDetected);
                            //deliver signal to signal listener
                            int proc = (int) (100.0 * Math.pow(10.0, ((signalDetected) ? peakLevel : -100.0f) / 20.0));
                            mRecordListener.signal(proc);
                        }
                        catch(Exception ex){ ex.printStackTrace(); }
                    }
                };
                // The encoder is created before start, so the first captured frames are encoded.
                mAudioEncoder = new MP3Codec();
                result = mCaptureAudio.start(mRecordListener.getDeviceId());
                if (!result) {
                    mAudioEncoder.destroyCodec();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                result = false;
            }
        }
        System.err.println("MP3 recorder started " + result);
        return result;
    }

    public void stopRecorder() {
        try {
            if (mCaptureAudio != null) {
                // The capture is destroyed first, so no captured frame reaches the encoder after
                // it is deleted.
                mCapturePosition = 0;
                mCaptureAudio.destroy();
                mCaptureAudio = null;
                if (mAudioEncoder != null) {
                    mAudioEncoder.destroyCodec();
                }
                mAudioEncoder = null;
                System.err.println("MP3 recorder stoped ");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bytes over 44100 per second (rate times two), in milliseconds: 44100 bytes gives 1000 ms.
     */
    public long getCapturePosition() {
        return mCapturePosition * 1000 / ((int) (mSampleRate * 2));
    }
}
