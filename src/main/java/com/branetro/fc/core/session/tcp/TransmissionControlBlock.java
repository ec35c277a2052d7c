/*
 * Holds the per-connection TCP state used by the local connection and its session. It covers both
 * endpoints, the client's MSS and window, a sequence number for each direction with its initial
 * value, the client's last acknowledged and last sequence values, a finished flag and a
 * PcapWriter. Setting an initial sequence also resets the running one, and increments go through
 * IpUtil.incrementSequence. Other classes in the package set the endpoint fields directly.
 */
package com.branetro.fc.core.session.tcp;

import com.branetro.fc.FilterClientService;
import com.branetro.fc.core.IP;
import com.branetro.fc.helper.IpUtil;
import com.branetro.fc.helper.PcapWriter;

import java.util.Locale;

class TransmissionControlBlock {
    final int mtu;
    IP clientAddress;
    IP serverAddress;
    int clientPort;
    int serverPort;
    int clientMaximumSegmentSize;
    int clientWindowSize;
    private boolean finished = false;
    private int clientSequence;
    private int sequence;
    private int initialClientSequence;
    private int initialSequence;
    private int clientLastAcknowledged;
    private int clientLastSequence;
    int packetNumber;
    PcapWriter pcapWriter;

    TransmissionControlBlock(final int mtu, final FilterClientService.Config config) {
        this.mtu = mtu;
    }

    @Override
    public String toString() {
        // Empty until both addresses are set; TcpSession fills them right after it obtains this
        // block.
        return clientAddress != null && serverAddress != null
                ? String.format(Locale.ENGLISH,
                "%s:%d -> %s:%d",
                clientAddress.toString(), clientPort, serverAddress.toString(), serverPort)
                : "";
    }

    int getSequence() {
        return sequence;
    }

    int getClientSequence() {
        return clientSequence;
    }

    int getInitialSequence() {
        return initialSequence;
    }

    /**
     * Current and initial values start out equal, and later increments move only the current one.
     * For example, initial 1000 followed by incrementSequence(1) gives a sequence of 1001, while
     * getInitialSequence stays 1000.
     */
    void setInitialSequence(final int sequence) {
        this.sequence = sequence;
        this.initialSequence = sequence;
    }

    int getInitialClientSequence() {
        return initialClientSequence;
    }

    /**
     * Same pairing for the client side: the running client sequence starts at the initial one.
     */
    void setInitialClientSequence(final int sequence) {
        this.clientSequence = sequence;
        this.initialClientSequence = sequence;
    }

    void incrementClientSequence() {
        incrementClientSequence(1);
    }

    void incrementClientSequence(final int value) {
        // The addition wraps on int overflow, matching the 32-bit sequence space. For example,
        // 0x7FFFFFFF + 0x10 gives 0x8000000F.
        clientSequence = IpUtil.incrementSequence(clientSequence, value);
    }

    void incrementSequence(final int value) {
        sequence = IpUtil.incrementSequence(sequence, value);
    }

    /**
     * A zero port counts as unconfigured, as does either address still being null.
     */
    boolean isConfigured() {
        return clientAddress != null && serverAddress != null && clientPort > 0 && serverPort > 0;
    }

    int getClientLastAcknowledged() {
        return clientLastAcknowledged;
    }

    void setClientLastAcknowledged(int clientLastAcknowledged) {
        this.clientLastAcknowledged = clientLastAcknowledged;
    }

    int getClientLastSequence() {
        return clientLastSequence;
    }

    void setClientLastSequence(int clientLastSequence) {
        this.clientLastSequence = clientLastSequence;
    }

    void setFinished(boolean finished) {
        this.finished = finished;
    }

    boolean isFinished() {
        return finished;
    }
}
