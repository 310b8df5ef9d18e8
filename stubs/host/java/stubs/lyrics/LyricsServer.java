/*
 * Stand-in (host): the lyrics web API. A small HTTP server on a free loopback port that answers the
 * endpoints the SDK calls (GetSongTextData, InsertLyricsRequest, GetArtistList,
 * GetEarlyReleaseList, GetRankingList, GetLatestList) in the XML the SDK parses, from the lyrics
 * files of a folder (LyricsLibrary; default: stubs/lyrics/, relative to the repository root). Every
 * request is kept for the tests (requests()).
 *
 * The SDK calls https://ea.api-gateway.example; nothing in the app names this machine. start()
 * points the JVM at the stand-in through the JVM's own settings: https.proxyHost/https.proxyPort
 * (the stand-in answers the proxy's CONNECT) and javax.net.ssl.trustStore (it serves TLS under a
 * certificate made for *.api-gateway.example with the JDK's keytool). close() stops it.
 */
package stubs.lyrics;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class LyricsServer implements Closeable {
    public static final File DEFAULT_FOLDER = new File("stubs/lyrics");
    private static final String PASSWORD = "lyrics-stand-in";
    private static File keyStore;

    /** One request as the stand-in received it; params hold the query and the form body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Request(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = params;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    private final ServerSocket serverSocket;
    private final SSLContext tls;
    private final LyricsLibrary library;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Thread acceptor;

    private LyricsServer(File folder) throws Exception {
        library = new LyricsLibrary(folder);
        tls = SSLContext.getInstance("TLS");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(certificate())) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        tls.init(kmf.getKeyManagers(), null, null);
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::acceptLoop, "lyrics-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static LyricsServer start() throws Exception {
        return start(DEFAULT_FOLDER);
    }

    public static LyricsServer start(File folder) throws Exception {
        LyricsServer server = new LyricsServer(folder);
        System.setProperty("https.proxyHost", server.serverSocket.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        System.setProperty("javax.net.ssl.trustStore", certificate().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return server;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** The requests received so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * Stops the stand-in. The JVM settings stay, so a later call fails to connect on loopback
     * instead of leaving the machine. close() returns once the acceptor has left accept().
     */
    @Override
    public void close() throws IOException {
        serverSocket.close();
        try {
            acceptor.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The stand-in's key and certificate, made once per JVM with keytool. The same file is the
     * trust store of the JVM's TLS clients.
     */
    private static synchronized File certificate() throws IOException, InterruptedException {
        if (keyStore == null) {
            File dir = Files.createTempDirectory("lyrics-stand-in").toFile();
            File file = new File(dir, "api-gateway.p12");
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "api-gateway",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=ea.api-gateway.example",
                    "-ext", "SAN=dns:ea.api-gateway.example,dns:*.api-gateway.example,dns:ea.t.api-gateway.example",
                    "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            keyStore = file;
        }
        return keyStore;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            Thread worker = new Thread(() -> handle(socket), "lyrics-stand-in-connection");
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * A CONNECT opens a tunnel, answered with TLS; anything else is a plain HTTP request.
     */
    private void handle(Socket socket) {
        try (Socket plain = socket) {
            plain.setSoTimeout(30000);
            InputStream in = plain.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }
            if (requestLine.startsWith("CONNECT ")) {
                while (!readLine(in).isEmpty()) {
                    // proxy headers
                }
                OutputStream out = plain.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                String authority = requestLine.split(" ")[1];
                try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain,
                        authority.substring(0, authority.lastIndexOf(':')), plain.getPort(), true)) {
                    secure.setUseClientMode(false);
                    InputStream secureIn = secure.getInputStream();
                    String line = readLine(secureIn);
                    if (line != null) {
                        serve(line, secureIn, secure.getOutputStream());
                    }
                }
            } else {
                serve(requestLine, in, plain.getOutputStream());
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private void serve(String requestLine, InputStream in, OutputStream out) throws IOException {
        String[] parts = requestLine.split(" ");
        String method = parts[0];
        String target = parts.length > 1 ? parts[1] : "/";
        int length = 0;
        String contentType = "";
        for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
            int colon = header.indexOf(':');
            String name = header.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = header.substring(colon + 1).trim();
            if (name.equals("content-length")) {
                length = Integer.parseInt(value);
            } else if (name.equals("content-type")) {
                contentType = value;
            }
        }
        byte[] body = in.readNBytes(length);
        if (target.startsWith("http://") || target.startsWith("https://")) {
            target = target.substring(target.indexOf('/', target.indexOf("//") + 2));
        }
        int question = target.indexOf('?');
        String path = question < 0 ? target : target.substring(0, question);
        Map<String, String> params = new LinkedHashMap<>();
        if (question >= 0) {
            decodeForm(target.substring(question + 1), params);
        }
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(body, StandardCharsets.UTF_8), params);
        }
        requests.add(new Request(method, path, params));

        LyricsLibrary.Answer answer = library.answer(path, params);
        byte[] content = answer.body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + answer.code + (answer.code == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: " + answer.contentType + "\r\n"
                + "Content-Length: " + content.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(content);
        out.flush();
    }

    private static void decodeForm(String form, Map<String, String> params) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** One CRLF-terminated line in ASCII, without the line end; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.US_ASCII);
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}
