/*
 * Wraps one native G722 codec handle. The constructor creates the handle and sizes the PCM packet
 * and sample rate for the chosen type. Encode and decode pass byte arrays straight to native code
 * under the instance lock, and destroy releases the handle.
 */
package os.coders.audio;

import os.coders.CodecsDefs;

public class G772Codec {

	/**
	 * These are instance fields rather than constants, because the constructor changes them per
	 * codec type.
	 */
	public int PCM_PACKAGE_SIZE = 640;
	public int ENCODED_PACKAGE_SIZE = 60;
	public int SAMPLES_PER_MS = 16;

	private long mCodecHandle = 0;
	private int mCodecType = 0;

	private native long createAudioCodec(byte codecType);

	private native byte[] encodeAudio(long codecHandle, byte[] audio);

	private native byte[] decodeAudio(long codecHandle, byte[] audio,
			boolean isPacked);

	private native void destroyAudioCodec(long codecHandle);

	public G772Codec(byte codecType) throws Exception {
		try {
			mCodecType = codecType;
			this.mCodecHandle = createAudioCodec(codecType);
			// For G722_14KHZ, PCM_PACKAGE_SIZE doubles from 640 to 1280 and SAMPLES_PER_MS becomes
			// 32. Any unknown type keeps the defaults 640 and 16.
			switch (codecType) {
			case  CodecsDefs.G722_7KHZ:
				SAMPLES_PER_MS = 16;
				break;
			case CodecsDefs.G722_14KHZ:
				PCM_PACKAGE_SIZE = (PCM_PACKAGE_SIZE * 2);
				SAMPLES_PER_MS = 32;
				break;
			default:
				break;
			}
		} catch (Exception ex) {
			// Any exception from native creation becomes handle 0, so the check below reports
			// every creation failure with the same message.
			this.mCodecHandle = 0;
		}
		if (mCodecHandle == 0)
			throw new Exception("Failed to create G722 audio codec.");

	}

	public byte[] encode(byte[] audio) throws Exception {
		synchronized (this) {
			return encodeAudio(mCodecHandle, audio);
		}
	}

	public byte[] decode(byte[] audio, boolean isPacked) throws Exception {
		synchronized (this) {
			return decodeAudio(mCodecHandle, audio, isPacked);
		}
	}

	public void destroy() {
		try {
			synchronized (this) {
				if (mCodecHandle != 0)
					destroyAudioCodec(mCodecHandle);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
