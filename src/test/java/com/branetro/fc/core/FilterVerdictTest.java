/*
 * Robolectric test of Filter's verdicts against a local policy server. It checks four things:
 * concurrent queries for one URL share a single server query, answers stay cached for the TTL the
 * server sets, whitelisted hosts are allowed without asking, and invalidating the cache leads to a
 * fetch of policy updates. Each test gets a fresh server and FilterRig from start and tears both
 * down in stop.
 */
package com.branetro.fc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.branetro.fc.filter.Filter;
import com.branetro.fc.filter.Verdict;

import java.net.URI;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.server.StandInServer;

/** Verdict cache, whitelist, shared queries, and filter updates from the policy server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FilterVerdictTest {
    private StandInServer server;
    private FilterRig rig;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take any free port, and the config points the filter at it.
        server = StandInServer.start(0);
        final FilterRig.TestConfig config = new FilterRig.TestConfig(server.policyUrl());
        // The entry is a regular expression, so the dot is escaped.
        config.whiteList = Collections.singletonList("white\\.test");
        // Once the rig is built, it is polled below for up to 5 s, 100 tries 50 ms apart, until a
        // non-null verdict shows that the first answer has arrived.
        rig = new FilterRig(config);
        // the first verdict brings the cookie, which clears the cache and primes safe search again
        for (int i = 0; i < 100 && rig.filter.query("http://warm-up.test") == null; i++)
            Thread.sleep(50);
    }

    @After
    public void stop() throws Exception {
        rig.stop();
        server.stop();
    }

    private long asked(final String target) {
        // Counts server queries whose target matches exactly, scheme included.
        return server.policy.queries().stream().filter(q -> q.targetUrl.equals(target)).count();
    }

    @Test
    public void verdictsAreSharedCachedForTheirTtlAndClearedByAFilterUpdate() throws Exception {
        final CountDownLatch both = new CountDownLatch(2);
        final Filter.VerdictObserver first = (o, v) -> both.countDown();
        final Filter.VerdictObserver second = (o, v) -> both.countDown();
        // Both asynchronous queries go out before either answers, so a count of one server query
        // shows they shared it.
        rig.filter.query(URI.create("http://shared.test"), first);
        rig.filter.query(URI.create("http://shared.test"), second);
        assertTrue(both.await(5, TimeUnit.SECONDS));
        assertEquals(1, asked("http://shared.test"));

        // The string form returns a cached verdict or null without asking, so the count stays at
        // 1.
        assertNotNull(rig.filter.query("http://shared.test"));
        assertEquals(1, asked("http://shared.test"));

        final Verdict white = rig.filter.query("http://white.test");
        assertTrue(white.isAllowed());
        // Whitelisted, so it is allowed with no server query.
        assertEquals(0, asked("http://white.test"));

        // Later answers carry a 1 s TTL, and the 1100 ms sleep below lets the short.test entry
        // lapse.
        server.policy.ttlSeconds = 1;
        final CountDownLatch shortLived = new CountDownLatch(1);
        final Filter.VerdictObserver third = (o, v) -> shortLived.countDown();
        rig.filter.query(URI.create("http://short.test"), third);
        assertTrue(shortLived.await(5, TimeUnit.SECONDS));
        assertNotNull(rig.filter.query("http://short.test"));
        Thread.sleep(1100);
        assertNull(rig.filter.query("http://short.test"));

        server.policy.block("elsewhere.test");
        // After invalidateCache the shared.test entry is polled, 100 tries 50 ms apart, until it
        // comes back null.
        rig.filter.invalidateCache();
        Verdict shared = rig.filter.query("http://shared.test");
        for (int i = 0; i < 100 && shared != null; i++) {
            Thread.sleep(50);
            shared = rig.filter.query("http://shared.test");
        }
        assertNull(shared);
        // The request log must show a GET of the policy updates endpoint.
        assertTrue(server.requestLog().stream().anyMatch(r -> r.startsWith("GET /PolicyVerdictServer/policy/updates?")));
    }
}
