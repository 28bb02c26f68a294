/*
 * Wraps a native playback handle on one output device: start(int) creates and starts it, and stop
 * and destroy release it. Only a positive handle counts as created. signal and getNextAudioFrame
 * are empty hooks for subclasses.
 */
package os.audio;

public class AudioPlayback {
	private float mRequestedSampleRate = 0.0f;
	private boolean mStartedPlayback = false;

	protected boolean mCreatedDuplex = false;
	protected boolean mStartedDuplex = false;
	private int mInputDeviceId = 0;
	private int mOutputDeviceId = 0;
	private long mDuplexHandle = 0L;
	private float mDuplexSampleRate = 22050.0f;
	
	private int mPcmBlockSize = 0;

	/* Input PCM source device identifier */
	private int mInDeviceId = 0;
	
	/* Output PCM source device identifier */
	private int mOutDeviceId = 0;
	
	public AudioPlayback() {
	}

	public AudioPlayback(float sampleRate) {
		mDuplexSampleRate = sampleRate;
	}
	
	/**
	 * Returns whether the native start succeeded. A negative handle passes the check below but
	 * fails isCreated, so start throws and the catch clears the flags; destroy then runs only if
	 * an earlier call left mStartedPlayback true.
	 */
	public final boolean start(int outputDeviceId) {
		try {
			mDuplexHandle = createPlayback(mDuplexSampleRate,
					outputDeviceId);
			System.err.println("createPlayback " + mDuplexHandle);
			mCreatedDuplex = mDuplexHandle != 0L;
			mStartedPlayback = start();
		} catch (Exception e) {
			try {
				mCreatedDuplex = false;
				if (mStartedPlayback) {
					destroy();
				}
				mStartedPlayback = false;
			} catch(Exception e1) {
				
			}
		}
		
		return mStartedPlayback;
	}
	
	public boolean start() throws Exception {
		if (this.isCreated()){
			try {
				// This throw is caught below, so a repeated start returns the flag, which is still
				// true.
				if (mStartedDuplex) {
					throw new Exception("Duplex already started");
				} else {
					mStartedDuplex = startPlayback(mDuplexHandle);
					System.err.println("startPlayback " + mDuplexHandle);
				}
			} catch(Exception e) {
			}
			return mStartedDuplex;
		} else {
			throw new Exception("Duplex must be created before");
		}
	}

	public boolean stop() {
		if (this.isCreated()){
			try {
				if (mStartedDuplex) {
					stopPlayback(mDuplexHandle);
					mStartedDuplex = false;
				}
			} catch(Exception e) {
			}
		}
		// False after a successful stop; stays true only if the native stop threw.
		return mStartedDuplex;
	}
	
	public boolean isCreated() {
		return mCreatedDuplex && (mDuplexHandle > 0L);
	}
	
	/**
	 * Playback stops before its handle is released; zeroing the handle makes isCreated false.
	 */
	public void destroy() throws Exception {
		if (this.isCreated()) {
			stop();
			destroyPlayback(mDuplexHandle);

			mDuplexHandle = 0L;
			mCreatedDuplex = false;
		}
	}

	protected void signal(boolean microphoneSignalState, float microphoneSignalPeak) {
	}
	
	/**
	 * The default supplies no audio and returns 0.
	 */
	protected int getNextAudioFrame(int requestedFrameSize, byte[] audioOut) {
		return 0;
	}
	
	/* =========================== PLAYBACK Management =========================  */
	private native long createPlayback(float sampleRate, int outputDeviceId);

	private native boolean startPlayback(long handle);
	
	private native boolean stopPlayback(long handle);
	
	private native boolean destroyPlayback(long handle);
}
