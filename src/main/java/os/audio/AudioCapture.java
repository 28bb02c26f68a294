/*
 * Wraps a native capture handle in a create, start, stop and destroy lifecycle, where only a
 * positive handle counts as created. start(int) runs create and start together, and captured is an
 * empty hook that subclasses override to receive audio blocks.
 */
package os.audio;

public class AudioCapture {
	private float mRequestedSampleRate = 0.0f;

	protected boolean mCreatedDuplex = false;
	protected boolean mStartedDuplex = false;
	private int mInputDeviceId = 0;
	private int mOutputDeviceId = 0;
	private long mDuplexHandle = 0L;
	/**
	 * Passed to createCapture unless the float constructor replaced it.
	 */
	private float mDuplexSampleRate = 22050.0f;
	
	private int mPcmBlockSize = 0;

	/* Input PCM source device identifier */
	private int mInDeviceId = 0;
	
	/* Output PCM source device identifier */
	private int mOutDeviceId = 0;
	
	public AudioCapture() {
	}

	public AudioCapture(float sampleRate) {
		mDuplexSampleRate = sampleRate;
	}
	
	/**
	 * Returns false when the native create or start fails, or when create throws because a handle
	 * already exists; no exception escapes.
	 */
	public final boolean start(int inputDev) {
		boolean result = false;
		try {
	      boolean isCreated = create(inputDev);
	      if(isCreated) {
	        result = start();
	        System.err.println("AudioCapture start " + result);
	      }
	    } catch (Exception e1) {
	    	result = false;
	    }
		return result;
	}

	public boolean create(int inputDeviceId) throws Exception {
		if (!mCreatedDuplex) {
			try {
				mInDeviceId = inputDeviceId;
				mDuplexHandle = createCapture(this.mDuplexSampleRate, mInDeviceId);
			} catch (Exception e) {
				e.printStackTrace();
				mCreatedDuplex = false;
			}
			// A failed native call shows as a zero or negative handle, so the flag is taken from
			// the handle even after an exception.
			mCreatedDuplex = mDuplexHandle > 0L;
			
			return mCreatedDuplex;
		} else {
			throw new Exception("Duplex already created");
		}
	}
	
	public boolean start() throws Exception {
		if (this.isCreated()){
			try {
				// This throw is caught just below, so a second start returns the flag, which is
				// still true.
				if (mStartedDuplex) {
					throw new Exception("Duplex already started");
				} else {
					mStartedDuplex = startCapture(mDuplexHandle);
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
					stopCapture(mDuplexHandle);
					mStartedDuplex = false;
				}
			} catch(Exception e) {
			}
		}
		// False after a successful stop; stays true only if the native stop threw while running.
		return mStartedDuplex;
	}
	
	public boolean isCreated() {
		return mCreatedDuplex && (mDuplexHandle > 0L);
	}
	
	public void destroy() throws Exception {
		if (this.isCreated()) {
			// The capture is stopped before its handle is released; zeroing the handle afterwards
			// makes isCreated false so create can run again.
			stop();
			
			destroyCapture(mDuplexHandle);
			mDuplexHandle = 0L;
			mCreatedDuplex = false;
		}
	}
	
	/*
	 * Receives a captured audio block; override to handle it.
	 */
	protected void captured(byte[] whatsWaves, boolean isChanged, float signalPeak) {
	}
 
	/* =========================== CAPTURE Management =========================  */
	private native long createCapture(float sampleRate, int inputDeviceId);

	private native boolean startCapture(long handle);
	
	private native boolean stopCapture(long handle);
	
	private native boolean destroyCapture(long handle);
}
