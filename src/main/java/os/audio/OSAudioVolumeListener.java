/*
 * Callbacks that receive a volume value and a mute flag.
 */
package os.audio;

public interface OSAudioVolumeListener {
	
	public abstract void volume(int value);
	public abstract void muted(boolean flag);

}
