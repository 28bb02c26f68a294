/*
 * Tests the audio layer against the native library: device lookup and volume, MP3 recording and
 * playback, OSAudioRecorder, the duplex path and the file player. input() points the system
 * property os.audio.in at a raw PCM file that the tests then expect to capture, and output()
 * points os.audio.out at a fresh file that they read back as the played sound. Results are judged
 * with Signals measures: pitch from zero crossings, level, and the span between the first and last
 * non-zero sample.
 */
package os.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import os.OSManager;
import os.Signals;
import os.audio.mp3.MP3Playback;
import os.audio.mp3.MP3PlaybackListener;
import os.audio.mp3.MP3Recorder;
import os.audio.mp3.MP3RecorderListener;
import os.coders.audio.MP3Codec;

class AudioTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void load() {
        assertTrue(OSManager.loadLibrary(null));
    }

    private Path input(byte[] pcm) throws Exception {
        Path in = dir.resolve("in.raw");
        Files.write(in, pcm);
        System.setProperty("os.audio.in", in.toString());
        return in;
    }

    private Path output() {
        // A new name per call, based on nanoTime, so a test that plays twice reads each run from
        // its own file.
        Path out = dir.resolve("out-" + System.nanoTime() + ".raw");
        System.setProperty("os.audio.out", out.toString());
        return out;
    }

    private static byte[] read(Path file) throws Exception {
        // Nothing played yet leaves no file; that counts as zero bytes.
        return file.toFile().exists() ? Files.readAllBytes(file) : new byte[0];
    }

    /** the MP3 blocks of a tone at 22050 Hz */
    private static List<byte[]> mp3Blocks(double frequency, int samples) throws Exception {
        MP3Codec codec = new MP3Codec();
        byte[] pcm = Signals.tone(frequency, 22050, samples, 0.5);
        List<byte[]> blocks = new ArrayList<>();
        // Chunks of 1152 bytes are 576 samples of 16-bit mono; a trailing part shorter than that
        // is not encoded, so 11025 samples give 19 chunks.
        for (int i = 0; i + 1152 <= pcm.length; i += 1152) {
            byte[] chunk = new byte[1152];
            System.arraycopy(pcm, i, chunk, 0, chunk.length);
            byte[] mp3 = codec.encode(chunk);
            // Chunks for which encode gives null or no bytes add no block, so the block count can
            // be less than the chunk count.
            if (mp3 != null && mp3.length > 0) {
                blocks.add(mp3);
            }
        }
        codec.destroyCodec();
        return blocks;
    }

    /** hands out MP3 blocks by index; one in nullFirst answers null when it is first asked for */
    private static class Blocks implements MP3PlaybackListener {
        final List<byte[]> blocks;
        final Set<Integer> nullFirst = new HashSet<>();
        final List<Integer> served = new CopyOnWriteArrayList<>();
        final CountDownLatch ended = new CountDownLatch(1);
        /**
         * Volatile, so a value written by get on one thread is seen by isEOF on another.
         */
        volatile int next = 0;

        Blocks(List<byte[]> blocks) {
            this.blocks = blocks;
        }

        public void signal(int value) {
        }

        public int getDeviceId() {
            return 2;
        }

        public boolean isEOF() {
            return next >= blocks.size();
        }

        public byte[] get(int index) {
            next = index + 1;
            // An index in nullFirst is removed on its first request and answered with null, so the
            // same index answers with data when asked again; an index past the list always gives
            // null. Since next is set either way, isEOF turns true once the last index has been
            // asked for.
            if (index >= blocks.size() || nullFirst.remove(index)) {
                return null;
            }
            served.add(index);
            return blocks.get(index);
        }

        public void end() {
            ended.countDown();
        }

        public void started() {
        }

        public boolean isPaused() {
            return false;
        }
    }

    /** first and last non-zero sample of a played file */
    private static int[] sound(byte[] pcm) {
        int first = -1, last = -1;
        for (int i = 0; i < pcm.length / 2; i++) {
            if (Signals.sample(pcm, i) != 0) {
                first = first < 0 ? i : first;
                last = i;
            }
        }
        return new int[] { first, last };
    }

    @Test
    void devicesAreListedAndLookedUp() {
        OSAudioManager manager = OSAudioManager.getManager();
        ArrayList devices = manager.getDeviceList();
        // The library offers three devices: 1 is the system input Microphone, 2 the system output
        // Speakers, and 3 the output matched by the user name headphones.
        assertEquals(3, devices.size());
        assertEquals("Microphone", manager.getSystemInputDevice().name());
        assertEquals("Speakers", manager.getSystemOutputDevice().name());
        try {
            OSAudioManager.setUserOutputDeviceName("headphones");
            assertEquals(3, manager.getUserOutputDevice().id());
            assertEquals(3, manager.getUserOutputDeviceId());
            // An unknown output name falls back to the system output, id 2, while an unknown input
            // name gives null.
            OSAudioManager.setUserOutputDeviceName("Nowhere");
            assertEquals(2, manager.getUserOutputDevice().id());
            OSAudioManager.setUserInputDeviceName("Microphone");
            assertEquals(1, manager.getUserInputDevice().id());
            OSAudioManager.setUserInputDeviceName("Nowhere");
            assertNull(manager.getUserInputDevice());
        } finally {
            // The user names are static, so they are reset for the other tests even when an
            // assertion fails.
            OSAudioManager.setUserOutputDeviceName(null);
            OSAudioManager.setUserInputDeviceName(null);
        }
    }

    @Test
    void volumeIsClampedAndMuteKept() {
        OSAudioManager manager = OSAudioManager.getManager();
        manager.getDeviceList();
        // volume with a level sets and returns it, without one reads it; 150 is clamped to 100,
        // and device 3 asked for as an input reads 0.
        assertEquals(50, manager.volume(false, 3, 50));
        assertEquals(50, manager.volume(false, 3));
        assertEquals(100, manager.volume(false, 3, 150));
        assertEquals(0, manager.volume(true, 3));
        // Volume control is reported for device 1 as an input but not for device 2.
        assertTrue(manager.isVolumeControlSupported(true, 1));
        assertFalse(manager.isVolumeControlSupported(true, 2));
        // muteDevice returns the new mute state, and muting device 2 leaves device 3 unmuted.
        assertTrue(manager.muteDevice(false, 2, true));
        assertTrue(manager.isMutedDevice(false, 2));
        assertFalse(manager.isMutedDevice(false, 3));
        assertFalse(manager.muteDevice(false, 2, false));
    }

    @Test
    void captureOnAnOutputIsRefused() {
        assertFalse(new AudioCapture().start(2));
    }

    @Test
    void mp3RecorderEncodesTheInputTone() throws Exception {
        input(Signals.tone(440, 22050, 22050 * 2, 0.5));
        List<byte[]> blocks = new CopyOnWriteArrayList<>();
        MP3Recorder recorder = new MP3Recorder();
        assertTrue(recorder.startRecord(new MP3RecorderListener() {
            public void recorded(byte[] data, boolean signal) {
                if (data != null) {
                    blocks.add(data);
                }
            }

            public void signal(int value) {
            }

            public int getDeviceId() {
                return 1;
            }
        }));
        // The capture position grows with recording time: after 1200 ms of sleep it must pass
        // 1000.
        Thread.sleep(1200);
        assertTrue(recorder.getCapturePosition() > 1000);
        recorder.stopRecorder();
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        // With n frames of 156 bytes and p padded ones, length % 156 is p while p ≤ n: three
        // frames with one padded are 469 bytes, and 469 % 156 = 1 ≤ 3.
        for (byte[] block : blocks) {
            // whole MP3 frames only: a frame sync, and 156 or 157 bytes a frame at 48 kbit/s
            assertTrue(block.length == 0 || (block[0] & 0xff) == 0xff && (block[1] & 0xe0) == 0xe0
                    && block.length % 156 <= block.length / 156, "a block of " + block.length + " bytes");
            mp3.write(block, 0, block.length);
        }
        MP3Codec codec = new MP3Codec();
        // The joined blocks must decode to more than one second of samples, and the pitch is
        // measured from sample 5000 on, past the start of the stream.
        byte[] pcm = codec.decode(mp3.toByteArray());
        codec.destroyCodec();
        assertTrue(pcm.length / 2 > 22050, "decoded samples " + pcm.length / 2);
        assertEquals(440, Signals.frequency(pcm, 22050, 5000, pcm.length / 2), 5);
    }

    @Test
    void mp3PlaybackPlaysBlocksInOrderAndEnds() throws Exception {
        Path out = output();
        Blocks listener = new Blocks(mp3Blocks(440, 11025));
        // Blocks 14, 15 and 16 answer null the first time, yet served must be exactly 0 to the
        // last index in order, so the player asks again for a null block instead of skipping or
        // repeating one.
        for (int i = 14; i < 17; i++) {
            listener.nullFirst.add(i);
        }
        MP3Playback playback = new MP3Playback();
        assertTrue(playback.startPlayback(listener));
        assertTrue(listener.ended.await(5, TimeUnit.SECONDS));
        playback.stopPlayback();
        assertEquals(IntStream.range(0, listener.blocks.size()).boxed().toList(), listener.served);
        byte[] played = read(out);
        int[] sound = sound(played);
        // Each block carries 576 samples, so the sound lasts about blocks × 576 samples, with a
        // margin of about two blocks; the pitch window below, samples 2000 to 7000 after the first
        // sound, lies within the first 14 blocks (14 × 576 = 8064).
        assertEquals(listener.blocks.size() * 576, sound[1] - sound[0], 1200);
        // before the pause that the three late blocks make
        assertEquals(440, Signals.frequency(played, 22050, sound[0] + 2000, sound[0] + 7000), 5);
    }

    @Test
    void mp3PlaybackPausesAndResumes() throws Exception {
        Path out = output();
        Blocks listener = new Blocks(mp3Blocks(440, 22050 * 2));
        MP3Playback playback = new MP3Playback();
        assertTrue(playback.startPlayback(listener));
        Thread.sleep(500);
        // After 500 ms of a two-second stream, the pause freezes three things: blocks fetched,
        // play position and output length, none of which may change during the next 400 ms.
        playback.pausePlayback();
        int fetched = listener.served.size();
        long position = playback.getPlayPosition();
        int played = read(out).length;
        Thread.sleep(400);
        assertEquals(played, read(out).length);
        assertEquals(position, playback.getPlayPosition());
        playback.resumePlayback();
        assertTrue(listener.ended.await(5, TimeUnit.SECONDS));
        playback.stopPlayback();
        byte[] rest = read(out);
        // Only the output written after the pause is measured; its sound must span about the
        // blocks not yet fetched at the pause, times 576 samples.
        int[] sound = sound(Arrays.copyOfRange(rest, played, rest.length));
        assertEquals((listener.blocks.size() - fetched) * 576, sound[1] - sound[0], 1200);
    }

    @Test
    void mp3PlaybackStartedOverAnotherReplacesIt() throws Exception {
        output();
        Semaphore levels = new Semaphore(0);
        Blocks listener = new Blocks(mp3Blocks(440, 11025)) {
            @Override
            public void signal(int value) {
                levels.release();
            }
        };
        MP3Playback playback = new MP3Playback();
        assertTrue(playback.startPlayback(listener));
        // A second start while the first runs is accepted; one stop must then end both, so after
        // the drain no level report arrives within 200 ms.
        assertTrue(playback.startPlayback(listener));
        playback.stopPlayback();
        levels.drainPermits();
        Thread.sleep(200);
        assertEquals(0, levels.availablePermits());
    }

    @Test
    void osAudioRecorderPlaysItsListEachTime() throws Exception {
        // The same list object is played twice; each run writes its own output file and must end
        // with playbackEnded and about blocks × 576 samples of sound, so a finished playback
        // leaves the list playable again.
        ArrayList blocks = new ArrayList(mp3Blocks(440, 11025));
        Semaphore ended = new Semaphore(0);
        Semaphore levels = new Semaphore(0);
        OSAudioRecorderListener listener = new OSAudioRecorderListener() {
            public void recorded(byte[] buffer, boolean signal) {
            }

            public void micSignalLevel(int level) {
            }

            public void spkSignalLevel(int level) {
                levels.release();
            }

            public int getInputDeviceId() {
                return 1;
            }

            public int getOutputDeviceId() {
                return 2;
            }

            public void playbackEnded() {
                ended.release();
            }
        };
        OSAudioRecorder recorder = new OSAudioRecorder();
        for (int i = 0; i < 2; i++) {
            Path out = output();
            assertTrue(recorder.startPlayback(listener, blocks));
            assertTrue(ended.tryAcquire(5, TimeUnit.SECONDS));
            recorder.stopPlayback();
            byte[] played = read(out);
            int[] sound = sound(played);
            assertEquals(blocks.size() * 576, sound[1] - sound[0], 1200);
        }
        // a playback started over another replaces it: after the stop, neither goes on
        assertTrue(recorder.startPlayback(listener, blocks));
        assertTrue(recorder.startPlayback(listener, blocks));
        recorder.stopPlayback();
        levels.drainPermits();
        Thread.sleep(200);
        assertEquals(0, levels.availablePermits());
    }

    @Test
    void osAudioRecorderGivesLevelsAsPercentAndItsPosition() throws Exception {
        input(Signals.tone(440, 22050, 22050 * 2, 0.5));
        List<Integer> levels = new CopyOnWriteArrayList<>();
        OSAudioRecorder recorder = new OSAudioRecorder();
        assertTrue(recorder.startRecord(new OSAudioRecorderListener() {
            public void recorded(byte[] buffer, boolean signal) {
            }

            public void micSignalLevel(int level) {
                levels.add(level);
            }

            public void spkSignalLevel(int level) {
            }

            public int getInputDeviceId() {
                return 1;
            }

            public int getOutputDeviceId() {
                return 0;
            }

            public void playbackEnded() {
            }
        }));
        Thread.sleep(600);
        // Read before stop, so it reflects the running capture: about 600 after 600 ms.
        long position = recorder.getCapturePosition();
        recorder.stop();
        assertEquals(600, position, 200);
        assertFalse(levels.isEmpty());
        // a tone at half of full scale: -6.02 dB, which MP3Recorder gives as 100 * 10^(-6.02/20) %,
        // just under 50
        assertTrue(levels.stream().allMatch(level -> level == 49), levels.toString());
    }

        /**
         * The duplex captures a one-second 500 Hz tone at 16 kHz from device 1 while 3200 samples
         * (0.2 s) of a 1000 Hz tone written to it play on device 2.
         */
        @Test
    void duplexPlaysWrittenAudioAndHandsOnTheMicrophone() throws Exception {
        input(Signals.tone(500, 16000, 16000, 0.5));
        Path out = output();
        ByteArrayOutputStream mic = new ByteArrayOutputStream();
        // inputEvent is overridden to collect the microphone audio; the writes and the final read
        // both lock mic, so the read sees every write made before it.
        AudioDuplex duplex = new AudioDuplex() {
            @Override
            protected void inputEvent(byte[] audio, boolean micSignal, boolean spkSignal, float micPeak,
                    float spkPeak) {
                synchronized (mic) {
                    mic.write(audio, 0, audio.length);
                }
            }
        };
        assertTrue(duplex.create(1, 2));
        assertEquals(16000, duplex.getInputSampleRate(), 0);
        assertTrue(duplex.start());
        byte[] written = Signals.tone(1000, 16000, 3200, 0.5);
        duplex.writeAudio(written);
        Thread.sleep(500);
        duplex.stop();
        duplex.destroy();
        byte[] captured;
        synchronized (mic) {
            captured = mic.toByteArray();
        }
        assertEquals(500, Signals.frequency(captured, 16000, 0, captured.length / 2), 5);
        byte[] played = read(out);
        int[] sound = sound(played);
        // The played sound spans the 3200 written samples, give or take 20, and keeps the written
        // 1000 Hz pitch.
        assertEquals(3200, sound[1] - sound[0] + 1, 20);
        assertEquals(1000, Signals.frequency(played, 16000, sound[0], sound[1]), 10);
    }

    @Test
    void filePlayerPlaysAWaveFileToItsEnd() throws Exception {
        Path out = output();
        // 0.3 s of a 400 Hz tone at 8 kHz, written as a 16-bit signed little-endian mono WAVE file
        // to match the layout Signals.tone makes.
        byte[] pcm = Signals.tone(400, 8000, 2400, 0.5);
        File wave = dir.resolve("tone.wav").toFile();
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, 2400),
                AudioFileFormat.Type.WAVE, wave);
        // Standard error is captured so the message the player prints when it stops can be
        // checked; the finally restores it even if an assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            AudioFilePlayer player = new AudioFilePlayer();
            assertTrue(player.play(2, wave.getPath(), false));
            assertTrue(player.isPlayed());
            for (int i = 0; i < 100 && player.isPlayed(); i++) {
                Thread.sleep(20);
            }
            assertFalse(player.isPlayed());
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Callback fom player to stop on"));
        // The output holds exactly the PCM samples: no header bytes and nothing played twice.
        assertEquals(pcm.length, read(out).length);
        assertEquals(400, Signals.frequency(read(out), 8000, 0, 2400), 5);

        // a file played over a looping one stops it
        Path again = output();
        AudioFilePlayer player = new AudioFilePlayer();
        // A looping play is started and, 100 ms later, replaced by a single play; once that ends,
        // the output must not grow for 200 ms, so the loop is not running any more.
        assertTrue(player.play(2, wave.getPath(), true));
        Thread.sleep(100);
        assertTrue(player.play(2, wave.getPath(), false));
        for (int i = 0; i < 100 && player.isPlayed(); i++) {
            Thread.sleep(20);
        }
        int played = read(again).length;
        Thread.sleep(200);
        assertEquals(played, read(again).length);
    }
}
