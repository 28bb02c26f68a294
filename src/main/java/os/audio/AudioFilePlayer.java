package os.audio;

public class AudioFilePlayer {
  
  private volatile long mNativePlayerLong = 0;
  
  public AudioFilePlayer() {
    System.err.println("\n=====AudioFilePlayer NEW======\n");
  }
  
  /**
   * plays an audio file on the given output device through the native player
   * @param fileName the file to play
   * @return true if a non-empty file name was given
   */
  public boolean play(int device, String fileName, boolean loop) {
    boolean result = false;
    try {
      // A file still playing is stopped first. The handle is then reset, so a failed or skipped
      // play leaves stop() with nothing to do.
      stop();
      mNativePlayerLong = 0;
      if(fileName != null && fileName.length() > 0) {
        // True only means a non-empty name was passed. A native failure inside still returns true.
        result = true;
        try {
          System.err.println("\n=====play======\n");
          mNativePlayerLong = Play(device, fileName, loop);
        } catch(Exception e) {
        }
      }
    } catch(Exception e) {
      result = false;
    }
    
    return result;
  }
  
  public void stop() {
    if(mNativePlayerLong == 0) return;
    try {
      System.err.println("Player prepare to stop " + mNativePlayerLong);
      if(mNativePlayerLong != 0) {
        // The handle is not cleared after stopping, so isPlayed keeps querying the same handle.
        Stop(mNativePlayerLong);
      }
    } catch(Exception e) {
    }
  }
  
  private void finishCallBack() {
    System.err.println("Callback fom player to stop on " + mNativePlayerLong);
    stop();
  }
  
  public boolean isPlayed() {
    boolean isPlayed = false;
    
    synchronized(this) {
        if(mNativePlayerLong != 0) {        
            isPlayed = isPlay(mNativePlayerLong);
        }
    }
    
    return isPlayed;
  }
  
  private native long Play(int device, String fileName, boolean loop);
  private native void Stop(long mPlayerLong);
  private native boolean isPlay(long mPlayerLong);
}
