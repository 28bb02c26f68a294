/*
 * Base for audio units. Each unit gets the shared OSAudioManager on construction. All units share
 * two static registries of running units, one for input and one for output, keyed by the device id
 * as a string. The native hooks take a native pointer to set sample rates or switch devices.
 */
package os.audio;

import java.util.Hashtable;

class OSAudioUnit { 

	private int mAudioVolume = -1;
	private boolean mMutedFlag = false;
	private OSAudioVolumeListener mListener = null; 
	private Thread mUnitListenerThread = null; 
	private int mDeviceId = 0;
	private boolean mDetectionStarted   = false;
	private OSAudioManager mAudioManager = null;
	protected float mInSmpRate = -1.0f;
	protected float mOutSmpRate= -1.0f;
	private static Hashtable mRunningInDevices = null;
	private static Hashtable mRunningOutDevices= null; 

	protected OSAudioUnit() {
		mAudioManager = OSAudioManager.getManager();
	}
	protected native void setSamplesRateOnOut(long pointer, float sampleRate);
	protected native void setSamplesRateOnInt(long pointer, float sampleRate);
	protected void setDeviceSamplesRateRange(float minRate, float maxRate) {}
	protected native boolean changeInputDevice(long pointer, int deviceId);
	protected native boolean changeOutputDevice(long pointer, int deviceId);
	
	/**
	 * Tables are created on first use. The first unit registered for an id stays until removed,
	 * and later units for the same id are ignored.
	 */
	protected static void addRunningDevice(boolean in, int deviceId, OSAudioUnit unit) {
		try {
			if (in) {
				if (mRunningInDevices==null) {
					mRunningInDevices = new Hashtable();
				}
				if (!mRunningInDevices.containsKey(""+deviceId)) {
					mRunningInDevices.put(""+deviceId,unit);
				}
			} else {
				if (mRunningOutDevices==null) {
					mRunningOutDevices = new Hashtable();
				}

				if (!mRunningOutDevices.containsKey(""+deviceId)) {
					mRunningOutDevices.put(""+deviceId,unit);
				}
			}
		} catch (Exception ex) {}
	}
	
	/**
	 * Removes the entry for that id, whichever unit it holds; for output, a missing table is first
	 * created empty.
	 */
	protected void removeRunningDevice(boolean in, int deviceId) {
		try {
			if (in) {
				if (mRunningInDevices!=null) {
					if (mRunningInDevices.containsKey(""+deviceId)) {
						mRunningInDevices.remove(""+deviceId);
					}
				}
			} else {
				if (mRunningOutDevices==null) {
					mRunningOutDevices = new Hashtable();
				}
				if (mRunningOutDevices!=null) {
					if (mRunningOutDevices.containsKey(""+deviceId)) {
						mRunningOutDevices.remove(""+deviceId);
					}
				}
			} 
		} catch (Exception ex) {}
	}
	
}
