package com.branetro.fc.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * A set of IPv4 networks: excluded networks are cut out of the included ones.
 */
public class NetworkSpace {
    private final List<ipAddress> included = new ArrayList<>();
    private final List<ipAddress> excluded = new ArrayList<>();

    public void addIP(CIDRIP ip, boolean include) {
        (include ? included : excluded).add(new ipAddress(CIDRIP.getInt(ip.mIp), ip.len));
    }

    /**
     * The included networks less every excluded one, each split into the largest networks that
     * touch no excluded address.
     */
    public Collection<ipAddress> getPositiveIPList() {
        final List<ipAddress> result = new ArrayList<>();
        for (ipAddress network : included)
            subtractExcluded(network, result);
        return result;
    }

    private void subtractExcluded(final ipAddress network, final List<ipAddress> result) {
        for (ipAddress exclusion : excluded) {
            if (exclusion.contains(network))
                return;
            if (network.contains(exclusion)) {
                // The exclusion is smaller: halve the network and cut from each half.
                subtractExcluded(new ipAddress(network.netAddress, network.networkMask + 1), result);
                subtractExcluded(new ipAddress(network.netAddress + (1L << (31 - network.networkMask)), network.networkMask + 1), result);
                return;
            }
        }
        result.add(network);
    }

    public static class ipAddress {
        final long netAddress;
        public final int networkMask;

        ipAddress(final long address, final int networkMask) {
            this.networkMask = networkMask;
            // host bits cleared, so 192.168.1.5/24 is the network 192.168.1.0/24
            this.netAddress = address & (0xffffffffL << (32 - networkMask)) & 0xffffffffL;
        }

        boolean contains(final ipAddress other) {
            return networkMask <= other.networkMask
                    && (other.netAddress & (0xffffffffL << (32 - networkMask)) & 0xffffffffL) == netAddress;
        }

        public String getIPv4Address() {
            return String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                    (netAddress >> 24) & 0xff, (netAddress >> 16) & 0xff, (netAddress >> 8) & 0xff, netAddress & 0xff);
        }
    }
}
