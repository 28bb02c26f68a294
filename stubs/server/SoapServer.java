/*
 * Stand-in for the product's web service, which can't be had here. It answers the SOAP POSTs that
 * OSWebSocket sends (through the native socket): each request with a SOAP response that names the
 * request's type and gives its parameters back, a WS_DOWNLOAD_FILE (type 12) with the file of that
 * name from the folder given at its start (404 where there is none).
 *
 *   java stubs/server/SoapServer.java PORT FOLDER [KEYSTORE.p12 PASSWORD]
 *
 * It listens on 127.0.0.1 (port 0 takes a free one) and prints "listening on PORT"; with a PKCS12
 * key store it speaks TLS.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SoapServer {

    private static final int WS_DOWNLOAD_FILE = 12;
    private static final Pattern TYPE = Pattern.compile("<Request type=\"(-?\\d+)\">");
    private static final Pattern PARAM = Pattern.compile("<param>(.*?)</param>", Pattern.DOTALL);

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
        ServerSocket server;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        if (args.length > 3) {
            char[] password = args[3].toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(args[2])) {
                keys.load(in, password);
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            server = tls.getServerSocketFactory().createServerSocket(port, 50, loopback);
        } else {
            server = new ServerSocket(port, 50, loopback);
        }
        System.out.println("listening on " + server.getLocalPort());
        System.out.flush();
        for (;;) {
            Socket client = server.accept();
            new Thread(() -> serve(client, folder)).start();
        }
    }

    /** answers the requests of one connection until it closes */
    private static void serve(Socket client, Path folder) {
        try (Socket socket = client) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            for (String line; (line = readLine(in)) != null;) {
                if (line.isEmpty()) {
                    continue;
                }
                int length = 0;
                for (String header; (header = readLine(in)) != null && !header.isEmpty();) {
                    if (header.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(header.substring(15).trim());
                    }
                }
                String envelope = new String(in.readNBytes(length), StandardCharsets.UTF_8);
                Matcher type = TYPE.matcher(envelope);
                int requestType = type.find() ? Integer.parseInt(type.group(1)) : -1;
                StringBuilder params = new StringBuilder();
                Matcher param = PARAM.matcher(envelope);
                String first = null;
                while (param.find()) {
                    first = first == null ? param.group(1) : first;
                    params.append("<param>").append(param.group(1)).append("</param>");
                }
                if (requestType == WS_DOWNLOAD_FILE) {
                    Path file = first == null ? null : folder.resolve(unescape(first)).normalize();
                    if (file != null && file.startsWith(folder) && Files.isRegularFile(file)) {
                        respond(out, "200 OK", "application/octet-stream", Files.readAllBytes(file));
                    } else {
                        respond(out, "404 Not Found", "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    }
                } else {
                    String response = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                            + "<Response type=\"" + requestType + "\">" + params + "</Response>"
                            + "</soap:Body></soap:Envelope>";
                    respond(out, "200 OK", "text/xml; charset=utf-8", response.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
