package com.branetro.ui;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import au.com.branetro.BuildConfig;
import au.com.branetro.host.DeviceHost;

import com.branetro.app.App;
import com.branetro.app.FzNotificationChannels;
import com.branetro.network.model.CurrentUser;
import com.branetro.model.Enrolment;
import com.branetro.network.CompletionError;
import com.branetro.network.FzSession;
import com.branetro.ui.signin.SignInActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.Backend;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: SplashActivity routes to the face the device's state calls for (issue: the program's start). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SplashActivityTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(URI.create(BuildConfig.BACKEND_URL).getPort());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void nobodySignedInOpensSignInAtItsWelcomeScreen() {
        DeviceHost.start();
        Intent next = nextActivityFromSplash(SignInActivity.class);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = signIn.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(String.valueOf(shown), shown instanceof WelcomeFragment);
    }

    @Test
    public void persistedParentSessionOpensTheParentAppWithItsChannels() {
        App app = (App) DeviceHost.start();
        signIn(app, "pat@example.com");
        app.onCreate(); // the app starts again, from what it persisted

        Intent next = nextActivityFromSplash(MainActivityParent.class);
        assertFalse(next.getBooleanExtra("FIRST_LAUNCH", true));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(FzNotificationChannels.Companion.getCHANNEL_FAMILY_DEVICE_UPDATES()));
        assertNull(notifications.getNotificationChannel(FzNotificationChannels.Companion.getCHANNEL_STICKY_SERVICE()));
    }

    @Test
    public void enrolledDeviceEndsTheParentSessionAndOpensTheChildApp() {
        App app = (App) DeviceHost.start();
        signIn(app, "sam@example.com");
        Backend.User child = server.backend.seedChild("sam@example.com", "Kim", "Smith", "2012-03-04");
        AtomicReference<Object> done = new AtomicReference<>();
        app.deviceRepository.activateManagedDevice(child.id, app.parentRepository.getZoneId(), (Enrolment e, CompletionError error) -> done.set(e != null ? e : error));
        assertTrue(String.valueOf(await(done)), done.get() instanceof Enrolment);
        app.onCreate();

        nextActivityFromSplash(MainActivityDevice.class);
        assertFalse(App.get().parentRepository.isLoggedIn());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(FzNotificationChannels.Companion.getCHANNEL_STICKY_SERVICE()));
    }

    @Test
    public void legacyEnrolmentIsMigratedToADeviceToken() {
        server.backend.seedAccount("lee@example.com", "secret123", "Lee", "Jones");
        server.backend.seedChild("lee@example.com", "Ari", "Jones", "2011-05-06");
        Backend.Device legacy = server.backend.seedLegacyEnrolment("lee@example.com", "Ari", 4242);
        App app = (App) DeviceHost.start();
        // What an earlier version of the app left in its preferences
        app.preferences.getStore().edit().putInt("device_id", legacy.mdmId).putBoolean("is_enrolled", true)
            .putString("device_uuid", legacy.id).putString("auth_token", legacy.legacyAuthToken).commit();
        app.onCreate();

        Robolectric.buildActivity(SplashActivity.class).setup();
        await(() -> shadowOf(app).peekNextStartedActivity());
        assertEquals(MainActivityDevice.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(App.get().deviceRepository.isEnrolled());
        assertNotNull(legacy.token);
    }

    private static void signIn(App app, String username) {
        server.backend.seedAccount(username, "secret123", "Pat", "Parent");
        FzSession session = app.newSession();
        AtomicReference<Object> done = new AtomicReference<>();
        session.authenticate(username, "secret123", "", app.parentRepository, (CurrentUser user, CompletionError error) -> done.set(user != null ? user : error));
        assertTrue(String.valueOf(await(done)), done.get() instanceof CurrentUser);
        app.parentRepository.onSessionLoggedIn(session.getAuthToken(), (CurrentUser) done.get());
        app.deviceRepository.setSession(session);
    }

    private static Intent nextActivityFromSplash(Class<?> expected) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(App.get()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Runs the main looper until the answer from the stand-in server has arrived. */
    private static <T> T await(java.util.function.Supplier<T> answer) {
        long end = System.currentTimeMillis() + 10_000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return answer.get();
    }

    private static Object await(AtomicReference<Object> done) {
        return await(done::get);
    }
}
