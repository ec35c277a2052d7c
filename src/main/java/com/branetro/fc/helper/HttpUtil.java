/*
 * Classifies packets by destination port through per-port bit tables, pulls the target host out of
 * the first bytes of an HTTP request or a TLS ClientHello, and builds a 302 redirect response into
 * a caller's buffer. The port tables are filled once in the static block and only read afterward.
 * createUri shares one static StringBuilder and does all of its building under a lock on it.
 */
package com.branetro.fc.helper;

import au.com.mivador.sonar.sniffer.Sniffed;
import au.com.mivador.sonar.sniffer.Sniffer;

import com.branetro.fc.FcLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class HttpUtil {
    private final static StringBuilder stringBuilder = new StringBuilder();
    private final static List<String> requestMethods = Arrays.asList("options", "get", "head", "post", "put", "delete", "trace", "connect", "patch");
    /**
     * Indexed by port number 0 to 65535; each entry is a mask of the PR_ flags, so one port can
     * carry several protocols.
     */
    private static int[] tcpports = new int[65536];
    private static int[] udpports = new int[65536];
    private static int PR_HTTP = (0x0001);
    private static int PR_HTTPS = (0x0002);
    private static int PR_QUIC443 = (0x0004);
    private static int PR_QUIC80 = (0x0008);
    private static int PR_QUIC = (PR_QUIC80 | PR_QUIC443);
    private static String TAG = HttpUtil.class.getSimpleName();

    static {
        // HTTP ports
        tcpports[80] |= PR_HTTP;

        // HTTPS ports
        tcpports[443] |= PR_HTTPS;

        // Quic over 443
        udpports[443] |= PR_QUIC443;

        // Quic over 80
        udpports[80] |= PR_QUIC80;
    }

    public static URI createUri(final String protocol, final String host, final int port) {
        synchronized (stringBuilder) {
            stringBuilder.setLength(0);
            stringBuilder.append(protocol);
            stringBuilder.append(host);
            stringBuilder.append(":");
            stringBuilder.append(port);
            stringBuilder.append("/");
            return URI.create(stringBuilder.toString());
        }
    }

    public static boolean isQuic(final int dport) {
        return (udpports[dport] & PR_QUIC) != 0;
    }

    public static boolean isHttpOrHttpsPacket(final int dport) {
        return ((dport >= 0) && ((tcpports[dport] & (PR_HTTP | PR_HTTPS)) != 0));
    }

    public static boolean isHttpPacket(final int dport) {
        return ((dport >= 0) && ((tcpports[dport] & PR_HTTP) == PR_HTTP));
    }

    public static boolean isHttpsPacket(final int dport) {
        return ((dport >= 0) && ((tcpports[dport] & PR_HTTPS) == PR_HTTPS));
    }

    public static String parseHttpHeader(final byte[] data, final int offset, final int dataLen) {
        if (dataLen < 5) {
            return null;
        }

        BufferedReader reader = new BufferedReader(new StringReader(new String(data, offset, dataLen)));
        try {
            // First line of the http header is on the form: "GET /index.html HTTP/1.1".
            final String httpReq = reader.readLine();
            if (httpReq == null)
                return null;

            // Find the host of the request to this website
            String line = reader.readLine();
            if (line == null)
                return null;
            // Header lines run until the blank line ending the header block; a line without a
            // colon ends the search with null.
            while (line != null && line.length() > 0) {
                final int separator = line.indexOf(":");
                if (separator == -1)
                    return null;

                final String key = line.substring(0, separator).replaceAll("\\s+", "");
                // Splitting at the first colon keeps any port in the value, and all whitespace is
                // stripped, so "Host: a.b:8080" returns a.b:8080.
                final String value = line.substring(separator + 1, line.length()).replaceAll("\\s+", "");

                if (key.toLowerCase().equals("host")) {
                    return value;
                }
                line = reader.readLine();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String parseTLSHeader(final byte[] data, final int offset, final int dataLen) {
        // Returns the server name from the SNI extension only when the bytes are recognised as
        // SSL/TLS and carry one; otherwise null.
        Sniffed sniffed = Sniffer.sniff(new ByteArrayInputStream(data, offset, dataLen));
        if (sniffed.isSSL() && sniffed.hasSNI())
            return sniffed.getHostname();
        else
            return null;
    }

    public static int buildHttpRedirectPayload(final byte[] buffer, final int offset, String host) {
        if (host.length() > 550) {   // Sanity check on the redirect length
            FcLog.e().log(TAG, String.format(Locale.ENGLISH, "Truncating redirect URL [%s]", host));
            host = host.substring(0, 550);
        }
        final String PAYLOAD = "HTTP/1.0 302 Moved Temporarily\r\nLocation: %s\r\n\r\n";
        // The fixed text is 46 bytes plus the host, so a one character host gives 47 bytes; it is
        // copied only if it fits after offset, otherwise -1 is returned and the buffer is left
        // untouched.
        byte[] payload = String.format(PAYLOAD, host).getBytes();
        if ((offset + payload.length) <= buffer.length) {
            System.arraycopy(payload, 0, buffer, offset, payload.length);
            return payload.length;
        } else
            return -1;
    }

}
