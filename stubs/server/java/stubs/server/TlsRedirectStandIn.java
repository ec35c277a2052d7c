/*
 * Stand-in TLS redirect server (stubs/server, not part of the app): where the packet filter sends a
 * blocked TLS connection when TLS redirect is on (FilterClientService.Config.getRedirectServerUrl).
 * Over TLS it reads "BRANETRO\n<redirect url>\n", answers "OK\n", then serves the client's own TLS
 * inside it and answers its request with a block page. Its certificate is self-signed, made at start
 * with the JDK's keytool; trustStore() is the key store that trusts it.
 */
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public final class TlsRedirectStandIn {
    public static final String PASSWORD = "stand-in";
    private final List<String> redirectUrls = new CopyOnWriteArrayList<>();
    private File trustStore;
    private SSLContext context;
    private SSLServerSocket server;

    /** Starts on address:port (0 picks a free port). */
    public static TlsRedirectStandIn start(InetAddress address, int port) throws Exception {
        TlsRedirectStandIn s = new TlsRedirectStandIn();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        s.context = selfSigned(address, trust);
        s.trustStore = File.createTempFile("redirect-trust", ".p12");
        s.trustStore.deleteOnExit();
        try (OutputStream out2 = new FileOutputStream(s.trustStore)) {
            trust.store(out2, PASSWORD.toCharArray());
        }
        s.server = (SSLServerSocket) s.context.getServerSocketFactory().createServerSocket(port, 8, address);
        Thread t = new Thread(s::serve, "stand-in-tls-redirect");
        t.setDaemon(true);
        t.start();
        return s;
    }

    /** A TLS server context whose certificate for this address is self-signed, made with the JDK's keytool; trust, when given, gets the certificate. */
    static SSLContext selfSigned(InetAddress address, KeyStore trust) throws Exception {
        File keyStore = File.createTempFile("redirect", ".p12");
        keyStore.delete();
        keyStore.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
            "-keysize", "2048", "-alias", "redirect", "-dname", "CN=" + address.getHostAddress(), "-ext", "SAN=ip:" + address.getHostAddress(),
            "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
            .redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        if (trust != null) trust.setCertificateEntry("redirect", ks.getCertificate("redirect"));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** A PKCS12 trust store (password PASSWORD) holding the certificate. */
    public File trustStore() {
        return trustStore;
    }

    /** The platform's default trust store (the JDK's, which the filter's TLS to the redirect server reads) becomes trustStore(). */
    public void trustedByPlatform() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public String url() {
        return "https://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/";
    }

    /** The redirect URLs the preambles named. */
    public List<String> redirectUrls() {
        return redirectUrls;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            final Socket outer;
            try {
                outer = server.accept();
            } catch (IOException e) {
                return;
            }
            new Thread(() -> handle(outer), "stand-in-tls-redirect-session").start();
        }
    }

    private void handle(Socket outer) {
        try (Socket o = outer) {
            InputStream in = o.getInputStream();
            if (!"BRANETRO".equals(line(in))) return;
            redirectUrls.add(line(in));
            o.getOutputStream().write("OK\n".getBytes(StandardCharsets.US_ASCII));
            o.getOutputStream().flush();
            try (SSLSocket inner = (SSLSocket) context.getSocketFactory().createSocket(o, null, o.getPort(), false)) {
                inner.setUseClientMode(false);
                InputStream request = inner.getInputStream();
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                    int b = request.read();
                    if (b < 0) return;
                    head.write(b);
                }
                String page = "<html><body><h1>This site is blocked</h1></body></html>";
                OutputStream reply = inner.getOutputStream();
                reply.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length() + "\r\n\r\n" + page)
                    .getBytes(StandardCharsets.ISO_8859_1));
                reply.flush();
                Thread.sleep(500);
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) b.write(c);
        return b.toString(StandardCharsets.UTF_8);
    }
}
