/*
 * Describes one audio device by id, name and input and system flags, and keeps the last volume and
 * mute state reported. compareVolume and compareMuted return true when the value is unchanged;
 * otherwise they store it and return false.
 */
package os.audio;

public class OSAudioDevice {
	private String mDeviceName = null;
	private int mDeviceId = 0;
	private boolean mInputDevice = false;
	private boolean mSystemDevice = false;
	private int mVolume = 0;
	private boolean mMuted = false;
	
	public OSAudioDevice(int id, String name, boolean inputDevice, boolean systemDevice) {
		mDeviceName = name;
		mDeviceId = id;
		mInputDevice = inputDevice;
		mSystemDevice = systemDevice;
	}
	
	public String name() {
		return mDeviceName;
	}
	
	public int id() {
		return mDeviceId;
	}
	
	public boolean input() {
		return mInputDevice;
	}
	
	@Override
	public String toString() {
		return mDeviceName;
	}
	
	public boolean system() {
		return mSystemDevice;
	}
	
	/**
	 * Example: with 50 stored, a call with 60 stores 60 and returns false, and a second call with
	 * 60 returns true.
	 */
	public boolean compareVolume(int volume) {
		if (this.mVolume != volume) {
			this.mVolume = volume;
			return false;
		}
		
		return true;
	}
	
	public int volume() {
		return mVolume;
	}
	
	public boolean muted() {
		return mMuted;
	}
	
	public boolean compareMuted(boolean muted) {
		if (this.mMuted != muted) {
			this.mMuted = muted;
			return false;
		}
		
		return true;
	}
}
