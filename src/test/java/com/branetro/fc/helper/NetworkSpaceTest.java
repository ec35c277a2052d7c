/*
 * Checks that NetworkSpace cuts excluded networks out of included ones, and lists what is left as
 * CIDR routes.
 */
package com.branetro.fc.helper;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NetworkSpaceTest {
    @Test
    public void excludedNetworksAreCutOutOfIncludedOnes() {
        final NetworkSpace space = new NetworkSpace();
        space.addIP(new CIDRIP("10.0.0.0", 8), true);
        space.addIP(new CIDRIP("172.16.0.0", 12), true);
        space.addIP(new CIDRIP("10.0.0.0", 10), false);
        space.addIP(new CIDRIP("10.64.9.9", 10), false); // an interface address: host bits set
        // Overlaps no included network, so it changes nothing.
        space.addIP(new CIDRIP("11.0.0.0", 8), false);

        final List<String> routes = new ArrayList<>();
        for (NetworkSpace.ipAddress address : space.getPositiveIPList())
            routes.add(address.getIPv4Address() + "/" + address.networkMask);

        assertEquals(Arrays.asList("10.128.0.0/9", "172.16.0.0/12"), routes);
    }
}
