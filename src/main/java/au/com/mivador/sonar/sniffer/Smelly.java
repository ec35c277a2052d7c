package au.com.mivador.sonar.sniffer;

/**
 * Different exception for code smells.
 *
 */
class Smelly extends Exception {
    // Type is used to categorise the error, and it is more minor or severe
    // and may need to be logged
    private final int type;
    private final byte[] bytesRead;

    public Smelly(final String message, int type, byte[] bytesRead) {
        super(message);
        this.type = type;
        this.bytesRead = bytesRead;
    }

    public int getType() {
        return type;
    }

    public byte[] getBytesRead() {
        return bytesRead;
    }
}
