/*
 * Buffers decoded PCM in a byte stream that can also be consumed from its front, first in, first
 * out.
 */
package os.audio.mp3;

import java.io.ByteArrayOutputStream;

public class MP3Buffer extends ByteArrayOutputStream {

    /**
     * Returns null when fewer than reqLen bytes are held; otherwise it returns the first reqLen
     * bytes and keeps the rest in a new array. For example, 10 bytes held and read(4) returns
     * bytes 0 to 3 and leaves 6.
     */
    public byte[] read(int reqLen) {
        try {
            if (reqLen > count) {
                return null;
            }
            byte[] rBytes = new byte[reqLen];
            System.arraycopy(this.buf, 0, rBytes, 0, reqLen);
            byte[] tmp = this.buf;
            this.buf = new byte[this.count - reqLen];
            count = this.buf.length;
            System.arraycopy(tmp, reqLen, this.buf, 0, this.count);
            tmp = null;
            return rBytes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }



    /**
     * Drops all held bytes.
     */
    public void clear() {
        if (buf != null) {
            count = 0;
            buf = new byte[0];
        }
    }
}
