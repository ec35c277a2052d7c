package com.branetro.fc.filter;

import static org.junit.Assert.assertEquals;

import com.google.gson.GsonBuilder;

import java.net.URI;

import org.junit.Test;

public class SafeSearchHostMappingTest {
    /** A mapping's verdict server alias given as a plain host name is that host over http. */
    @Test
    public void aPlainHostAliasIsAskedForOverHttp() {
        final SafeSearchHostMapping mapping = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .fromJson("{\"host\": \"strict.bing.com.\", \"vsalias\": \"strict.bing.com\"}", SafeSearchHostMapping.class);

        assertEquals(URI.create("http://strict.bing.com:80/"), mapping.getVerdictServerAlias());
    }
}
