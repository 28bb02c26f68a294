/*
 * Exercises OSWebSocket against real loopback servers. start() loads the native library, writes
 * the download file, and launches the SOAP server twice as child JVMs: once plain, and once with
 * TLS using a PKCS12 key made by keytool. Request turns each callback into a "code data" string in
 * a queue that tests read in order. requestAnswered is the shared check, reused over direct,
 * proxied and TLS connections. Proxy tests launch tinyproxy, found on the PATH, on a free loopback
 * port, and stop() destroys every child process collected in processes.
 */
package os.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import os.OSManager;

class SocketTest {

    @TempDir
    static Path dir;

    /**
     * Each child process started here is added so stop() can destroy it; the servers loop forever
     * and would otherwise keep running.
     */
    static final List<Process> processes = new ArrayList<>();
    static int port;
    static int tlsPort;
    /**
     * Random bytes that the download test expects back byte for byte; 20000 is also the length the
     * download reports.
     */
    static byte[] clip = new byte[20000];

    /**
     * Tool folder of the running JDK, so the server and keytool run on the same Java as the tests
     * rather than whatever is on the PATH.
     */
    static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator;

    /** starts the stand-in service and gives the port that it prints */
    static int startServer(String... keyStore) throws Exception {
        // The server source is given by a relative path, so the tests must run with the project
        // root as working directory; port 0 lets the server take any free port.
        List<String> command = new ArrayList<>(List.of(JAVA + "java", "stubs/server/SoapServer.java", "0",
                dir.toString()));
        command.addAll(List.of(keyStore));
        // Errors are merged into stdout, so the first line read is whatever the child prints
        // first; if that is not the listening line, substring or parseInt throws and start()
        // fails.
        Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(server);
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // For "listening on 41234" this returns 41234.
        return Integer.parseInt(line.substring("listening on ".length()));
    }

    /**
     * Binds port 0 to learn a port the system considers free, then closes the socket so that
     * number can be handed to another process.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** starts tinyproxy on a free loopback port, with Basic authentication when user is given */
    static int startProxy(String user, String password) throws Exception {
        int proxyPort = freePort();
        // One config per proxy, named by its port, so proxies started by different tests keep
        // separate settings.
        Path config = dir.resolve("tinyproxy-" + proxyPort + ".conf");
        // Listen and Allow keep the proxy on loopback; the BasicAuth line is added only for a
        // non-null user, so startProxy(null, null) gives a proxy that asks for no credentials.
        Files.writeString(config, "Port " + proxyPort + "\nListen 127.0.0.1\nTimeout 30\nMaxClients 10\n"
                + "Allow 127.0.0.1\nLogLevel Critical\n"
                + (user != null ? "BasicAuth " + user + " " + password + "\n" : ""));
        // -d keeps tinyproxy in the foreground, so destroying this Process stops it; every proxy
        // writes to the same tinyproxy.log, which is replaced at each start.
        processes.add(new ProcessBuilder("tinyproxy", "-d", "-c", config.toString()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("tinyproxy.log").toFile()).start());
        // tinyproxy prints no ready line, so the port is probed: up to 100 tries 50 ms apart,
        // about 5 s, before giving up.
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket probe = new java.net.Socket("127.0.0.1", proxyPort)) {
                return proxyPort;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException("tinyproxy did not start");
    }

    @BeforeAll
    static void start() throws Exception {
        // Every test drives native code through OSWebSocket, so a failed load stops the whole
        // class here.
        assertTrue(OSManager.loadLibrary(null));
        // Seed 7 gives the same clip on every run; the file goes into the folder the server is
        // given.
        new Random(7).nextBytes(clip);
        Files.write(dir.resolve("clip.bin"), clip);
        port = startServer();
        Path keyStore = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(JAVA + "keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", "secret1", "-keypass", "secret1")
                .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        // The two extra arguments switch the server to TLS with this key store.
        tlsPort = startServer(keyStore.toString(), "secret1");
    }

    @AfterAll
    static void stop() {
        processes.forEach(Process::destroy);
    }

    /** a request whose results land in a queue, as "code data" */
    static class Request implements OSWebSoapRequestListener {
        final int type;
        final String[] params;
        /**
         * Each callback lands here as code, a space, then data, so null data becomes the text null
         * and empty data leaves a trailing space, as in "3 ".
         */
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();

        Request(int type, String... params) {
            this.type = type;
            this.params = params;
        }

        public int getRequestType() {
            return type;
        }

        public String[] getRequestParameters() {
            return params;
        }

        public void onWebSoapRequestResult(int code, String data) {
            results.add(code + " " + data);
        }

        /**
         * Fixed answers, so the request's own flags never change during a test.
         */
        public boolean isRequestComplete() {
            return true;
        }

        public boolean isRequestCanseled() {
            return false;
        }

        /**
         * Waits up to 5 s for the next result in arrival order; a missing one fails with "no
         * result" instead of hanging the test.
         */
        String next() throws Exception {
            String result = results.poll(5, TimeUnit.SECONDS);
            assertTrue(result != null, "no result");
            return result;
        }
    }

    /**
     * Connects to the plain server through a proxy on loopback, supplying whatever credentials the
     * test gave when the socket asks for them.
     */
    static class ProxySocket extends OSWebSocket {
        final String[] credentials;

        /**
         * With no credentials the varargs array is empty; with (String[]) null the array itself is
         * null, the case proxyAuthenticationNeedsTheRightCredentials checks.
         */
        ProxySocket(int proxyPort, String... credentials) throws Exception {
            // (short) keeps the low 16 bits, so a port above 32767, as port 0 often hands out,
            // arrives negative: 40000 becomes -25536.
            super("127.0.0.1", (short) port, false, "127.0.0.1", (short) proxyPort, null, null);
            this.credentials = credentials;
        }

        @Override
        protected String[] getUserNameAndPassword() {
            return credentials;
        }
    }

    /** a request with parameters is answered with them, then its end */
    static void requestAnswered(OSWebSocket socket) throws Exception {
        // Parameters chosen to need XML escaping and to hold non-ASCII text, so the echoed body
        // shows both the escaping and the UTF-8 round trip.
        Request request = new Request(RequestType.WS_USER_INFO, "a<b & c", "\u00e9t\u00e9", "7");
        socket.send(request);
        // Results arrive as code 1 with the HTTP status, code 2 with the body, then code 3 with
        // empty data as the end.
        assertEquals("1 200", request.next());
        String body = request.next();
        assertTrue(body.startsWith("2 "), body);
        // The server copies parameters out unchanged, so the &lt; and &amp; here were written by
        // the client side; type 6 is the number the server read from the request.
        assertTrue(body.contains("<Response type=\"6\"><param>a&lt;b &amp; c</param><param>\u00e9t\u00e9</param>"
                + "<param>7</param></Response>"), body);
        assertEquals("3 ", request.next());
    }

    @Test
    void requestAndDownloadAreAnswered() throws Exception {
        OSWebSocket socket = new OSWebSocket("127.0.0.1", (short) port);
        assertTrue(socket.connect());
        requestAnswered(socket);

        // Sent on the same socket, so this also checks that a second request over one connection
        // works.
        Request download = new Request(RequestType.WS_DOWNLOAD_FILE, "clip.bin");
        socket.send(download);
        assertEquals("1 200", download.next());
        // Code 5 carries the length, 20000 here, matching clip.
        assertEquals("5 20000", download.next());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Data arrives as code 6 chunks until the code 3 end; each char holds one byte, so
        // ISO-8859-1 turns it back into bytes 0 to 255 unchanged.
        for (String r = download.next(); !r.equals("3 "); r = download.next()) {
            assertTrue(r.startsWith("6 "), r);
            bytes.writeBytes(r.substring(2).getBytes(StandardCharsets.ISO_8859_1));
        }
        assertArrayEquals(clip, bytes.toByteArray());

        Request missing = new Request(RequestType.WS_DOWNLOAD_FILE, "nothing.bin");
        socket.send(missing);
        // A missing file is checked only by its 404 status; no further results are read.
        assertEquals("1 404", missing.next());
        socket.close();
    }

    @Test
    void pausedSocketHoldsResponsesAndCancelDropsOne() throws Exception {
        OSWebSocket socket = new OSWebSocket("127.0.0.1", (short) port);
        assertTrue(socket.connect());
        // While paused, the request is sent, but no result may arrive within 300 ms.
        socket.pauseIO(true);
        Request request = new Request(RequestType.WS_APP_VERSION, "app");
        socket.send(request);
        assertEquals(null, request.results.poll(300, TimeUnit.MILLISECONDS));
        // The cancelled request ends with code 7 and null data once the socket resumes; the
        // following requestAnswered shows the socket still serves new requests.
        socket.cancelIO();
        socket.pauseIO(false);
        assertEquals("7 null", request.next());
        requestAnswered(socket);
        socket.close();
    }

    @Test
    void socketClosedJustAfterConnectStaysClosed() throws Exception {
        // Backlog 1 on loopback: the system completes the handshake, so connect() succeeds even
        // though the test accepts only after close().
        try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            OSWebSocket socket = new OSWebSocket("127.0.0.1", (short) silent.getLocalPort());
            assertTrue(socket.connect());
            socket.close();
            try (java.net.Socket accepted = silent.accept()) {
                accepted.setSoTimeout(5000);
                // Reading -1 means the client's close reached the peer as end of stream; the 5 s
                // timeout turns a hang into an exception.
                assertEquals(-1, accepted.getInputStream().read());
            }
            assertFalse(socket.isConnected());
            // a closed socket sends nothing: the send fails, and pausing reaches no native socket
            assertThrows(Exception.class, () -> socket.send(new Request(RequestType.WS_APP_VERSION, "app")));
            socket.pauseIO(true);
            assertFalse(socket.isPausedIO());
        }
    }

    @Test
    void requestAfterTheServerClosedAnIdleConnectionFails() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            OSWebSocket socket = new OSWebSocket("127.0.0.1", (short) server.getLocalPort());
            assertTrue(socket.connect());
            // The server side closes the connection as soon as it is accepted; the 500 ms sleep
            // gives that close time to reach the client before the request.
            server.accept().close();
            Thread.sleep(500);
            Request request = new Request(RequestType.WS_APP_VERSION, "app");
            socket.send(request);
            // A failed request reports a negative code, and the socket is then marked
            // disconnected.
            assertTrue(request.next().startsWith("-"));
            assertFalse(socket.isConnected());
        }
    }

    @Test
    void nothingListeningGivesNoConnection() throws Exception {
        // Nothing listens on the probed port, so the connect is refused and reports false.
        assertFalse(new OSWebSocket("127.0.0.1", (short) freePort()).connect());
    }

    @Test
    void connectsThroughAProxy() throws Exception {
        // Proxy without BasicAuth, and a ProxySocket with an empty credentials array.
        OSWebSocket socket = new ProxySocket(startProxy(null, null));
        assertTrue(socket.connect());
        requestAnswered(socket);
        socket.close();
    }

    @Test
    void proxyAuthenticationNeedsTheRightCredentials() throws Exception {
        int proxyPort = startProxy("tester", "right1");
        // The proxy knows only tester, so this connect succeeding shows that with
        // setShowDomain(false) the DOMAIN\ prefix does not reach the proxy.
        ProxySocket socket = new ProxySocket(proxyPort, "DOMAIN\\tester", "right1");
        socket.setShowDomain(false);
        assertTrue(socket.connect());
        requestAnswered(socket);
        socket.close();

        ProxySocket wrong = new ProxySocket(proxyPort, "tester", "wrong");
        assertFalse(wrong.connect());
        // Null credentials fail with PROXY_USRPWD_ERROR; the wrong password case checks only that
        // connect fails.
        ProxySocket none = new ProxySocket(proxyPort, (String[]) null);
        assertFalse(none.connect());
        assertEquals(OSSocket.PROXY_USRPWD_ERROR, none.getProxyError());
    }

    @Test
    void connectsOverTls() throws Exception {
        // The third argument true targets the TLS server started in start().
        OSWebSocket socket = new OSWebSocket("127.0.0.1", (short) tlsPort, true);
        assertTrue(socket.connect());
        requestAnswered(socket);
        socket.close();
    }
}
