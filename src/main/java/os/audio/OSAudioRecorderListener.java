/*
 * Callbacks a recorder uses for captured audio, signal levels, device ids and the end of playback.
 */
package os.audio;

public interface OSAudioRecorderListener {
	
	public void recorded(byte[] buffer, boolean signal);
	public void micSignalLevel(int level);
	public void spkSignalLevel(int level);
	public int getInputDeviceId();
	public int getOutputDeviceId();
	public void playbackEnded();

}
