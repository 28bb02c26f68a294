package os;

/**
 * Wraps the native OS library's lifecycle and holds a debug flag that controls logging to stderr.
 */
public class OSManager {
  
	public static boolean DEBUG = true;
  private static boolean mIsInited = false;
  private Thread mPowerDetectionThread = null;
  private static boolean mIsPDStarted = false;
  private static boolean mIsPDError = false;
  
  private static native void initMethodIDs();
  
  private static native void destroy();
  
  public OSManager() throws Exception {
    // The flag is static, so constructing any one instance marks the whole class as initialised.
    mIsInited = true;
  }
  
  /**
   * log data to stderr when debugging is on
   * @param message the message to print
   */
  public static void log(String message) {
    if(DEBUG == true && message != null) {
      System.err.println(message);
    }
  }
  
  /**
   * loads a dynamically linked library
   * @return true if the library was loaded
   */
  public static boolean loadLibrary(String lib) { 
    boolean result = false;
    // With a null argument the library is looked up by name on the library path (the platform
    // adds its own prefix and suffix: libOS.so, libOS.jnilib); otherwise the argument must be an
    // absolute file path.
    try {
      if(lib == null) {
        System.loadLibrary("OS");
      } else {
        System.load(lib);
      }
      
      result = true;
    } catch(Throwable e) {
      result = false;
    }
    return result;
  }
  
  /**
   * destroy all objects into OS and clear all OS resources
   */
  public static void destroyOs() {
    destroy();
  }
  
  static OSManager osManager = null;
  
  public static void main(String[] args) {
    System.err.println("\n=====AudioFilePlayer NEW======\n");
    // The library's path may be given as the first argument; without one it is found by name.
    loadLibrary(args.length > 0 ? args[0] : null);
    try {
      osManager = new OSManager();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
