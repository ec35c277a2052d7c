package au.com.mivador.sonar.sniffer;

import java.io.InputStream;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sniffer {
    private static final Logger log = LoggerFactory.getLogger(Sniffer.class);

    // Get bytes from stream
    private final InputStream stream;

    // Do not attempt SSL handshake parsing, just check to see if it is clear text
    private final boolean skipSNICheck;

    /**
     * No need to instantiate, for a single sniff.
     */
    public static Sniffed sniff(InputStream stream) {
    	return new Sniffer(stream, false).sniff();
    }

    
    public Sniffer(InputStream stream, boolean skipSNICheck) {
        this.stream = stream;
        this.skipSNICheck = skipSNICheck;
    }

    /**
     * Attempt to sniff out SSL handshake and client_hello records.
     */
    public Sniffed sniff() {
        Sniffed sniffed = new Sniffed();
        try {
            // Read up to the first 1024 bytes
            byte[] input = Utils.readStream(stream, 1024);
            sniffed.setSniffedBytes(input);

            // Check the first byte for SSL records
            if (!skipSNICheck && input[0] == Flag.HANDSHAKE.getIntVal()) {
                sniffed.setHandshakeVersion(Flag.HANDSHAKE);
                parseStream(sniffed, input);
            }
            // Otherwise see if the stream matches any known fingerprint
            else {
                fingerprintStream(sniffed, input);
            }
        }
        // Code smells are used to catch bad data in the stream, and hence smells
        catch (Smelly e) {
            log.debug("Caught smelly error: " + e.getMessage());
            parseSniffedError(sniffed, e);
        }
        // Catch other smells. These are bad as well, but best to catch them here.
        catch (Exception e) {
            log.debug("Caught unknown error: " + e.getMessage());
            parseSniffedError(sniffed, e);
        }
        
        return sniffed;
    }


    /**
     * Try to identify the stream.
     */
    private void fingerprintStream(Sniffed sniffed, final byte[] clientHello) throws Smelly {

        // Check we have a readable fingerprint
        if (Utils.isClearText(clientHello, 16)) {
            sniffed.setClearTextFingerPrint(true);

            // Fingerprint it if we have it.
            try {
                for (Fingerprint f : Fingerprint.values()) {
                    if (f.matches(clientHello)) {
                        sniffed.setFingerprint(f);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Set original stream regardless
        sniffed.setSniffedBytes(clientHello);
    }

    /**
     * Extract required parameters from the given stream.
     *
     * @throws Smelly
     */
    private void parseStream(Sniffed sniffed, final byte[] clientHello) throws Smelly {

        // The second byte is the major protocol version, 0x03 for SSL/TLS
        if (clientHello[1] != Flag.TLS.getIntVal()) {
            throw new Smelly("Invalid TLS/SSL protocol in handshake: " + clientHello[1], 20, clientHello);
        }

        // Extract the handshake protocol
        Utils.setHandshakeVersion(clientHello[2], sniffed, clientHello);

        // Only parse client_hello at this stage
        if (clientHello[5] != Flag.CLIENT_HELLO.getIntVal()) {
            throw new Smelly("Unknown TLS/SSL handshake type (not client_hello): " + clientHello[5], 40, clientHello);
        }

        // Check if we need more bytes from the stream
        // 5th byte is handshake type, (1 byte) then 6,7,8th bytes are length
        int length = (((clientHello[6] & 0x0FF) << 16) | ((clientHello[7] & 0x0FF) << 8) | (clientHello[8] & 0x0FF)) + 9;
        // The handshake is read from this record only, so it cannot extend past the record length (3rd and 4th bytes)
        int recordLength = (((clientHello[3] & 0x0FF) << 8) | (clientHello[4] & 0x0FF)) + 5;
        if (length > recordLength) {
            length = recordLength;
        }
        byte[] toParse = clientHello;

        // Do we need more? A read may return only part, so read again until the length or the end of the stream
        while (length > toParse.length) {
            byte[] more = Utils.readStream(stream, length - toParse.length);
            if (more.length == 0) break;
            toParse = Utils.prependBytes(toParse, more, more.length);
        }
        // Set original stream regardless, before parsing, so an error keeps the bytes read
        sniffed.setSniffedBytes(toParse);

        // Check protocol
        if (toParse[9] != Flag.TLS.getIntVal()) {
            throw new Smelly("Invalid TLS/SSL protocol in client_hello: " + clientHello[1], 30, toParse);
        }

        // Extract client_hello protocol
        Utils.setClientHelloVersion(toParse[10], sniffed, toParse);

        // Traverse through the header to get to extensions
        // Length is 1 byte typically
        int i = 43 + toParse[43] + 1;
        // Length is 2 bytes
        i = i + (((toParse[i] & 0x0ff) << 8) | (toParse[i + 1] & 0x0ff)) + 2;
        // Length is 1 byte typically
        i += (toParse[i] + 1);

        // Get extensions at this point
        parseExtensions(i + 2, (((toParse[i] & 0x0ff) << 8) | (toParse[i + 1] & 0x0ff)), toParse, sniffed);
    }

    /**
     * Extract the extensions from the client_hello handshake record.
     *
     * @throws Smelly
     */
    private void parseExtensions(int index, int length, byte[] clientHello, Sniffed sniffed) throws Smelly {
        // Get type and length of this extension
        int extType = ((clientHello[index] & 0xFF) << 8) | (clientHello[index + 1] & 0xFF);
        index += 2;
        int extLen = ((clientHello[index] & 0xFF) << 8) | (clientHello[index + 1] & 0xFF);
        index += 2;
        int extRem = length - 2 - 2;

        // Check this is a server_name (0x00) extension
        if (extType == 0x00) {
            // Get length of the server name list
            int snLen = ((clientHello[index] & 0xFF) << 8) | (clientHello[index + 1] & 0xFF);
            parseServerNameList(index + 2, snLen, clientHello, sniffed);

        } else if (extLen == extRem) {
            throw new Smelly("Missing server_name in TLS/SSL extensions", 50, clientHello);

        } else {
            // Make a recursive call, knowing this is not the server_name
            parseExtensions(index + extLen, extRem - extLen, clientHello, sniffed);
        }
    }

    /**
     * Recurse through the server list and get the host name, checking there is the minimum length to do so.
     *
     * @throws Smelly
     */
    private void parseServerNameList(int index, int length, byte[] clientHello, Sniffed sniffed) throws Smelly {
        // Check type
        byte nameType = clientHello[index];
        index++;
        int nameLen = ((clientHello[index] & 0xFF) << 8) | (clientHello[index + 1] & 0xFF);
        index += 2;
        int remnant = length - 1 - 2;

        // 0 is host_name type
        if (nameType == 0x00) {
            // Is this a valid length for the remainder of the contents?
            if (nameLen <= remnant) {
                byte[] name = Arrays.copyOfRange(clientHello, index, index + remnant);
                sniffed.setHostname(new String(name));
            } else {
                throw new Smelly("Malformed host_name in server_name TLS extension, length: " + nameLen + ", bytes left in server_name field: " + remnant, 60, clientHello);
            }
        } else {
            // Check nameLen against remnant to see that we can safely continue recursion
            if (remnant > nameLen) {
                // Recursive call
                parseServerNameList(index + nameLen, remnant - nameLen, clientHello, sniffed);
            } else {
                throw new Smelly("Non-existent or malformed host_name in server_name TLS extension", 60, clientHello);
            }
        }
    }

    private void parseSniffedError(Sniffed sniffed, Exception e) {
        if (e instanceof Smelly) {
            Smelly exception = (Smelly) e;
            switch (exception.getType()) {
                case 20:
                case 30:
                case 40:
                    log.debug("Sniffed traffic is not valid SSL");
                    break;
                case 50:
                case 60:
                    log.debug("Sniffed traffic does not contain SNI details");
                    break;
                default:
                    log.debug("Sniffed traffic stream could not be read");
            }

            sniffed.setSniffedBytes(exception.getBytesRead());
        }
    }
}
