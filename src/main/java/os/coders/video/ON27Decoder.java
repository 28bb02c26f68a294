/*
 * Decoder-side subclass that shares ON2Codec's native handle and settings fields. Its setters push
 * new frame rate, key-frame interval or bitrate to native code only while a handle exists. decode
 * yields null when native decoding throws.
 */
package os.coders.video;

public class ON27Decoder extends ON2Codec {

	public ON27Decoder(byte format, long width, long height, long frameRate,
			long keyFrame, long bitrate) throws Exception {
		super(format, width, height, frameRate, keyFrame, bitrate);
	}
	
	/**
	 * The key-frame interval resets to three times the frame rate, so fr 15 gives 45, and any
	 * earlier setKeyFrame value is lost.
	 */
	@Override
	public void setFrameRate(long fr){
		try {
			if (mVideoCodecHandle != 0) {
				this.mFrameRate = fr;
				this.mKeyFrame = mFrameRate * 3;
				changeVideoCodec(mVideoCodecHandle, mFrameRate, mKeyFrame,
						mBitrate);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public long getFramerate() {
		return mFrameRate;
	}
	/**
	 * After destroyCodec the handle is 0, so this and the other setters neither store the value
	 * nor call native code.
	 */
	@Override
	public void setKeyFrame(long kf){
		try {
			if (mVideoCodecHandle != 0) {
				this.mKeyFrame = kf;
				changeVideoCodec(mVideoCodecHandle, mFrameRate, mKeyFrame,
						mBitrate);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	@Override
	public void setBitRate(long br){
		try {
			if (mVideoCodecHandle != 0) {
				this.mBitrate = br;
				changeVideoCodec(mVideoCodecHandle, mFrameRate, mKeyFrame,
						mBitrate);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	@Override
	public long getBitRate(){
		return mBitrate;
	}
	
	/**
	 * Takes the instance lock, so a running encode finishes first; the handle is then zeroed, so
	 * calling this again or decoding afterwards reaches no native code.
	 */
	@Override
	public void destroyCodec() {
		try {
			synchronized (this) {
				if (mVideoCodecHandle != 0) {
					destroyVideoCodec(mVideoCodecHandle);
					mVideoCodecHandle = 0;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the input unchanged when the handle is 0 or the input is null, and returns null only
	 * when the native call throws.
	 */
	@Override
	public byte[] decode(byte[] encodedVideo) throws Exception {
		try {
			if (mVideoCodecHandle != 0 && encodedVideo != null) {
				encodedVideo = decodeVideo(mVideoCodecHandle, encodedVideo);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			encodedVideo = null;
		}
		return encodedVideo;
	}
	
}
