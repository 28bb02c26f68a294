/*
 * Checks that loadLibrary(null) loads the native library by name and that a path to a temporary
 * file holding only text gives false instead of loading.
 */
package os;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class OSManagerTest {

    @Test
    void loadsTheLibraryByNameAndRefusesAFileThatIsNone() throws Exception {
        assertTrue(OSManager.loadLibrary(null));
        File notALibrary = File.createTempFile("notALibrary", ".so");
        Files.writeString(notALibrary.toPath(), "not a library");
        assertFalse(OSManager.loadLibrary(notALibrary.getAbsolutePath()));
        notALibrary.delete();
    }
}
