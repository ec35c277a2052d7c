package au.com.mivador.sonar.sniffer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.junit.Test;

public class SnifferTest {
    @Test
    public void findsTheServerNameOfAClientHello() throws Exception {
        final ByteBuffer clientHello = clientHello();

        // Only the first position() bytes were written by wrap(); the rest of the buffer is unused
        // zero space.
        final Sniffed sniffed = Sniffer.sniff(new ByteArrayInputStream(clientHello.array(), 0, clientHello.position()));

        assertEquals("www.example.com", sniffed.getHostname());
    }

    /** A stream that, like a socket, hands over at most 10 bytes a read. */
    @Test
    public void findsTheServerNameOfAClientHelloReadInPieces() throws Exception {
        final ByteBuffer clientHello = clientHello();
        final InputStream pieces = new FilterInputStream(new ByteArrayInputStream(clientHello.array(), 0, clientHello.position())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Caps every read at 10 bytes, so a record of a few hundred bytes arrives over
                // many short reads.
                return super.read(b, off, Math.min(len, 10));
            }
        };

        assertEquals("www.example.com", Sniffer.sniff(pieces).getHostname());
    }

    private static ByteBuffer clientHello() throws Exception {
        final SSLContext context = SSLContext.getInstance("TLS");
        // Null managers and random make the context use the platform defaults, which is enough to
        // produce a ClientHello.
        context.init(null, null, null);
        final SSLEngine engine = context.createSSLEngine();
        engine.setUseClientMode(true);
        final SSLParameters parameters = engine.getSSLParameters();
        // The SNI extension of the hello will carry this name, which is what the sniffer must
        // find.
        parameters.setServerNames(Collections.singletonList(new SNIHostName("www.example.com")));
        engine.setSSLParameters(parameters);
        // a client engine's first wrap() is its ClientHello record
        final ByteBuffer clientHello = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        // Wrapping empty application data before any handshake makes the engine emit its first
        // handshake record, leaving the buffer's position just past it.
        engine.wrap(ByteBuffer.allocate(0), clientHello);
        return clientHello;
    }
}
