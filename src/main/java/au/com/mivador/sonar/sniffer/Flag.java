package au.com.mivador.sonar.sniffer;

public enum Flag {
    HANDSHAKE("handshake", (byte) 0x16),
    CLIENT_HELLO("client_hello", (byte) 0x01),
    SERVER_NAME("server_name", (byte) 0x00),
    TLS("SSL/TLS protocol", (byte) 0x03),

    SSL_3_0("SSL 3.0", (byte) 0x0000),
    TLS_1_0("TLS 1.0", (byte) 0x0001),
    TLS_1_1("TLS 1.1", (byte) 0x0002),
    TLS_1_2("TLS 1.2", (byte) 0x0003),
    TLS_1_3("TLS 1.3", (byte) 0x0004),

    UNKNOWN("Unknown", (byte) 0x99);


    // Human readable name
    private final String name;

    // Byte value of the flag
    private final byte byteVal;

    // And get integer representing the flag
    private final int intVal;

    // And get HexBinary representing the flag
    private final String hexVal;

    Flag(String name, byte byteVal) {
        this.name = name;
        this.byteVal = byteVal;
        this.intVal = new Byte(byteVal).intValue();
        this.hexVal = Utils.bytesToHex(new byte[]{byteVal});
    }

    public int getIntVal() {
        return this.intVal;
    }
}
