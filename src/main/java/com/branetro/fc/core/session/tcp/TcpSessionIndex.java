/*
 * Four-tuple key that identifies a TCP session in the manager's map, built from the source and
 * destination addresses and ports. Equality and hashing are value-based, and a null destination
 * address is accepted.
 */
package com.branetro.fc.core.session.tcp;

import com.branetro.fc.core.IP;

import java.util.Locale;

import org.apache.commons.lang3.ObjectUtils;

public class TcpSessionIndex implements Cloneable {
    private final int sourcePort;
    private final int destinationPort;
    private final IP destinationAddress;
    private final IP sourceAddress;

    public TcpSessionIndex(final IP sourceAddress,
                           final IP destinationAddress,
                           final int sourcePort,
                           final int destinationPort) {
        this.sourceAddress = sourceAddress;
        this.destinationAddress = destinationAddress;
        this.sourcePort = sourcePort;
        this.destinationPort = destinationPort;
    }

    @Override
    public TcpSessionIndex clone() {
        // Both addresses are passed through new IP objects, so the stored key holds its own IP
        // instances rather than the ones from the segment.
        return new TcpSessionIndex(
                new IP(sourceAddress),
                destinationAddress != null ? new IP(destinationAddress) : null,
                sourcePort,
                destinationPort);
    }

    @Override
    public int hashCode() {
        // Only the destination address and the source port feed the hash, and equals compares
        // both, so equal keys hash alike. For example, source port 0xC350 becomes 0xC3500000
        // before the XOR. A null destination gives just the source port.
        return destinationAddress == null
                ? sourcePort
                : destinationAddress.hashCode() ^ (sourcePort << 16);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof TcpSessionIndex)) {
            return false;
        } else {
            final TcpSessionIndex sessionIndex = (TcpSessionIndex) o;
            // ObjectUtils.equals treats two null destination addresses as equal.
            return sessionIndex.sourcePort == sourcePort
                    && sessionIndex.sourceAddress.equals(sourceAddress)
                    && ObjectUtils.equals(sessionIndex.destinationAddress, destinationAddress)
                    && sessionIndex.destinationPort == destinationPort;
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH,
                "%s:%d|%s:%d",
                sourceAddress,
                sourcePort,
                destinationAddress,
                destinationPort);
    }
}
