package com.branetro.fc.filter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SafeSearchHostMappings
{
    /**
     * Exists because we use a {@link java.util.Map<String,SafeSearchHostMapping>} instead of {@link List<SafeSearchHostMapping>}
     * for quick lookups. GSON deserializes a {@link List} so we only expose that to be deserialized
     */
    @Expose @SerializedName("hostmaps") private List<SafeSearchHostMapping> hostmaps= new ArrayList<>();
    private final Map<String,SafeSearchHostMapping> fastmap= new HashMap<>();


    void init()
    {
        for (SafeSearchHostMapping hostMap : hostmaps)
        {
            for (String alias : hostMap.getAliases())
            {
                fastmap.put(alias, hostMap);
            }
        }

        hostmaps= null;     // no longer need this
    }


    public SafeSearchHostMapping get(final String requestedHostName)
    {
        SafeSearchHostMapping result= fastmap.get(requestedHostName);
        if (result != null) return result;

        return null;
    }


    public Collection<SafeSearchHostMapping> getAll()
    {
        return Collections.unmodifiableCollection( fastmap.values() );
    }
}
