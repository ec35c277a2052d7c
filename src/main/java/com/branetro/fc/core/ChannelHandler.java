package com.branetro.fc.core;

/**
 * A generic interface that takes events from a selector associated with an NIO
 * channel wrapped in an object. {@link #meta()} returns a metadata string
 * describing the object.
 */
public interface ChannelHandler {
    /**
     * Receives failures raised while handling this channel's events.
     */
    void onError( Exception e );

    /**
     * One callback per selector readiness kind: connect, write and read.
     */
    void onConnectable();
    void onWriteable();
    void onReadable();

    String meta();
}
