package com.branetro.ui;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import au.com.branetro.BuildConfig;
import au.com.branetro.host.DeviceHost;

import com.branetro.app.App;
import com.branetro.model.Enrolment;
import com.branetro.model.FeatureType;
import com.branetro.network.Result;
import com.branetro.network.CompletionError;
import com.branetro.network.FzSession;
import com.branetro.network.model.CurrentUser;
import com.branetro.view.ChildFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import stubs.server.Backend;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the UI tests: the stand-in server on BuildConfig's port, a signed-in parent, an enrolled device. */
public abstract class StandInTest {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(URI.create(BuildConfig.BACKEND_URL).getPort());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** The parent signs in (an account the stand-in holds, password secret123), as SignInActivity leaves it. */
    protected static Backend.User signIn(App app, String username) {
        Backend.User parent = server.backend.seedAccount(username, "secret123", "Pat", "Parent");
        FzSession session = app.newSession();
        AtomicReference<Object> done = new AtomicReference<>();
        session.authenticate(username, "secret123", "", app.parentRepository, (CurrentUser user, CompletionError error) -> done.set(user != null ? user : error));
        assertTrue(String.valueOf(await(done::get)), done.get() instanceof CurrentUser);
        app.parentRepository.onSessionLoggedIn(session.getAuthToken(), (CurrentUser) done.get());
        app.deviceRepository.setSession(session);
        app.preferences.setParentUsername(username);
        return parent;
    }

    /** The parent app's state after sign-in: the session, the zone's subscription and feature toggles. */
    protected static Backend.User parentApp(App app, String username) throws InterruptedException {
        Backend.User parent = signIn(app, username);
        Object subscription = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> app.parentRepository.retrieveSubscription(continuation));
        assertTrue(String.valueOf(subscription), subscription instanceof Result.Success);
        await(() -> app.parentRepository.isFeatureEnabled(FeatureType.SNAPSHOTS));
        return parent;
    }

    /** The parent app open after sign-in. */
    protected static MainActivityParent openParentApp(App app, String username) throws InterruptedException {
        parentApp(app, username);
        MainActivityParent activity = Robolectric.buildActivity(MainActivityParent.class).setup().get();
        idle();
        return activity;
    }

    /** This device is enrolled for a child of the signed-in parent. */
    protected static Backend.User enrolForChild(App app, String parentUsername) {
        Backend.User child = server.backend.seedChild(parentUsername, "Kim", "Parent", "2012-03-04");
        AtomicReference<Object> done = new AtomicReference<>();
        app.deviceRepository.activateManagedDevice(child.id, app.parentRepository.getZoneId(), (Enrolment e, CompletionError error) -> done.set(e != null ? e : error));
        assertTrue(String.valueOf(await(done::get)), done.get() instanceof Enrolment);
        return child;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the answer has arrived (network calls run on OkHttp's threads). */
    protected static <T> T await(Supplier<T> answer) {
        long end = System.currentTimeMillis() + 10_000;
        T value = answer.get();
        while (!present(value) && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            value = answer.get();
        }
        idle();
        return value;
    }

    private static boolean present(Object o) {
        return o != null && !Boolean.FALSE.equals(o);
    }

    /** Taps the link the code made in this text. */
    protected static void tapLink(TextView text) {
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertTrue("no link in " + text.getText(), links.length > 0);
        links[0].onClick(text);
        idle();
    }

    /** Follows the link as the WebView would (keeping the portal's cookie) and reads who the page says is signed on. */
    protected static String signedOnAs(String link) throws Exception {
        OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
        try (Response signOn = browser.newCall(new Request.Builder().url(link).build()).execute()) {
            assertEquals(302, signOn.code());
            Request page = new Request.Builder().url(signOn.header("Location"))
                .header("Cookie", signOn.header("Set-Cookie").split(";")[0]).build();
            try (Response response = browser.newCall(page).execute()) {
                String html = response.body().string();
                Matcher m = Pattern.compile("<p>(Signed on as [^<]*)</p>").matcher(html);
                assertTrue(html, m.find());
                return m.group(1);
            }
        }
    }

    /** The screen the parent app's visible tab shows. */
    protected static ChildFragment visibleChildFragment(MainActivityParent activity) {
        return (ChildFragment) activity.getSupportFragmentManager().getFragments().stream()
            .filter(f -> f instanceof ChildFragment && f.isVisible()).findFirst().get();
    }

    protected static App start() {
        return (App) DeviceHost.start();
    }
}
