/*
 * Round-trip tests for the codecs under os.coders: MP3 encoding and frame finding, resampling to
 * 22050 Hz, the G772Codec with both its G722 types, and the ON2 video encoder and decoder. Each
 * test pushes a synthetic tone or picture through in fixed-size blocks and checks the result by
 * measured pitch, level, length or mean pixel error rather than by exact bytes.
 */
package os.coders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import os.OSManager;
import os.Signals;
import os.coders.audio.G772Codec;
import os.coders.audio.MP3Codec;
import os.coders.audio.Resampler;
import os.coders.video.EncodedData;
import os.coders.video.ON27Decoder;
import os.coders.video.ON2Codec;

class CodecsTest {

    @BeforeAll
    static void load() {
        assertTrue(OSManager.loadLibrary(null));
    }

    @Test
    void mp3ToneSurvivesEncodingAndDecoding() throws Exception {
        MP3Codec codec = new MP3Codec();
        byte[] pcm = Signals.tone(440, 22050, 22050, 0.5);
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        // One second at 22050 Hz in chunks of 1152 bytes, 576 samples each; only what each encode
        // returns is decoded.
        for (int i = 0; i + 1152 <= pcm.length; i += 1152) {
            byte[] chunk = new byte[1152];
            System.arraycopy(pcm, i, chunk, 0, 1152);
            byte[] mp3 = codec.encode(chunk);
            if (mp3 != null && mp3.length > 0) {
                encoded.write(mp3);
                decoded.write(codec.decode(mp3));
            }
        }
        codec.destroyCodec();
        int samples = decoded.size() / 2;
        // Decoded output may fall short of the input by less than four frames of 576 samples: at
        // least 19747 of 22050 samples.
        assertTrue(samples <= 22050 && samples > 22050 - 4 * 576, "decoded samples " + samples);
        assertEquals(440, Signals.frequency(decoded.toByteArray(), 22050, 4000, samples), 5);

        byte[] frames = encoded.toByteArray();
        int length = MP3Codec.findEncodedMP3FrameLength(frames, 0);
        // 48 kbit/s at 22050 Hz (MPEG-2 layer III): 72 * 48000 / 22050 bytes, plus padding
        assertTrue(length == 156 || length == 157, "frame length " + length);
        // A second frame starts right where the first ends; five arbitrary bytes, or an offset one
        // byte into a frame, give -1.
        assertTrue(MP3Codec.findEncodedMP3FrameLength(frames, length) > 0);
        assertEquals(-1, MP3Codec.findEncodedMP3FrameLength(new byte[] { 1, 2, 3, 4, 5 }, 0));
        assertEquals(-1, MP3Codec.findEncodedMP3FrameLength(frames, 1));
    }

    @Test
    void resamplerBringsToneTo22050() throws Exception {
        Resampler resampler = new Resampler();
        byte[] pcm = Signals.tone(1000, 16000, 16000, 0.5);
        byte[] out = new byte[0];
        // Blocks of 320 bytes, 160 samples, carry one second at 16 kHz; the joined output must be
        // about 22050 samples with the 1000 Hz pitch kept.
        for (int i = 0; i < pcm.length; i += 320) {
            byte[] block = new byte[320];
            System.arraycopy(pcm, i, block, 0, 320);
            out = Signals.concat(out, resampler.resample(block, 16000));
        }
        resampler.destroy();
        assertEquals(22050, out.length / 2, 100);
        assertEquals(1000, Signals.frequency(out, 22050, 1000, out.length / 2), 10);
    }

    @Test
    void g722RoundTripKeepsToneForEachType() throws Exception {
        // a 10 kHz tone needs the 14 kHz type
        for (int[] typeAndTone : new int[][] { { CodecsDefs.G722_7KHZ, 1000 }, { CodecsDefs.G722_14KHZ, 10000 } }) {
            G772Codec codec = new G772Codec((byte) typeAndTone[0]);
            // The sample rate comes from the codec, SAMPLES_PER_MS × 1000, and half a second of
            // tone is coded in PCM_PACKAGE_SIZE blocks, each encoding to exactly
            // ENCODED_PACKAGE_SIZE bytes.
            int tone = typeAndTone[1], rate = codec.SAMPLES_PER_MS * 1000;
            byte[] pcm = Signals.tone(tone, rate, rate / 2, 0.5);
            byte[] out = new byte[0];
            for (int i = 0; i + codec.PCM_PACKAGE_SIZE <= pcm.length; i += codec.PCM_PACKAGE_SIZE) {
                byte[] block = new byte[codec.PCM_PACKAGE_SIZE];
                System.arraycopy(pcm, i, block, 0, block.length);
                byte[] encoded = codec.encode(block);
                assertEquals(codec.ENCODED_PACKAGE_SIZE, encoded.length);
                out = Signals.concat(out, codec.decode(encoded, false));
            }
            codec.destroy();
            // Decoded output is as long as the input, the pitch within 1 % and the level above 0.2
            // of full scale; a half-scale sine has an RMS of about 0.35.
            assertEquals(pcm.length, out.length);
            assertEquals(tone, Signals.frequency(out, rate, rate / 10, out.length / 2), tone / 100.0);
            assertTrue(Signals.rms(out, rate / 10, out.length / 2) > 0.2);
        }
        // A type byte of 5 is rejected with an exception.
        assertThrows(Exception.class, () -> new G772Codec((byte) 5));
    }

    @Test
    void videoCodecGivesPictureBack() throws Exception {
        // 64 × 48 pictures in RGB24 (9216 bytes) and I420 (4608 bytes) are encoded five times
        // each; only the first encode is a key frame, and the last decode is compared with the
        // source.
        int w = 64, h = 48;
        for (byte format : new byte[] { CodecsDefs.BF_RGB24, CodecsDefs.BF_I420 }) {
            byte[] picture = format == CodecsDefs.BF_RGB24 ? rgbPicture(w, h) : i420Picture(w, h);
            ON2Codec encoder = new ON2Codec(format, w, h, 15, 45, 1000000);
            ON27Decoder decoder = new ON27Decoder(format, w, h, 15, 45, 1000000);
            byte[] decoded = null;
            for (int i = 0; i < 5; i++) {
                EncodedData frame = encoder.encode(picture, (byte) 0);
                assertNotNull(frame);
                assertEquals(i == 0, frame.IS_KEY_FRAME);
                decoded = decoder.decode(frame.VIDEO_ENCODED);
            }
            encoder.destroyCodec();
            decoder.destroyCodec();
            // a destroyed codec reaches no native code: its input comes back as it was
            byte[] packet = { 1, 2, 3 };
            assertSame(packet, encoder.decode(packet));
            assertSame(packet, decoder.decode(packet));
            assertEquals(picture.length, decoded.length);
            double error = 0;
            for (int i = 0; i < picture.length; i++) {
                error += Math.abs((picture[i] & 0xFF) - (decoded[i] & 0xFF));
            }
            // Mean absolute difference per byte, on the 0 to 255 scale, must stay below 8.
            assertTrue(error / picture.length < 8, "mean error " + error / picture.length);
        }
    }

    @Test
    void keyFramesComeAtTheIntervalLastGiven() throws Exception {
        ON2Codec encoder = new ON2Codec(CodecsDefs.BF_I420, 64, 48, 15, 4, 1000000);
        // With 13 frames, keys at 0, 6 and 12 show that the interval set by setKeyFrame is the one
        // the encoder follows.
        encoder.setKeyFrame(6);
        List<Integer> keys = new ArrayList<>();
        for (int i = 0; i < 13; i++) {
            if (encoder.encode(i420Picture(64, 48), (byte) 0).IS_KEY_FRAME) {
                keys.add(i);
            }
        }
        encoder.destroyCodec();
        assertEquals(List.of(0, 6, 12), keys);
    }

    /**
     * Gradients that differ in every channel: red x × 4, green y × 5, blue 200 on the left half
     * and 40 on the right.
     */
    private static byte[] rgbPicture(int w, int h) {
        byte[] rgb = new byte[w * h * 3];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = (y * w + x) * 3;
                rgb[i] = (byte) (x * 4);
                rgb[i + 1] = (byte) (y * 5);
                rgb[i + 2] = (byte) (x < w / 2 ? 200 : 40);
            }
        }
        return rgb;
    }

    /**
     * The Y plane of w × h bytes ramps 16 + 3x across each row; the next quarter-size plane, U,
     * holds 100 and the last, V, holds 160.
     */
    private static byte[] i420Picture(int w, int h) {
        byte[] yuv = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            yuv[i] = (byte) (16 + (i % w) * 3);
        }
        for (int i = w * h; i < yuv.length; i++) {
            yuv[i] = (byte) (i < w * h * 5 / 4 ? 100 : 160);
        }
        return yuv;
    }
}
