package au.com.mivador.sonar.sniffer;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Connection fingerprinting for common protocols.
 */
public enum Fingerprint {
    HTTP_OPTIONS("HTTP OPTIONS", new byte[]{}),
    HTTP_GET("HTTP GET", new byte[]{}),
    HTTP_HEAD("HTTP HEAD", new byte[]{}),
    HTTP_POST("HTTP POST", new byte[]{}),
    HTTP_PUT("HTTP PUT", new byte[]{}),
    HTTP_DELETE("HTTP DELETE", new byte[]{}),
    HTTP_TRACE("HTTP TRACE", new byte[]{}),
    HTTP_CONNECT("HTTP CONNECT", new byte[]{});

    // Human readable name
    private final String name;

    // Get bytes representing the fingerprint
    private final byte[] bytes;

    // And get HexBinary representing the fingerprint
    private final String hexVal;

    // And get a string value perhaps
    private String stringVal;


    Fingerprint(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
        this.hexVal = Utils.bytesToHex(bytes, true);
        parseStringVal(bytes);
    }

    /**
     * Make the UTF-8 value for this string so we can try and make sense of it. Stays null if the
     * encoding is not supported.
     */
    private void parseStringVal(byte[] bytes) {
        try {
            stringVal = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
    }

    /**
     * Does the byte input array match our byte array? Return true if so.
     */
    public boolean matches(byte[] inBytes) {
        byte[] matchBytes = Arrays.copyOfRange(inBytes, 0, this.bytes.length);
        return Arrays.equals(this.bytes, matchBytes);
    }
}
