/*
 * Receives encoded frames and signal levels from MP3Recorder, and names its capture device.
 */
package os.audio.mp3;

public interface MP3RecorderListener {

    void recorded(byte[] aData, boolean aSignalDetected);

    void signal(int aValue);

    int getDeviceId();
}
