/*
 * Checks that Cache.removeExpired, given the expiry time of a verdict already replaced under the
 * same URL, leaves the replacement in place.
 */
package com.branetro.fc.filter;

import static org.junit.Assert.assertSame;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.javatuples.Pair;
import org.junit.Test;

public class CacheTest {
    /** A verdict fetched again after the first expired outlives the purge of the first. */
    @Test
    public void purgingAnExpiredVerdictKeepsItsSuccessor() {
        final URI url = URI.create("http://again.test");
        // Lives 1 s; the next verdict for the same URL lives 60 s.
        final Verdict first = new Verdict().destinationUrl(url).setTimeToLive(Pair.with(1L, TimeUnit.SECONDS));
        final Verdict second = new Verdict().destinationUrl(url).setTimeToLive(Pair.with(60L, TimeUnit.SECONDS));
        final Cache cache = new Cache();
        cache.put(url, first);
        // The second put replaces the first under the same URL.
        cache.put(url, second);

        // Purges as of the first verdict's expiry, which is earlier than the second's.
        cache.removeExpired(first.getExpiryTime());

        // assertSame requires the very same Verdict object, not an equal one.
        assertSame(second, cache.get(url));
    }
}
