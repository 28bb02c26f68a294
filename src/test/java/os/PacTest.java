/*
 * Tests Pac.loadPac, which runs a proxy auto-config script's FindProxyForURL for a URL and host
 * and turns the returned entries into java.net.Proxy objects in script order. Each test writes its
 * script to proxy.pac in a fresh temporary directory through pac() and passes the file, or its
 * URL, with the URL and host to ask about.
 */
package os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PacTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void load() {
        assertTrue(OSManager.loadLibrary(null));
    }

    private File pac(String script) throws Exception {
        Path file = dir.resolve("proxy.pac");
        Files.writeString(file, script);
        return file.toFile();
    }

    @Test
    void proxiesComeInTheScriptsOrder() throws Exception {
        File file = pac("function FindProxyForURL(url, host) {\n"
                + "  if (host == 'inside.example') return 'DIRECT';\n"
                + "  return 'PROXY 127.0.0.1:3128; SOCKS 127.0.0.2:1080; DIRECT';\n"
                + "}\n");
        // The script is accepted both as a File and as a URL to the same file.
        for (Object source : new Object[] { file, file.toURI().toURL() }) {
            ArrayList proxies = Pac.loadPac(source, "http://outside.example/", "outside.example");
            // Three entries give two proxies: DIRECT adds none.
            assertEquals(2, proxies.size());
            assertEquals(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 3128)), proxies.get(0));
            assertEquals(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.2", 1080)), proxies.get(1));
            // An answer of only DIRECT gives null, not an empty list.
            assertNull(Pac.loadPac(source, "http://inside.example/", "inside.example"));
        }
    }

    @Test
    void entryWithoutPortIsSkipped() throws Exception {
        File file = pac("function FindProxyForURL(url, host) { return 'PROXY 127.0.0.1; SOCKS 127.0.0.2:1080'; }");
        ArrayList proxies = Pac.loadPac(file, "http://outside.example/", "outside.example");
        // PROXY without a port is dropped while the next entry is still read.
        assertEquals(1, proxies.size());
        assertEquals(Proxy.Type.SOCKS, ((Proxy) proxies.get(0)).type());
    }

    @Test
    void proxyWhoseHostBeginsWithSocksIsOnlyHttp() throws Exception {
        File file = pac("function FindProxyForURL(url, host) { return 'PROXY socksgate.example:3128'; }");
        ArrayList proxies = Pac.loadPac(file, "http://outside.example/", "outside.example");
        // The type comes from the PROXY keyword, even when the host name starts with socks.
        assertEquals(1, proxies.size());
        assertEquals(Proxy.Type.HTTP, ((Proxy) proxies.get(0)).type());
    }

    @Test
    void scriptThatDoesNotParseGivesNull() throws Exception {
        // The function's closing brace is missing, so the script does not parse.
        File file = pac("function FindProxyForURL(url, host) { return 'PROXY 127.0.0.1:3128'; ");
        assertNull(Pac.loadPac(file, "http://outside.example/", "outside.example"));
    }
}
