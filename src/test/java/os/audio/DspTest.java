/*
 * Tests the two signal processors of os.audio.dsp on synthetic tones: JAEC, which cleans the
 * microphone frame it is given in place using the matching speaker frame, and JLevelMeter, which
 * tells signal from background noise and reports peak and noise levels in dB.
 */
package os.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import os.OSManager;
import os.Signals;
import os.audio.dsp.JAEC;
import os.audio.dsp.JLevelMeter;

class DspTest {

    @BeforeAll
    static void load() {
        assertTrue(OSManager.loadLibrary(null));
    }

    /**
     * Copies frame number index, FRAME_SIZE samples of 16-bit PCM, out of a longer buffer.
     */
    private static byte[] frame(byte[] pcm, int index) {
        byte[] f = new byte[JAEC.FRAME_SIZE * 2];
        System.arraycopy(pcm, index * f.length, f, 0, f.length);
        return f;
    }

    @Test
    void echoCancellerRemovesSpeakerEchoAndPassesTheMic() {
        int frames = 150;
        int samples = frames * JAEC.FRAME_SIZE;
        byte[] speaker = Signals.tone(700, JAEC.SAMPLE_FREQ, samples, 0.5);
        // the echo: the speaker 10 ms later at half its level
        byte[] mic = new byte[samples * 2];
        // The first 160 mic samples stay zero; from there each is the speaker sample 160 earlier,
        // halved.
        for (int i = 160; i < samples; i++) {
            int s = Signals.sample(speaker, i - 160) / 2;
            mic[2 * i] = (byte) s;
            mic[2 * i + 1] = (byte) (s >> 8);
        }
        JAEC aec = JAEC.getAECControl();
        assertTrue(aec.create());
        double in = 0, out = 0;
        for (int i = 0; i < frames; i++) {
            byte[] m = frame(mic, i);
            aec.processFrame(m, frame(speaker, i));
            // Only frames 100 to 149 are measured, after the canceller has had 100 frames to
            // adapt; the echo must drop below a tenth of its level, and the speaker level reads
            // about -6 dB for a half-scale tone.
            if (i >= 100) {
                in += Signals.rms(frame(mic, i), 0, JAEC.FRAME_SIZE);
                out += Signals.rms(m, 0, JAEC.FRAME_SIZE);
            }
        }
        assertTrue(out < in / 10, "echo left " + out / in);
        assertTrue(aec.getSpkSignalDetected());
        assertEquals(-6, aec.getSpkLevelDB(), 1);

        // Then a 300 Hz voice alone, with silent speaker frames: the last processed frame must
        // keep more than half its level, and only the mic signal is detected.
        byte[] voice = Signals.tone(300, JAEC.SAMPLE_FREQ, 50 * JAEC.FRAME_SIZE, 0.3);
        byte[] last = null;
        for (int i = 0; i < 50; i++) {
            last = frame(voice, i);
            aec.processFrame(last, new byte[JAEC.FRAME_SIZE * 2]);
        }
        assertTrue(Signals.rms(last, 0, JAEC.FRAME_SIZE) > 0.5 * Signals.rms(frame(voice, 49), 0, JAEC.FRAME_SIZE));
        assertTrue(aec.getMicSignalDetected());
        assertFalse(aec.getSpkSignalDetected());
        aec.delete();
    }

    @Test
    void levelMeterTellsToneFromSilence() {
        JLevelMeter meter = JLevelMeter.getLevelMeter();
        Random random = new Random(1);
        byte[] quiet = new byte[320];
        for (int i = 0; i < quiet.length; i += 2) {
            quiet[i] = (byte) (random.nextInt(61) - 30);   // about -60 dB of full scale
            quiet[i + 1] = (byte) (quiet[i] < 0 ? -1 : 0);
        }
        // Twenty quiet frames let the meter learn the noise floor without calling them signal;
        // then one half-scale tone frame is signal, peaking at about -6 dB with the floor near -60
        // dB.
        for (int i = 0; i < 20; i++) {
            assertFalse(meter.getSignalActivity(quiet));
        }
        assertTrue(meter.getSignalActivity(Signals.tone(1000, 16000, 160, 0.5)));
        assertEquals(-6, meter.getPeakLevel(), 1);
        assertEquals(-60, meter.getNoiseLevel(), 2);
        // after digital silence the quiet frame stands far above the floor, but under the threshold
        assertFalse(meter.getSignalActivity(new byte[320]));
        assertFalse(meter.getSignalActivity(quiet));
        // A null frame is not signal.
        assertFalse(meter.getSignalActivity(null));
        meter.destroyLevelMeter();
    }
}
