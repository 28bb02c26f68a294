/*
 * A FIFO byte queue on top of ByteArrayOutputStream: written bytes are read back from the front,
 * and each read moves the rest into a new array of exactly the remaining size.
 */
package os.audio;

import java.io.ByteArrayOutputStream;

class OSAudioPlaybackBuffer extends ByteArrayOutputStream {

	public OSAudioPlaybackBuffer() {
		super();		
	}
	
	public int read(int length, byte[] bytes) {
		int readed = 0;
		try {

			// Needs strictly more bytes than requested: with 10 bytes buffered, a read of 10
			// returns 0 and leaves the buffer as it is.
			if (length < super.count) {
				System.arraycopy(super.buf, 0, bytes, 0, length);
				byte[] tmp       = super.buf;
				super.buf		 = new byte[(super.count-length)];
				super.count		 = super.buf.length;
				System.arraycopy(tmp, length, super.buf, 0, super.count);
				tmp	   			 = null;
				readed   = length;
			}

		} catch (Exception ex) {ex.printStackTrace();}
		return readed;
	}
	
	public byte[] read(int length) {
		
		if (length<=0) {
			return null;
		}
		
		byte[] rBytes = new byte[length];
		
		if (read(length,rBytes)==length) {
			return rBytes;
		}
		
		return null;

	}
	
	public void clear() {
		if (super.buf!=null) {
			super.count = 0;
			super.buf = new byte[super.count];				
		}
	}

}
