/*
 * Holds one safe-search rule read from JSON by Gson: the host to redirect to, the verdict-server
 * alias whose verdict decides enforcement, and the request host names that trigger it. Absent keys
 * keep their empty defaults.
 */
package com.branetro.fc.filter;

import com.branetro.fc.helper.HttpUtil;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

class SafeSearchHostMapping
{
    @Expose @SerializedName("host") private String host= "";
    // either a full "http..." URL or just a host name
    @Expose @SerializedName("vsalias") private String vsalias= "";
    @Expose @SerializedName("aliases") private List<String> aliases= new ArrayList<>();


    public String getHost()
    {
        return host;
    }


    public URI getVerdictServerAlias()
    {
        if (vsalias.toLowerCase().startsWith("http"))
        {
            return URI.create(vsalias);
        }

        return HttpUtil.createUri("http://", vsalias, 80);
    }


    public List<String> getAliases()
    {
        return aliases;
    }
}
