/*
 * Callbacks through which MP3Playback gets blocks, device and state, and reports events.
 */
package os.audio.mp3;

public interface MP3PlaybackListener {

    void signal(int aValue);

    int getDeviceId();

    boolean isEOF();

    byte[] get(int aIdx);

    void end();

    void started();

    boolean isPaused();
}
