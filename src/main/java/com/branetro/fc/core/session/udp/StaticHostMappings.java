/*
 * Loads the static host mapping list from JSON, then indexes it by host name so DNS handling can
 * find a static IPv4 address.
 */
package com.branetro.fc.core.session.udp;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class StaticHostMappings {
    @Expose
    @SerializedName("hostmaps")
    private List<StaticHostMapping> hostmaps = new ArrayList<>();

    private Map<String, StaticHostMapping> fastmap = new HashMap<>();

    /**
     * Returns null when the name is not indexed or its address fails to resolve.
     */
    public InetAddress get(String hostName) {
        StaticHostMapping entry = fastmap.get(hostName);
        return entry != null ? entry.get4Address() : null;
    }

    /**
     * Must run once after deserialisation and before get. Duplicate host names keep the last
     * entry. A second call would iterate a null list.
     */
    void init() {
        // Build fast map to look-up static addresses
        for (StaticHostMapping as : hostmaps) {
            fastmap.put(as.getHost(), as);
        }

        // Allow GC of the whole array
        hostmaps = null;
    }
}
