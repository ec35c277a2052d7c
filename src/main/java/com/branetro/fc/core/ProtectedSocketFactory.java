/*
 * Supplies plain and TLS socket factories, an X509 trust manager, and newly opened NIO socket and
 * datagram channels. It also applies its protection to existing sockets and returns a socket for
 * each.
 */
package com.branetro.fc.core;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public interface ProtectedSocketFactory {
    SocketFactory socketFactory();

    SSLSocketFactory sslSocketFactory();

    X509TrustManager trustManager();

    SocketChannel openSocketChannel() throws IOException;

    DatagramChannel openDatagramChannel() throws IOException;

    DatagramSocket protectDatagramSocket(final DatagramSocket socket);

    Socket protectSocket(final Socket socket);
}
