/*
 * Holds one encoded video frame, as a key-frame flag plus its payload bytes.
 */
package os.coders.video;

public class EncodedData {
	public boolean IS_KEY_FRAME = false;
	public byte[] VIDEO_ENCODED = null;

	public EncodedData() {
		super();
	}
}
