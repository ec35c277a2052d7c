package au.com.mivador.sonar.sniffer;

/**
 * Once we sniff, return what we find on the stream.
 *
 */
public class Sniffed {
    private byte[] bytesSniffed;

    // Did the handshake contain TLS/SSL records?
    private Flag handshakeVersion = null;

    // Did the client hello contain TLS/SSL records?
    private Flag clientHelloVersion = null;

    // fingerprint is used to identify stream if not TLS
    private Fingerprint print = null;

    // Host name found in the SNI extension
    private String hostName = null;

    // Does the stream start with clear text?
    private boolean clear = false;

    public void setHandshakeVersion(Flag handshakeVersion) {
        this.handshakeVersion = handshakeVersion;
    }

    public void setClientHelloVersion(Flag clientHelloVersion) {
        this.clientHelloVersion = clientHelloVersion;
    }

    public void setSniffedBytes(byte[] bytesSniffed) {
        this.bytesSniffed = bytesSniffed;
    }

    public void setHostname(String hostName) {
        this.hostName = hostName;
    }

    public void setClearTextFingerPrint(boolean clear) {
        this.clear = clear;
    }

    public void setFingerprint(Fingerprint print) {
        this.print = print;
    }

    public boolean isSSL() {
        return (handshakeVersion != null && clientHelloVersion != null);
    }

    public boolean hasSNI() {
        return (hostName != null);
    }

    public boolean hasClearTextFingerPrint() {
        return clear;
    }

    public String getHostname() {
        return hostName;
    }
}
