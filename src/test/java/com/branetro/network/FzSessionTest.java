/*
 * Tests FzSession's token refresh against a MockWebServer that serves both the API and the token
 * endpoint. The first test queues a 401, a new token and a success in order, then checks the three
 * requests that arrive. The second test uses a dispatcher that issues numbered tokens and accepts
 * each refresh token once. Both requests start with an expired token, and neither refresh may be
 * refused.
 */
package com.branetro.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The session's token refresh: after a 401, and when several requests find the token expired at once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FzSessionTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private FzSession session() {
        // The third argument is the client credential string the session sends to the token
        // endpoint.
        return new FzSession(RuntimeEnvironment.getApplication(), server.url("/").toString(), "Y2xpZW50OnNlY3JldA==", new Gson());
    }

    private static MockResponse token(String access, String refresh) {
        // Token reply in the JSON form the session parses, valid for 3600 s.
        return new MockResponse().setBody("{\"access_token\":\"" + access + "\",\"token_type\":\"Bearer\",\"refresh_token\":\"" + refresh + "\",\"expires_in\":3600}");
    }

    /** The 401 is closed before the retry, which OkHttp makes only once it is. */
    @Test
    public void aRequestRefusedWith401IsRetriedWithTheRefreshedToken() throws Exception {
        // Responses are served in queue order: the refusal, the refresh, then the retried request.
        server.enqueue(new MockResponse().setResponseCode(401).setBody("{\"error\":\"invalid_token\"}"));
        server.enqueue(token("a2", "r2"));
        server.enqueue(new MockResponse().setBody("{}"));
        FzSession session = session();
        // Valid for another hour, so only the 401 starts a refresh.
        session.resumeSession(AuthToken.Companion.bearer("a1", System.currentTimeMillis() + 3_600_000, "r1"));

        assertEquals(200, session.getAuthApi().getCurrentUser().execute().code());

        // Requests are taken in arrival order: the first call, the refresh form carrying r1, and
        // the retry with a2.
        assertEquals("Bearer a1", server.takeRequest().getHeader("Authorization"));
        assertTrue(server.takeRequest().getBody().readUtf8().contains("refresh_token=r1"));
        assertEquals("Bearer a2", server.takeRequest().getHeader("Authorization"));
    }

    /** The server takes each refresh token once; the first refresh waits a while for a second. */
    @Test
    public void requestsFindingTheTokenExpiredTogetherRefreshOneAfterTheOther() throws Exception {
        CountDownLatch twoRefreshes = new CountDownLatch(2);
        AtomicInteger refused = new AtomicInteger();
        server.setDispatcher(new Dispatcher() {
            // Number of the current tokens: a<issued> is accepted and r<issued> may be refreshed,
            // starting with a1 and r1.
            private int issued = 1;

            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (!request.getPath().endsWith("auth/v1/token")) {
                    // Synchronized because the two requests' dispatch calls can run at once and
                    // share issued.
                    synchronized (this) {
                        // 200 only for the current access token, 401 for any other.
                        return new MockResponse().setResponseCode(("Bearer a" + issued).equals(request.getHeader("Authorization")) ? 200 : 401).setBody("{}");
                    }
                }
                String form = request.getBody().readUtf8();
                // Each refresh counts down and then waits up to 2 s for a second one. Concurrent
                // refreshes both carry r1, so the later one is refused. A refresh that runs alone
                // waits out the 2 s first.
                twoRefreshes.countDown();
                twoRefreshes.await(2, TimeUnit.SECONDS);
                synchronized (this) {
                    // A refresh token already used fails with invalid_grant and is counted.
                    if (!form.contains("refresh_token=r" + issued)) {
                        refused.incrementAndGet();
                        return new MockResponse().setResponseCode(400).setBody("{\"error\":\"invalid_grant\"}");
                    }
                    // Accepting r1, for example, issues a2 and r2.
                    issued++;
                    return token("a" + issued, "r" + issued);
                }
            }
        });
        FzSession session = session();
        // Expired a second ago, so each request finds it expired before sending.
        session.resumeSession(AuthToken.Companion.bearer("a1", System.currentTimeMillis() - 1000, "r1"));

        // Two threads start both requests together.
        ExecutorService twoThreads = Executors.newFixedThreadPool(2);
        Future<Integer> first = twoThreads.submit(() -> session.getAuthApi().getCurrentUser().execute().code());
        Future<Integer> second = twoThreads.submit(() -> session.getAuthApi().getCurrentUser().execute().code());

        assertEquals(200, (int) first.get());
        assertEquals(200, (int) second.get());
        // No refresh was refused, so the second refresh (if any) used the new token r2.
        assertEquals(0, refused.get());
        assertTrue(session.hasAuthToken());
    }
}
