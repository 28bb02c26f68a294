/*
 * Keeps one lazily created instance, returned by getUSBManager; construction only sets the
 * detected flag, and the device list stays null.
 */
package os;

import java.util.ArrayList;

public class USB {
  
  private ArrayList mUsbDeviceList = null;
  private static USB mUSBManager = null;
  
  private boolean mDetected = false;
  
  private USB() {
    try {
      mDetected = true;
    } catch (Exception e) {
      mDetected = false;
    }
  }
    
  public static USB getUSBManager() {
	  return mUSBManager == null ? (mUSBManager = new USB()) : mUSBManager;
  }
   
}
