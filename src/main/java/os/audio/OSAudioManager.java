/*
 * Keeps one shared manager that asks native code for the audio devices and exposes their volume,
 * mute and clock controls. getDeviceList empties the input and output tables, lets the native
 * initDeviceList refill them through addDevice, and flattens them into one list. Every user or
 * system device lookup rebuilds that list first. The volume and mute methods only act on ids found
 * in the tables the last getDeviceList left, so they return defaults until a list has been built.
 */
package os.audio;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class OSAudioManager {

	/**
	 * Direction codes passed as the second argument of the native volume, mute and support calls,
	 * chosen from the boolean in flag.
	 */
	private static int INPUT  = 1;
	private static int OUTPUT = 0;
	
	/**
	 * Created lazily by getManager, which is synchronized so concurrent first calls share one
	 * instance.
	 */
	private static OSAudioManager mManagerInstance = null;
	
	/**
	 * Devices keyed by the decimal string of their id, e.g. id 7 under "7".
	 */
	private Hashtable mInDevices  = null;
	private Hashtable mOutDevices = null;
	
	/**
	 * Static user-chosen device names, shared by all callers; null means follow the system device.
	 * They are compared ignoring case with the trimmed device names.
	 */
	private static String USER_INPUT_DEVICE  = null;
	private static String USER_OUTPUT_DEVICE = null;
	private static String USER_NOTIFY_DEVICE = null;
	
	private OSAudioManager() {
	}
	
	public static synchronized OSAudioManager getManager() {
		return (mManagerInstance==null)?mManagerInstance=new OSAudioManager():mManagerInstance;
	}
	
	private native void initDeviceList();
	private native float getVolume(int reference, int direction);
	private native float setVolume(int reference, int direction, float volume);
	private native boolean isMuted(int reference, int direction);
	private native boolean muted(int reference, int direction, boolean muted);
	private native long getTime(int reference);
	private native boolean isDeviceAudioVolumeControlSupported(int reference, int direction);
	private native boolean ifGetVolumeSupported(int reference, int direction);
	
	
	/**
	 * Returns the id of the output device with the notify name, or, when that name is unset or not
	 * found, the first output device flagged as system. Returns -1 when nothing fits, the list is
	 * null or an exception is swallowed. "First" follows list order: inputs, then outputs, each in
	 * Hashtable iteration order.
	 */
	public int getUserNotifyDeviceId() {
		try {
			ArrayList all = getDeviceList();
			if (all!=null) {
				OSAudioDevice dev = null;
				for (int i=0; i<all.size(); i++) {
					dev = (OSAudioDevice)all.get(i);
					if (USER_NOTIFY_DEVICE!=null) {
						if (!dev.input() && dev.name().equalsIgnoreCase(USER_NOTIFY_DEVICE)) {
							return dev.id();
						}
					} else {
						if (!dev.input() && dev.system()) {
							return dev.id();
						}
					}
				}
				// Reached only when no output device carried the set name, so the system output is
				// tried instead.
				if (USER_NOTIFY_DEVICE!=null) {
					for (int i=0; i<all.size(); i++) {
						dev = (OSAudioDevice)all.get(i);
						if (!dev.input() && dev.system()) {
							return dev.id();
						}
					}
					return -1;
				}
			}
		} catch (Exception ex) {}
		return -1;
	}
	
	/**
	 * Same search as getUserNotifyDeviceId, keyed by the user output name.
	 */
	public int getUserOutputDeviceId() {
		try {
			ArrayList all = getDeviceList();
			if (all!=null) {
				OSAudioDevice dev = null;
				for (int i=0; i<all.size(); i++) {
					dev = (OSAudioDevice)all.get(i);
					if (USER_OUTPUT_DEVICE!=null) {
						if (!dev.input() && dev.name().equalsIgnoreCase(USER_OUTPUT_DEVICE)) {
							return dev.id();
						}
					} else {
						if (!dev.input() && dev.system()) {
							return dev.id();
						}
					}
				}
				if (USER_OUTPUT_DEVICE!=null) {
					for (int i=0; i<all.size(); i++) {
						dev = (OSAudioDevice)all.get(i);
						if (!dev.input() && dev.system()) {
							return dev.id();
						}
					}
					return -1;
				}
			}
		} catch (Exception ex) {}
		return -1;
	}
	
	/**
	 * An unset name yields the system input device. A set but unmatched name yields null, with no
	 * fallback to the system device as the output lookups have.
	 */
	public OSAudioDevice getUserInputDevice() {
		try {
			if (USER_INPUT_DEVICE==null) {
				return getSystemInputDevice();
			}
			ArrayList all = getDeviceList();
			if (all!=null) {
				OSAudioDevice dev = null;
				for (int i=0; i<all.size(); i++) {
					dev = (OSAudioDevice)all.get(i);
					if (dev.input() && dev.name().equalsIgnoreCase(USER_INPUT_DEVICE)) {
						return dev;
					}
				}
				return null;
			}
		} catch (Exception ex) {}
		return null;
	}
	
	public static void setUserInputDeviceName(String deviceName) {
		USER_INPUT_DEVICE = deviceName;
	}
	
	/**
	 * Returns the output device with the user output name, else the system output device. Returns
	 * null only if that also fails or an exception is caught.
	 */
	public OSAudioDevice getUserOutputDevice() {
		try {
			if (USER_OUTPUT_DEVICE==null) {
				return getSystemOutputDevice();
			}
			ArrayList all = getDeviceList();
			if (all!=null) {
				OSAudioDevice dev = null; 
				for (int i=0; i<all.size(); i++) {
					dev = (OSAudioDevice)all.get(i);
					if (!dev.input() && dev.name().equalsIgnoreCase(USER_OUTPUT_DEVICE)) {
						return dev;
					}
				}
			}
			return getSystemOutputDevice();
		} catch (Exception ex) {}
		return null;
	}
	
	/**
	 * Same as getUserOutputDevice but keyed by the notify name; it also logs that name to standard
	 * error.
	 */
	public OSAudioDevice getUserNotifyDevice() {
		try {
			System.err.println("getUserNotifyDevice "+USER_NOTIFY_DEVICE);
			if (USER_NOTIFY_DEVICE==null) {
				return getSystemOutputDevice();
			}
			ArrayList all = getDeviceList();
			if (all!=null) {
				OSAudioDevice dev = null; 
				for (int i=0; i<all.size(); i++) {
					dev = (OSAudioDevice)all.get(i);
					if (!dev.input() && dev.name().equalsIgnoreCase(USER_NOTIFY_DEVICE)) {
						return dev;
					}
				}
			}
			return getSystemOutputDevice();
		} catch (Exception ex) {}
		return null;
	}
	
	public static void setUserOutputDeviceName(String deviceName) {
		USER_OUTPUT_DEVICE = deviceName;
	}
	
	public static String getUserOutputDeviceName() {
		return USER_OUTPUT_DEVICE;
	}
	
	public static void setUserNotifyDeviceName(String deviceName) {
		USER_NOTIFY_DEVICE = deviceName;
		System.err.println("setUserNotifyDeviceName "+deviceName);
	}
	
	public static String getUserNotifyDeviceName() {
		return USER_NOTIFY_DEVICE;
	}
	
	public static String getUserInputDeviceName() {
		return USER_INPUT_DEVICE;
	}
	
	public OSAudioDevice getSystemInputDevice() {
		try {
			ArrayList all = getDeviceList();
			if (all!=null) {
				OSAudioDevice dev = null; 
				for (int i=0; i<all.size(); i++) {
					dev = (OSAudioDevice)all.get(i);
					if (dev.input() && dev.system()) {
						return dev;
					}
				}
				return null;
			}
		} catch (Exception ex) {}
		return null;
	}
	
	public OSAudioDevice getSystemOutputDevice() {
		try {
			ArrayList all = getDeviceList();
			if (all!=null) {
				OSAudioDevice dev = null; 
				for (int i=0; i<all.size(); i++) {
					dev = (OSAudioDevice)all.get(i);
					if (!dev.input() && dev.system()) {
						return dev;
					}
				}
				return null;
			}
		} catch (Exception ex) {}
		return null;
	}
	
	/**
	 * Holds the lock while clearing and refilling, so no volume or mute call sees half-filled
	 * tables. Nulling the tables before initDeviceList drops devices that are no longer reported.
	 * Returns inputs before outputs, and null rather than an empty list when nothing was reported
	 * or anything threw.
	 */
	public final ArrayList getDeviceList() {
		
		ArrayList list = null;
		
		try {
			
			synchronized (this) {
				
				if (mInDevices!=null) {
					mInDevices.clear();
				}
				mInDevices  = null;
				
				if (mOutDevices!=null) {
					mOutDevices.clear();
				}
				mOutDevices = null;
				
				// the native side refills the device tables through addDevice()
				initDeviceList();
				
				OSAudioDevice dev = null;
				
				if (mInDevices!=null) {
					Iterator it = mInDevices.values().iterator();
					while (it.hasNext()) {		
						dev = (OSAudioDevice)it.next();
						if (list==null) {
							list = new ArrayList();
						}
						list.add(dev);
						dev = null;
					}
				}
				
				if (mOutDevices!=null) {
					Iterator it = mOutDevices.values().iterator();
					while (it.hasNext()) {		
						dev = (OSAudioDevice)it.next();
						if (list==null) {
							list = new ArrayList();
						}
						list.add(dev);
						dev = null;
					}
				}
				
			}
			
		} catch (Exception ex) {}
		
		return list;
	}
	
	/**
	 * Defaults to true, and stays true for id 0 without asking native code; a caught exception
	 * also leaves true.
	 */
	public boolean ifGetVolumeControlSupported(boolean in, int deviceId) {
		boolean supported = true;
		try {
			synchronized (this) {
				if (deviceId!=0) {
					supported = ifGetVolumeSupported(deviceId, (in?INPUT:OUTPUT));
				}
			}
		} catch (Exception ex) {ex.printStackTrace();}
		return supported;
	}
	
	/**
	 * Same defaulting as ifGetVolumeControlSupported, using the native volume-control check.
	 */
	public boolean isVolumeControlSupported(boolean in, int deviceId) {
		boolean supported = true;
		try {
			synchronized (this) {
				if (deviceId!=0) {
					supported = isDeviceAudioVolumeControlSupported(deviceId, (in?INPUT:OUTPUT));
				}
			}
		} catch (Exception ex) {ex.printStackTrace();}
		return supported;
	}
	
	/**
	 * Scales the native float by 100 and truncates: 0.756 gives 75. Returns 0 when the id is not
	 * in the table for that direction.
	 */
	public int volume(boolean in, int deviceId) {
		int serverVolume = 0;
		try {
			synchronized (this) {
				if (in && mInDevices!=null) {
					OSAudioDevice dev = (OSAudioDevice)mInDevices.get(""+deviceId);
					if (dev!=null) {
						float volume = getVolume(deviceId, INPUT);
						serverVolume = (int)(volume * 100.0f);
					}
				} else if (!in && mOutDevices!=null) {
					OSAudioDevice dev = (OSAudioDevice)mOutDevices.get(""+deviceId);
					if (dev!=null) {
						float volume = getVolume(deviceId, OUTPUT);
						serverVolume = (int)(volume * 100.0f);
					}
				}
			}
		} catch (Exception ex) {}
		return serverVolume;
	}
	
	/**
	 * Sends volume/100 to native code, e.g. 40 becomes 0.4f, and returns the reported value times
	 * 100, truncated. For an unknown id the requested volume comes back unchanged.
	 */
	public int volume(boolean in, int deviceId, int volume) {
		int serverVolume = volume;
		try {
			synchronized (this) {
				if (in && mInDevices!=null) {
					OSAudioDevice dev = (OSAudioDevice)mInDevices.get(""+deviceId);
					if (dev!=null) {
						float value = setVolume(deviceId, INPUT, volume / 100.0f);
						serverVolume = (int)(value*100);
					}
				} else if (!in && mOutDevices!=null) {
					OSAudioDevice dev = (OSAudioDevice)mOutDevices.get(""+deviceId);
					if (dev!=null) {
						float value = setVolume(deviceId, OUTPUT, volume / 100.0f);
						serverVolume = (int)(value*100);
					}
				}
			}
		} catch (Exception ex) {ex.printStackTrace();}
		return serverVolume;
	}
	
	/**
	 * Passes the id straight to native code, without the table check or lock used by the other
	 * device calls.
	 */
	public long getDeviceTime(int deviceId) {
		return getTime(deviceId);
	}
	
	/**
	 * Returns what native code reports, or false for an id unknown in that direction. Unlike the
	 * volume calls, exceptions are not caught here.
	 */
	public final boolean muteDevice(boolean in, int deviceId, boolean mute) {
		boolean muted = false;
		synchronized (this) {
			if (in && mInDevices!=null) {
				OSAudioDevice dev = (OSAudioDevice)mInDevices.get(""+deviceId);
				if (dev!=null) {
					muted = muted(deviceId, INPUT, mute);
				}
			} else if (!in && mOutDevices!=null) {
				OSAudioDevice dev = (OSAudioDevice)mOutDevices.get(""+deviceId);
				if (dev!=null) {
					muted = muted(deviceId, OUTPUT, mute);
				}
			}
		}
		return muted;
	}
	
	public final boolean isMutedDevice(boolean in, int deviceId) {
		boolean muted = false;
		synchronized (this) {
			if (in && mInDevices!=null) {
				OSAudioDevice dev = (OSAudioDevice)mInDevices.get(""+deviceId);
				if (dev!=null) {
					muted = isMuted(deviceId, INPUT);
				}
			} else if (!in && mOutDevices!=null) {
				OSAudioDevice dev = (OSAudioDevice)mOutDevices.get(""+deviceId);
				if (dev!=null) {
					muted = isMuted(deviceId, OUTPUT);
				}
			}
		}
		return muted;
	}
	
	/**
	 * Called from native code during initDeviceList. isInput and isSystem count as true only when
	 * exactly 1. A repeated id in the same direction is ignored, and a null name makes trim throw,
	 * so that device is skipped.
	 */
	private void addDevice(int id, String name, int isInput, int isSystem) {
		try {
			name = name.trim();
			boolean input = (isInput==1);
			if (input) {
				if (mInDevices==null) {
					mInDevices = new Hashtable();
				}
				if (!mInDevices.containsKey(""+id)) {
					OSAudioDevice dev = new OSAudioDevice(id,name,true,(isSystem==1));
					mInDevices.put(""+id,dev);
				}
			} else {
				if (mOutDevices==null) {
					mOutDevices = new Hashtable();
				}
				if (!mOutDevices.containsKey(""+id)) {
					OSAudioDevice dev = new OSAudioDevice(id,name,false,(isSystem==1));
					mOutDevices.put(""+id,dev);
				}
			}
		} catch (Exception ex) {}
	}

}
