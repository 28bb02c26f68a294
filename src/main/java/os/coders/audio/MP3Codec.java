/*
 * MP3 encoder and decoder over one native handle. Encoding first appends PCM bytes to an in-memory
 * FIFO and hands native code exactly 1152 bytes at a time, returning null until that much has
 * built up. Decoding passes input straight to native code. createCodec must succeed before use,
 * and destroyCodec frees the native handle and then the buffer.
 */
package os.coders.audio;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public class MP3Codec {
	/**
	 * Evaluates to 576.
	 */
	public static final int MP3_FRAME_SAMPLES = 1152/2;
	public static final int PCM_BUFFER_SIZE = 2304;
	private long mCodecHandle = 0;

	private native long create();

	private native void delete(long handle);

	private native byte[] encode(long handle, byte[] bytes);

	private native byte[] decode(long handle, byte[] bytes);

	public static native int findEncodedMP3FrameLength(byte[] bytes, int offset);

	public MP3Codec() throws Exception {
		if (!createCodec()) {
			throw new Exception("Failed to create mp3 codec");
		}
	}

	/**
	 * The buffer is built before the native handle, so it exists even when create() fails. Any
	 * exception leaves the handle at 0, which makes this return false.
	 */
	private boolean createCodec() {
	    try {
    		mIOEncodeBuffer = new MP3EncodeBuffer();
    		mCodecHandle = create();
	    } catch (Exception e) {
	        mCodecHandle = 0;
	        e.printStackTrace();
	    }
		return mCodecHandle != 0;
	}

	/**
	 * Because the handle is zeroed, a second call does nothing, and encode, decode and nextEncode
	 * then return null.
	 */
	public void destroyCodec() {
		try {
			if (mCodecHandle != 0) {
				delete(mCodecHandle);
				mIOEncodeBuffer.close();
				mIOEncodeBuffer = null;
				mCodecHandle = 0;
			}
		} catch (Exception e) {
			mCodecHandle = 0;
		}
	}

	/**
	 * Returns null when the codec is destroyed, the input is null, or native decoding throws.
	 */
	public byte[] decode(byte[] bytes) {
		byte[] decoded = null;
		try {
			if (mCodecHandle != 0 && bytes != null) {
				decoded = decode(mCodecHandle, bytes);
			}
		} catch (Exception e) {
			decoded = null;
		}
		return decoded;
	}

	/**
	 * Buffers the input and then encodes at most one 1152-byte chunk. For example, writing 1000
	 * bytes returns null, and then writing 400 more encodes the first 1152 bytes and leaves 248
	 * buffered. Any further full chunks stay queued for nextEncode.
	 */
	public byte[] encode(byte[] bytes) {
	    byte[] encoded = null;
		try {
			if (mCodecHandle != 0) {
				if(bytes != null) {
				    byte[] data = mIOEncodeBuffer.write(bytes);
				    if (data != null){
	                    encoded = encode(mCodecHandle, data);
	                }
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
			encoded = null;
		}
		return encoded;
	}
	/**
	 * Only buffers the bytes; callers then drain them by calling nextEncode until it returns null.
	 */
	public void doEncode(byte[] bytes) {
        try {
            if (mCodecHandle != 0) {
                if(bytes != null) {
                    mIOEncodeBuffer.doWrite(bytes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	/**
	 * Returns null while fewer than 1152 bytes are buffered or when the codec is destroyed.
	 */
	public byte[] nextEncode() {
	    byte[] encoded = null;
        try {
            if (mCodecHandle != 0) {
                    byte[] data = mIOEncodeBuffer.read();
                    if (data != null){
                        encoded = encode(mCodecHandle, data);
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoded;
    }

    /**
     * If Resampler construction throws, the buffer still works for encoding, with mResampler left
     * null.
     */
    class MP3EncodeBuffer {
        private short[] mBuffer = null;
        private IOBuffer mIOBuffer = null;
        private Resampler mResampler = null;
        private FileOutputStream resStream = null;

        public MP3EncodeBuffer() {
            mIOBuffer = new IOBuffer();
            try {
                mResampler = new Resampler();
            } catch (Exception e) {
            }
        }
        public byte[] resample(byte[] src, int inSampleRate) throws Exception {
            return mResampler.resample(src, inSampleRate);
        }

        public void close() {
            try {
                mIOBuffer.clear();
                mIOBuffer = null;
                mResampler.destroy();
                mResampler = null;
           } catch (Exception e) { }
        }
        /**
         * The audio must be non-null, because its length is read directly.
         */
        public void doWrite(byte[] audio) throws Exception {
            mIOBuffer.write(audio, 0, audio.length);
        }
        public byte[] write(byte[] audio ) throws Exception {
            mIOBuffer.write(audio, 0, audio.length);
            return read();
        }
        /**
         * When fewer than 1152 bytes are held, this returns null and leaves the buffer unchanged.
         */
        public byte[] read() throws Exception {
            // One MP3 frame worth of 16-bit PCM samples
            return mIOBuffer.read(1152);
        }
    }

	/**
	 * Set by createCodec and nulled by destroyCodec together with the handle, so the handle checks
	 * in the public methods also guard this field.
	 */
	private MP3EncodeBuffer mIOEncodeBuffer = null;
    /**
     * Extends ByteArrayOutputStream to reach its protected buf and count, turning the stream into
     * a FIFO read from the front.
     */
    class IOBuffer extends ByteArrayOutputStream  {
        public IOBuffer(){
        }
        /**
         * Copies out the first size bytes and moves the rest into a new array exactly count-size
         * long. For example, with count 1400 and size 1152, it returns 1152 bytes and leaves count
         * and buf length at 248, so the next write grows the array.
         */
        public byte[] read(int size){
            try {
                if(size>count) {
                    return null;
                }
                byte[] rBytes = new byte[size];
                System.arraycopy(buf, 0, rBytes, 0, size);
                byte[] tmp = buf;
                // count is reduced inside the size expression, so the copy below already uses the
                // remaining length.
                buf = new byte[count-=size];
                System.arraycopy(tmp, size, buf, 0, count);
                tmp = null;
                return rBytes;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        /**
         * Drops both the contents and the capacity.
         */
        public void clear() {
            if(buf!=null){
                count = 0;
                buf = new byte[0];
            }
        }
    }
    private short[] mCashBuffer = null;
    
}
