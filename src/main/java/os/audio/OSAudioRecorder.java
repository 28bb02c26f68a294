/*
 * Records through MP3Recorder, which calls back recorded, signal and getDeviceId; these are
 * forwarded to the record listener. Playback runs an AudioPlayback subclass whose
 * getNextAudioFrame decodes the given encoded blocks in order with MP3Codec into an IOBuffer queue
 * and hands out fixed-size frames. mPlaybackStarted gates that callback. It turns true only after
 * the device started, and false when the blocks run out or playback stops. At that point
 * playbackEnded fires once per run.
 */
package os.audio;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import os.audio.mp3.MP3Recorder;
import os.audio.mp3.MP3RecorderListener;
import os.coders.audio.MP3Codec;

public class OSAudioRecorder implements MP3RecorderListener {
	
	private float mSampleRate						 = 22050.0f;
	private MP3Codec mAudioEncoder					 = null;
	private MP3Codec mAudioDecoder					 = null;
	private OSAudioRecorderListener mRecordListener  = null;
	private OSAudioRecorderListener mPlayListener	 = null;
	private MP3Recorder mCaptureAudio	  			 = null;
	private AudioPlayback mPlaybackAudio 			 = null;
	private long mSignalingDelay					 = 200L;
	private long mLastMicSignalingTime 				 = 0L;
	private long mLastSpkSignalingTime 				 = 0L;
	private long mReadPosition						 = 0L;
	private int mBlockIndex							 = 0;
	private IOBuffer mDecodedBuffer 			 	 = null;
	private ArrayList mEncodedAudioList				 = null;
	private boolean mPlaybackStarted				 = false;
	private long mCapturePosition				 	 = 0L;
	
	public OSAudioRecorder() {}
	
	public boolean startRecord(OSAudioRecorderListener listener) {
		
		boolean started = false;
		
		mRecordListener = listener;
		// Nothing starts without a listener whose input device id is nonzero. A previous recorder
		// is stopped first, and the new encoder is destroyed if the recorder fails to start.
		if (mRecordListener!=null && mRecordListener.getInputDeviceId()!=0) {
			
			try {
				stopRecorder();
				mCapturePosition = 0;
				mCaptureAudio = new MP3Recorder();
				mAudioEncoder = new MP3Codec();
				if ((started=mCaptureAudio.startRecord(this))==false) {
					mAudioEncoder.destroyCodec();
				}
			} catch (Exception ex) {ex.printStackTrace(); started = false;}
			
		}
		
		return started;
		
	}
	
	/**
	 * These callbacks use the listener set by the last startRecord.
	 */
	public void recorded(byte[] audioBuffer, boolean voice) {
		mRecordListener.recorded(audioBuffer,voice);
	}
	
	/**
	 * MP3Recorder gives the level as a percent already, so it is handed on as it is.
	 */
	public void signal(int peakLevel) {
		mRecordListener.micSignalLevel(peakLevel);
	}
	
	public int getDeviceId() {
		return mRecordListener.getInputDeviceId();
	}
	
	public void stopRecorder() {
		try {
			if (mCaptureAudio!=null) {
				mCapturePosition = 0;
				mCaptureAudio.stopRecorder();
				mCaptureAudio = null;
				if (mAudioEncoder!=null) {
					mAudioEncoder.destroyCodec();
				}
				mAudioEncoder = null;
			}
		} catch (Exception ex) {ex.printStackTrace();}
	}
	
	/**
	 * The recorder's position in milliseconds, 0 while nothing records.
	 */
	public long getCapturePosition() {
		MP3Recorder recorder = mCaptureAudio;
		return (recorder != null) ? recorder.getCapturePosition() : 0L;
	}
	
	/**
	 * Needs an output device other than 0 and a non-empty block list. Any running playback is
	 * stopped first.
	 */
	public final boolean startPlayback(OSAudioRecorderListener listener, ArrayList encodedAudioList) {
		
		boolean started = false;
		
		mPlayListener      = listener;
		mEncodedAudioList  = encodedAudioList;
		
		if (mPlayListener!=null && mPlayListener.getOutputDeviceId()!=0) {
			if (mEncodedAudioList!=null && !mEncodedAudioList.isEmpty()) {
				
				try {
					
					stopPlayback();
					mDecodedBuffer  = new IOBuffer();
					mPlaybackStarted = false;
					// Every playback starts from the first block of its list.
					mBlockIndex = 0;
					
					mPlaybackAudio = new AudioPlayback(mSampleRate) {
						
						protected void signal(boolean spkInput, float spkPeakLevel) {
							try {
								// Converts a decibel peak to a truncated percent of full scale: 0
								// dB gives 100, -6 dB gives 50, -20 dB gives 10.
								int peak = (int) (100 * Math.pow(10.0, spkPeakLevel/20.0));
								mPlayListener.spkSignalLevel(peak);
							} catch (Exception ex) {}
						}

						protected int getNextAudioFrame(int reqLength, byte[] audioOut) {

							// Returns 0 until start has returned true, so no block is decoded
							// before playback is set up.
							if (!mPlaybackStarted) {
								return 0;
							}
							
							byte[] frameBytes = null;
							
							try {
								
								// Decodes whole blocks until reqLength bytes are queued or the
								// list is used up; a block the codec turns into null adds nothing.
								while (mDecodedBuffer.size() < reqLength && mBlockIndex < mEncodedAudioList.size()) {
									byte[] encoded = (byte[]) mEncodedAudioList.get(mBlockIndex); 
									mBlockIndex++;
									encoded = mAudioDecoder.decode(encoded);
									if (encoded!=null) {
										mDecodedBuffer.write(encoded);
									}
								}

								// Only a full reqLength frame is handed out, so a shorter tail
								// left after the last block is never returned.
								if (mDecodedBuffer.size() >= reqLength) {
									frameBytes = mDecodedBuffer.read(Math.min(reqLength,mDecodedBuffer.size()));
								}

								// Ends as soon as the last block is decoded, even though this call
								// may still return a frame. The listener is told on a new thread,
								// so it does not run inside this audio callback.
								if (mBlockIndex >= mEncodedAudioList.size()) {
									mPlaybackStarted = false;
									(new Thread() {
										public void run() {
											try {
												mPlayListener.playbackEnded();
											} catch (Exception ex) {}
										};
									}).start();
								}
								
								if (frameBytes != null) {
									System.arraycopy(frameBytes, 0, audioOut, 0, frameBytes.length);
								}
								
							} catch (Exception ex) {ex.printStackTrace();}
							
							return (frameBytes != null) ? frameBytes.length : 0;
							
						}
						
					};
					
					mAudioDecoder = new MP3Codec();

					// The start result becomes the gate flag, so after a failed start
					// getNextAudioFrame keeps returning 0.
					started = mPlaybackAudio.start(mPlayListener.getOutputDeviceId());
					mPlaybackStarted = started;

				} catch (Exception ex) {ex.printStackTrace(); started = false;}
				
			}
		}
		
		return started;
		
	}

	/**
	 * True whenever a playback object exists, including after the blocks ran out or start failed,
	 * until stopPlayback clears it.
	 */
	public boolean isPlaybackStarted() {
		return mPlaybackAudio!=null;
	}
	
	public boolean isRecordStarted() {
		return mCaptureAudio!=null;
	}
	
	public void stopPlayback() {
		try {
			if (mPlaybackAudio!=null) {
				// Cleared before destroy so any further frame request returns 0.
				mPlaybackStarted = false;
				mPlaybackAudio.destroy();
				mPlaybackAudio = null;
				if (mAudioDecoder!=null) {
					mAudioDecoder.destroyCodec();
				}
				mAudioDecoder = null;
			}
		} catch (Exception ex) {ex.printStackTrace();}
	}

	
	public void stop() {
		stopPlayback();
		stopRecorder();
	}
	
	/**
	 * Same front-reading queue as OSAudioPlaybackBuffer, except a read of exactly the buffered
	 * count succeeds. A larger request returns null and leaves the buffer unchanged.
	 */
	class IOBuffer extends ByteArrayOutputStream {
		
		public IOBuffer() { 
			super(); 
		}
		
		public byte[] read(int length) {
			try {
				if (length > super.count) {
					return null;
				}
				byte[] rBytes = new byte[length];
				System.arraycopy(super.buf, 0, rBytes, 0, length);
				byte[] tmp       = super.buf;
				super.buf		 = new byte[(super.count-length)];
				super.count		 = super.buf.length;
				System.arraycopy(tmp, length, super.buf, 0, super.count);
				tmp	   			 = null;
				return rBytes;
			} catch (Exception ex) {ex.printStackTrace(); return null;}
		}
		
		public void clear() {
			if (super.buf!=null) {
				super.count = 0;
				super.buf = new byte[super.count];				
			}
		}
		
	}
	
}
