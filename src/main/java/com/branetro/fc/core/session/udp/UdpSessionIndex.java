package com.branetro.fc.core.session.udp;

import com.branetro.fc.core.IP;

import java.util.Locale;

/**
 * Data structure used to key off UDP sessions by source address and source port.
 */
public class UdpSessionIndex implements Cloneable {
    private final IP sourceAddress;
    private final int sourcePort;

    public UdpSessionIndex(final IP source,
                           final int sourcePort) {
        this.sourceAddress = source;
        this.sourcePort = sourcePort;
    }

    public UdpSessionIndex clone() {
        // Copy the source address, so the clone does not share it with this instance
        return new UdpSessionIndex(new IP(this.sourceAddress), this.sourcePort);
    }

    /**
     * Keys with the same port but different addresses share a hash. equals still tells them apart,
     * and the hash stays consistent with it.
     */
    public int hashCode() {
        return this.sourcePort;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        else if (!(o instanceof UdpSessionIndex)) {
            return false;
        }
        else {
            final UdpSessionIndex other = (UdpSessionIndex) o;

            // Equal only when both port and address match. sourceAddress must not be null.
            return !(other.sourcePort != this.sourcePort || !other.sourceAddress.equals(this.sourceAddress));
        }
    }

    public String toString() {
        return String.format(Locale.ENGLISH, "%s:%d",
                this.sourceAddress,
                this.sourcePort);
    }
}
