package os;

/**
 * Test helper: 16-bit little-endian mono PCM tones and their measures.
 */
public final class Signals {

    private Signals() {
    }

    public static byte[] tone(double frequency, int rate, int samples, double amplitude) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // 32767 is full scale, so amplitude 0.5 gives peaks of about 16384.
            int s = (int) Math.round(amplitude * 32767 * Math.sin(2 * Math.PI * frequency * i / rate));
            // Low byte first.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    public static short sample(byte[] pcm, int i) {
        // The low byte is masked to stay unsigned; the high byte keeps its sign.
        return (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
    }

    /** Frequency from the upward zero crossings of samples [from, to). */
    public static double frequency(byte[] pcm, int rate, int from, int to) {
        // Counts whole periods between the first and last upward crossing.
        int first = -1, last = -1, count = 0;
        for (int i = from + 1; i < to; i++) {
            if (sample(pcm, i - 1) < 0 && sample(pcm, i) >= 0) {
                if (first < 0) {
                    first = i;
                } else {
                    count++;
                }
                last = i;
            }
        }
        // For example, 44 periods over 2200 samples at 22050 Hz give 441 Hz. Fewer than two
        // crossings give 0.
        return count == 0 ? 0 : (double) count * rate / (last - first);
    }

    /** Root mean square of samples [from, to), as a fraction of full scale. */
    public static double rms(byte[] pcm, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += (double) sample(pcm, i) * sample(pcm, i);
        }
        // max(1, ...) keeps an empty range from dividing by zero. A sine at amplitude 0.5 gives
        // about 0.354.
        return Math.sqrt(sum / Math.max(1, to - from)) / 32768;
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
