/*
 * Each test starts the app through start(), leaves one state behind (nothing, a parent's session,
 * an enrolment, or preferences in an older layout), then calls app.onCreate() again so the app
 * reads that persisted state as it would on a fresh launch. SplashActivity is then built and the
 * activity it starts next is checked against the expected face. nextActivityFromSplash does that
 * build-and-check step and returns the intent so a test can look at its extras. Tests also check
 * which notification channels onCreate created for the parent or the child side.
 */
package com.branetro.ui;

import android.app.NotificationManager;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.branetro.app.App;
import com.branetro.app.FzNotificationChannels;
import com.branetro.ui.signin.SignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.server.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: SplashActivity routes to the face the device's state calls for. */
public class SplashActivityTest extends StandInBase {

    @Test
    public void nobodySignedInOpensSignInAtItsWelcomeScreen() {
        // Nothing is signed in or enrolled before the splash runs, so it must route to sign-in.
        start();
        Intent next = nextActivityFromSplash(SignInActivity.class);
        // The intent the splash built starts SignInActivity, and idle() runs the main looper so
        // its fragment is committed before it is looked up.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, next).setup().get();
        idle();
        Fragment shown = signIn.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(String.valueOf(shown), shown instanceof WelcomeFragment);
    }

    @Test
    public void persistedParentSessionOpensTheParentAppWithItsChannels() {
        App app = start();
        signIn(app, "pat@example.com");
        app.onCreate(); // the app starts again, from what it persisted

        // The default of true means this assertion passes only when the extra is present and set
        // to false.
        Intent next = nextActivityFromSplash(MainActivityParent.class);
        assertFalse(next.getBooleanExtra("FIRST_LAUNCH", true));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(FzNotificationChannels.Companion.getCHANNEL_FAMILY_DEVICE_UPDATES()));
        // The sticky service channel is only expected on the child side, as the enrolled-device
        // test shows.
        assertNull(notifications.getNotificationChannel(FzNotificationChannels.Companion.getCHANNEL_STICKY_SERVICE()));
    }

    @Test
    public void enrolledDeviceEndsTheParentSessionAndOpensTheChildApp() {
        App app = start();
        // enrolForChild signs the parent in first, so a parent session exists and must be ended by
        // the routing.
        enrolForChild(app, "sam@example.com");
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
        App app = start();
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

    /**
     * Reads the next started activity right after setup() without running the looper, so routing
     * must start it during setup; a missing start makes getComponent fail.
     */
    private static Intent nextActivityFromSplash(Class<?> expected) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(App.get()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }
}
