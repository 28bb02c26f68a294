/*
 * Wraps one native video codec handle, created from format, size, frame rate, key-frame interval
 * and bitrate. Those settings are kept in protected fields, and each setter updates one of them
 * and resends all three tunables through changeVideoCodec. Encode, decode, setters and destroy
 * take the instance lock, so native calls on one handle never overlap.
 */
package os.coders.video;

public class ON2Codec {
    /**
     * 0 means no native codec; every native call checks it first, and destroyCodec resets it.
     */
    protected long mVideoCodecHandle = 0;
    protected byte mFormat = 0;
    protected long mWidth = 0;
    protected long mHeight = 0;
    protected long mFrameRate = 0;
    protected long mKeyFrame = 0;
    protected long mBitrate = 0;

    native protected long createVideoCodec(byte format, long width, long height,
            long frameRate, long keyFrame, long bitRate);

    native protected long createVideoCodecON26(byte format, long width, long height,
            long frameRate, long keyFrame, long bitRate);

    native protected void changeVideoCodec(long handle, long framerate,
            long keyframerate, long bitrate);

    native protected byte[] encodeVideo(long handle, byte[] bytes, byte key);

    native protected byte[] encodeVideoInt(long handle, int[] ints, byte key);

    native protected byte[] decodeVideo(long handle, byte[] bytes);

    native protected void destroyVideoCodec(long handle);

    /**
     * The fields are stored only after a nonzero handle comes back; on 0 an exception is thrown
     * instead.
     */
    public ON2Codec(byte format, long width, long height, long frameRate, long keyFrame, long bitrate)
            throws Exception {
        this.mVideoCodecHandle = createVideoCodec(format, width, height, frameRate, keyFrame,
                bitrate);
        if (mVideoCodecHandle == 0) {
            throw new Exception("Failed create video codec");
        }
        this.mFormat = format;
        this.mWidth = width;
        this.mHeight = height;
        this.mFrameRate = frameRate;
        this.mKeyFrame = keyFrame;
        this.mBitrate = bitrate;
    }

    /**
     * The handle is checked before the lock is taken. The key-frame interval becomes three times
     * the rate, so fr 25 gives 75.
     */
    public void setFrameRate(long fr) {
        try {
            if (mVideoCodecHandle != 0) {
                synchronized (this) {
                    this.mFrameRate = fr;
                    this.mKeyFrame = mFrameRate * 3;
                    changeVideoCodec(mVideoCodecHandle, mFrameRate, mKeyFrame,
                            mBitrate);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public long getFramerate() {
        return mFrameRate;
    }

    /**
     * The field is assigned before the native call, so it keeps the new value even when
     * changeVideoCodec throws, because that exception is only printed.
     */
    public void setKeyFrame(long kf) {
        try {
            synchronized (this) {
                if (mVideoCodecHandle != 0) {
                    this.mKeyFrame = kf;
                    changeVideoCodec(mVideoCodecHandle, mFrameRate, mKeyFrame,
                            mBitrate);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public long getKeyFrame() {
        return mKeyFrame;
    }

    public void setBitRate(long br) {
        try {
            synchronized (this) {
                if (mVideoCodecHandle != 0) {
                    this.mBitrate = br;
                    changeVideoCodec(mVideoCodecHandle, mFrameRate, mKeyFrame,
                            mBitrate);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public long getBitRate() {
        return mBitrate;
    }

    /**
     * Holding the lock means the handle cannot be freed while an encode or decode is using it.
     */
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
     * If decodeVideo throws, the assignment never happens, so the original encoded bytes are
     * returned. The same happens when the codec is destroyed or the input is null.
     */
    public byte[] decode(byte[] encodedVideo) throws Exception {
        try {
            synchronized (this) {
                if (mVideoCodecHandle != 0 && encodedVideo != null) {
                    encodedVideo = decodeVideo(mVideoCodecHandle, encodedVideo);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return encodedVideo;
    }

    /**
     * Returns null when the handle is 0, the input is null, or native code returns null or throws.
     * The key argument goes to native code unchanged.
     */
    public final EncodedData encode(byte[] rawVideo, byte key) throws Exception {
        EncodedData ed = null;
        try {
            synchronized (this) {
                if (mVideoCodecHandle != 0 && rawVideo != null) {
                    byte[] tmp = encodeVideo(mVideoCodecHandle, rawVideo, key);
                    if (tmp != null) {
                        // First byte is the key frame flag, the rest is the payload
                        ed = new EncodedData();
                        // The frame is a key frame only when the first byte is exactly 1. For
                        // native output {1, a, b, c}, IS_KEY_FRAME is true and VIDEO_ENCODED is
                        // {a, b, c}. An empty native array throws here, and that exception is
                        // caught, so null is returned.
                        ed.IS_KEY_FRAME = tmp[0] == 1;
                        ed.VIDEO_ENCODED = new byte[tmp.length - 1];
                        System.arraycopy(tmp, 1, ed.VIDEO_ENCODED, 0,
                                ed.VIDEO_ENCODED.length);
                        tmp = null;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ed;
    }

    /**
     * Same layout and null rules as the byte[] overload, but native code receives the pixels as an
     * int array.
     */
    public final EncodedData encode(int[] rawVideo, byte key) throws Exception {
        EncodedData ed = null;
        try {
            synchronized (this) {
                if (mVideoCodecHandle != 0 && rawVideo != null) {
                    byte[] tmp = encodeVideoInt(mVideoCodecHandle, rawVideo, key);
                    if (tmp != null) {
                        ed = new EncodedData();
                        ed.IS_KEY_FRAME = tmp[0] == 1;
                        ed.VIDEO_ENCODED = new byte[tmp.length - 1];
                        System.arraycopy(tmp, 1, ed.VIDEO_ENCODED, 0,
                                ed.VIDEO_ENCODED.length);
                        tmp = null;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ed;
    }
}
