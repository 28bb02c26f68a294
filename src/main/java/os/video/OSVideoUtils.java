/*
 * Keeps one lazily created instance that asks native code, while it is being built, for the video
 * capture devices and their inputs. It stores them as a table of device name to a table of input
 * name to input index. The native listing feeds detectedDevice, which builds both table levels and
 * turns on the capture-support flag, and deviceInputRemoved prunes them later. Callers read a copy
 * through getVideoDeviceTable.
 */
package os.video;

import java.util.Hashtable;

public class OSVideoUtils
{
	/**
	 * Set on the first getVideoUtils call, and every later call returns this same object.
	 */
	private static OSVideoUtils mUtilsInstance = null;
	// --------------------------------------------------------------------------
	private boolean					mIsVideoCaptureEnable = false;
	/**
	 * Stays null until a device is reported. Keys are trimmed device names, and values are
	 * Hashtables of trimmed input name to the input index as a String.
	 */
	private Hashtable 				mVideoDevicesTable = null;
	
	private OSVideoUtils()
	{
		// A failure while listing devices is swallowed, which leaves the instance with no table
		// and capture unsupported.
		try {
			createDevicesList();
		} catch (Exception e) {
		}
	}
	// --------------------------------------------------------------------------
	
	public static OSVideoUtils getVideoUtils()
	{
		if (mUtilsInstance == null)
			mUtilsInstance = new OSVideoUtils();
		
		return (mUtilsInstance);
	}
	// --------------------------------------------------------------------------
	
	public boolean isVideoCapturingSupported()
	{
		return(mIsVideoCaptureEnable);
	}
	// --------------------------------------------------------------------------
	
	public boolean setSourceVideoRectangle(String videoDeviceName, int inputSource, int w, int h)
	{
		boolean result = false;
		
		try
		{
			// A null name throws here, and the method then returns false.
			videoDeviceName = videoDeviceName.trim();
			
		    result = setVideoRect(videoDeviceName, inputSource, w, h);
		}
		catch (Exception e)
		{
			result = false;
		}
		
		return(result);
	}
	// --------------------------------------------------------------------------
	
	public native boolean	setVideoRect(String videoDeviceName, int inputSource, int w, int h);
	// --------------------------------------------------------------------------
	
	// native side reports each found device input through detectedDevice
	private native void	createDevicesList();
	// --------------------------------------------------------------------------
	
	public void deviceInputRemoved(String deviceName, String deviceInputName)
	{		
		try
		{
			deviceName = deviceName.trim();			
			deviceInputName = deviceInputName.trim();
			
			if (mVideoDevicesTable != null)
			{
				Hashtable inputsTable = (Hashtable)mVideoDevicesTable.get(deviceName);
				
				if (inputsTable != null)
				{
					inputsTable.remove(deviceInputName);
					
					if (inputsTable.isEmpty())
					{
						// if no input, then no device;
						mVideoDevicesTable.remove(deviceName);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	// --------------------------------------------------------------------------
	
	public Hashtable getVideoDeviceTable()
	{	
		Hashtable result = null;
		
		try
		{
			if (mVideoDevicesTable != null)
			{
				synchronized (mVideoDevicesTable)
				{
					// Hashtable.clone copies only the outer table, so the inner input tables in
					// the result are the same objects this class keeps and prunes.
					result = (Hashtable)mVideoDevicesTable.clone();
				}
			}
		}
		catch (Exception e)
		{
			result = null;
		}
		
		return(result);
	}
	// --------------------------------------------------------------------------
	
	private void detectedDevice(String device, String inputName, int inputIndex)
	{
		try
		{
			System.err.println("\tAdd record in video device table for device " + device + ", input name " + inputName + ", by index " + inputIndex);
			
			device = device.trim();
			inputName = inputName.trim();
			
			if (mVideoDevicesTable == null)
			{
				// mark as supported
				mIsVideoCaptureEnable = true;
				
				// no table, first time create table and add this device
				
				mVideoDevicesTable = new Hashtable();
			}
		
			if (mVideoDevicesTable.containsKey(device) == true)
			{
				// exists outer record, inside create inner table or continue 
				
				Hashtable inputsTable = (Hashtable)mVideoDevicesTable.get(device);
				
				// A repeated input name for one device keeps its first index; for example, input
				// "A" at 0 and then "A" at 2 leaves "A" mapped to "0".
				if (inputsTable.containsKey(inputName) == false)
				{
					// add inner input record
					
					System.err.println("\tAdd record in video device table for device " + device + ", input name " + inputName + ", by index " + inputIndex);
					
					inputsTable.put(inputName, "" + inputIndex);
				}
			}
			else
			{
				// create new outer record and inner table
				
				System.err.println("\tCreating record in video device table for device " + device + ", input name " + inputName + ", by index " + inputIndex);
				
				Hashtable inputsTable = new Hashtable();
				
				inputsTable.put(inputName, "" + inputIndex);
				
				mVideoDevicesTable.put(device, inputsTable);
			}
		}
		catch (Exception e)
		{
		}
	}
}
