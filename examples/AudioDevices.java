/*
 * Loads the native library, then either prints the audio devices (no arguments), records the
 * system input into an MP3 file for a given number of seconds ("record"), or plays an MP3 file on
 * the system output ("play"). In both audio modes a listener object is the only link to the native
 * side: it names the device and takes or hands out MP3 data, while the main thread just sleeps or
 * waits for the end.
 */
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import os.OSManager;
import os.audio.OSAudioDevice;
import os.audio.OSAudioManager;
import os.audio.mp3.MP3Playback;
import os.audio.mp3.MP3PlaybackListener;
import os.audio.mp3.MP3Recorder;
import os.audio.mp3.MP3RecorderListener;
import os.coders.audio.MP3Codec;

/**
 * Lists the audio devices. "record FILE.mp3 SECONDS" records the system input to MP3, "play
 * FILE.mp3" plays an MP3 file on the system output.
 */
public class AudioDevices {

    public static void main(String[] args) throws Exception {
        // Null asks for the library by its name on java.library.path; false ends the program with
        // status 1 before any audio call.
        if (!OSManager.loadLibrary(null)) {
            System.err.println("libOS is not on java.library.path");
            System.exit(1);
        }
        OSAudioManager manager = OSAudioManager.getManager();
        if (args.length == 0) {
            for (Object each : manager.getDeviceList()) {
                OSAudioDevice device = (OSAudioDevice) each;
                System.out.println(device.id() + " " + device.name() + (device.input() ? " input" : " output")
                        + (device.system() ? ", system" : ""));
            }
        } else if (args[0].equals("record")) {
            // "record" needs the file name and the seconds as args[1] and args[2].
            FileOutputStream file = new FileOutputStream(args[1]);
            MP3Recorder recorder = new MP3Recorder();
            recorder.startRecord(new MP3RecorderListener() {
                public void recorded(byte[] data, boolean signal) {
                    try {
                        // Null blocks are skipped, and a failed write is only printed, so
                        // recording goes on.
                        if (data != null) {
                            file.write(data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                public void signal(int value) {
                }

                public int getDeviceId() {
                    return manager.getSystemInputDevice().id();
                }
            });
            // Recording runs during this sleep: "5" gives 5000 ms.
            Thread.sleep(Long.parseLong(args[2]) * 1000);
            recorder.stopRecorder();
            file.close();
        } else if (args[0].equals("play")) {
            byte[] mp3 = Files.readAllBytes(Paths.get(args[1]));
            List<byte[]> frames = new ArrayList<>();
            // Walks the file frame by frame: each found length moves at on, and the loop stops at
            // the first offset with no frame, or where a frame would run past the end of the file,
            // so a cut-off last frame is dropped.
            for (int at = 0, length; (length = MP3Codec.findEncodedMP3FrameLength(mp3, at)) > 0
                    && at + length <= mp3.length; at += length) {
                frames.add(Arrays.copyOfRange(mp3, at, at + length));
            }
            CountDownLatch ended = new CountDownLatch(1);
            MP3Playback playback = new MP3Playback();
            playback.startPlayback(new MP3PlaybackListener() {
                int next = 0;

                public void signal(int value) {
                }

                public int getDeviceId() {
                    return manager.getSystemOutputDevice().id();
                }

                // After get has handed out the last frame, next equals the frame count and
                // playback sees the end.
                public boolean isEOF() {
                    return next >= frames.size();
                }

                public byte[] get(int index) {
                    next = index + 1;
                    return index < frames.size() ? frames.get(index) : null;
                }

                public void end() {
                    ended.countDown();
                }

                public void started() {
                }

                public boolean isPaused() {
                    return false;
                }
            });
            // Blocks until end() counts the latch down.
            ended.await();
            playback.stopPlayback();
        }
        OSManager.destroyOs();
    }
}
