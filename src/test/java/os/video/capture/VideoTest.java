/*
 * Checks the native video-capture support. The device table and source rectangle are checked for
 * the one device the library reports. A JNIVideoPanel's source is pointed at a tiny picture file
 * through the os.video.in system property. The panel test polls the panel's pixels for up to 1 s,
 * then checks the int and byte copies of the same image.
 */
package os.video.capture;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import os.OSManager;
import os.video.OSVideoUtils;

class VideoTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void load() {
        assertTrue(OSManager.loadLibrary(null));
    }

    @Test
    void cameraIsListedAndTakesItsRectangle() {
        OSVideoUtils utils = OSVideoUtils.getVideoUtils();
        assertTrue(utils.isVideoCapturingSupported());
        assertEquals(Map.of("Camera", new Hashtable<>(Map.of("Video", "0"))), utils.getVideoDeviceTable());
        // A name with spaces around it is accepted, but only index 0 of a known device; another
        // name, index 1 and null give false.
        assertTrue(utils.setSourceVideoRectangle(" Camera ", 0, 640, 480));
        assertFalse(utils.setSourceVideoRectangle("Camera", 1, 640, 480));
        assertFalse(utils.setSourceVideoRectangle("Other", 0, 640, 480));
        assertFalse(utils.setSourceVideoRectangle(null, 0, 640, 480));
    }

    @Test
    void panelShowsThePicture() throws Exception {
        // 2 x 1 picture: red, blue; shown in a 4 x 2 frame
        ByteArrayOutputStream ppm = new ByteArrayOutputStream();
        ppm.writeBytes("P6\n# test\n2 1\n255\n".getBytes());
        // Binary P6 data, three bytes per pixel: 255, 0, 0 is red, then 0, 0, 255 is blue.
        ppm.writeBytes(new byte[] { (byte) 255, 0, 0, 0, 0, (byte) 255 });
        Path picture = dir.resolve("picture.ppm");
        Files.write(picture, ppm.toByteArray());
        System.setProperty("os.video.in", picture.toString());

        JNIVideoPanel panel = new JNIVideoPanel(4, 2);
        int red = 0xFFFF0000, blue = 0xFF0000FF;
        // Each source pixel covers a 2 x 2 block: row 0 is red, red, blue, blue, and row 1 repeats
        // it.
        int[] expected = { red, red, blue, blue, red, red, blue, blue };
        // Frames arrive on the panel's timer, so the pixels are polled up to 50 times, 20 ms
        // apart.
        for (int i = 0; i < 50 && !java.util.Arrays.equals(expected, panel.pixels); i++) {
            Thread.sleep(20);
        }
        assertArrayEquals(expected, panel.pixels);
        assertArrayEquals(expected, panel.returnImageIntArray());
        byte[] rgb = panel.returnImageByteArray();
        // 8 pixels times 3 RGB bytes; bytes 0 to 2 are the first pixel and 21 to 23 the last.
        assertEquals(24, rgb.length);
        assertArrayEquals(new byte[] { (byte) 255, 0, 0 }, java.util.Arrays.copyOfRange(rgb, 0, 3));
        assertArrayEquals(new byte[] { 0, 0, (byte) 255 }, java.util.Arrays.copyOfRange(rgb, 21, 24));
        panel.frameTimer.stop();
        panel.destroyCapture();
        // System properties are JVM-wide, so the path is cleared for tests that run later.
        System.clearProperty("os.video.in");
    }
}
