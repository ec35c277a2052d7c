package au.com.mivador.sonar.sniffer;

import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Pattern;

public class Utils {

    // Compile on startup and reuse
    protected final static Pattern HOST_PATTERN = Pattern.compile("^Host: (.*)");

    /**
     * Convert inbound bytes array to hex representation.
     */
    public static String bytesToHex(byte[] in) {

        return bytesToHex(in, false);
    }

    public static String bytesToHex(byte[] in, boolean spaced) {

        if (in == null) return "";

        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < in.length; i++) {
            builder.append(
                    Character.forDigit(in[i] >> 4 & 0xF, 16));
            builder.append(
                    Character.forDigit(in[i] & 0xF, 16));

            if (builder.length() >= 2 && spaced) {
                builder.append(" ");
            }
        }

        return builder.toString().trim();
    }

    /**
     * Set the handshake version if possible.
     */
    public static void setHandshakeVersion(int inByte, Sniffed sniffed, byte[] clientHello) throws Smelly {
        // Set the protocol version
        if (inByte == Flag.SSL_3_0.getIntVal()) {
            sniffed.setHandshakeVersion(Flag.SSL_3_0);
        }
        else if (inByte == Flag.TLS_1_0.getIntVal()) {
            sniffed.setHandshakeVersion(Flag.TLS_1_0);
        }
        else if (inByte == Flag.TLS_1_1.getIntVal()) {
            sniffed.setHandshakeVersion(Flag.TLS_1_1);
        }
        else if (inByte == Flag.TLS_1_2.getIntVal()) {
            sniffed.setHandshakeVersion(Flag.TLS_1_2);
        }
        else if (inByte == Flag.TLS_1_3.getIntVal()) {
            sniffed.setHandshakeVersion(Flag.TLS_1_3);
        }
        // Unknown version
        else {
            throw new Smelly("Unknown TLS/SSL version in handshake: " + inByte, 20, clientHello);
        }
    }

    /**
     * Set the client_hello version if possible.
     */
    public static void setClientHelloVersion(int inByte, Sniffed sniffed, byte[] clientHello) throws Smelly {
        // Set the protocol version
        if (inByte == Flag.SSL_3_0.getIntVal()) {
            sniffed.setClientHelloVersion(Flag.SSL_3_0);
        }
        else if (inByte == Flag.TLS_1_0.getIntVal()) {
            sniffed.setClientHelloVersion(Flag.TLS_1_0);
        }
        else if (inByte == Flag.TLS_1_1.getIntVal()) {
            sniffed.setClientHelloVersion(Flag.TLS_1_1);
        }
        else if (inByte == Flag.TLS_1_2.getIntVal()) {
            sniffed.setClientHelloVersion(Flag.TLS_1_2);
        }
        else if (inByte == Flag.TLS_1_3.getIntVal()) {
            sniffed.setClientHelloVersion(Flag.TLS_1_3);
        }
        // Unknown version
        else {
            throw new Smelly("Unknown TLS/SSL version in client_hello: " + inByte, 30, clientHello);
        }
    }

    /**
     * Read the input stream, so if we need to we can relay the packet intact.
     *
     * @throws Smelly
     */
    public static byte[] readStream(final InputStream stream, final int size) throws Smelly {
        byte[] buf = new byte[size];
        int num = 0;

        try {
            num = stream.read(buf, 0, size);
        }
        catch (Exception se) {
            // A closed or reset stream is ignored and yields no bytes
            if (!se.toString().contains("Socket closed") && !se.toString().contains("Connection reset")) {
                // Otherwise we have some other exception
                // Throw a getSniffedError, with a suitable type and packet attached
                throw new Smelly("Error reading SSL Stream: ", 10, buf);
            }
        }

        // Trim left over bytes
        return packBytes(buf, num);
    }


    /**
     * Trim an array to fit when the length of the array is known or specified.
     */
    public static byte[] packBytes(byte[] bytes, int length) {
        if (length < 0) {
            return new byte[]{};
        }
        return Arrays.copyOf(bytes, length);
    }

    /**
     * Join the first l2 bytes of b2 onto the end of b1 in a new array, leaving both inputs unchanged.
     */
    public static byte[] prependBytes(byte[] b1, byte[] b2, int l2) {
        byte[] ret = new byte[b1.length + l2];
        System.arraycopy(b1, 0, ret, 0, b1.length);
        System.arraycopy(b2, 0, ret, b1.length, l2);
        return ret;
    }

    /**
     * Do a simple check to see if we can fingerprint this stream or not.
     */
    public static boolean isClearText(byte[] bytes, int maxLength) {
        // First limit our search space to the first N bytes
        int limit = (bytes.length < maxLength) ? bytes.length : maxLength;
        for (int i = 0; i < limit; i++) {
            // Allow some control characters
            if (!(bytes[i] == 0x0a || bytes[i] == 0x0c || bytes[i] == 0x0d || (bytes[i] >= 0x20 && bytes[i] <= 0x7e))){
                return false;
            }
        }
        return true;
    }
}
