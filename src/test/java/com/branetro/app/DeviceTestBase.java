package com.branetro.app;

import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import au.com.branetro.BuildConfig;
import au.com.branetro.host.DeviceHost;
import au.com.branetro.services.WindowChangeAccessibilityService;

import com.branetro.model.Enrolment;
import com.branetro.network.CompletionError;
import com.branetro.network.FzSession;
import com.branetro.network.model.CurrentUser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import stubs.server.Backend;
import stubs.server.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the background-service tests share: the stand-in server, a signed-in parent, an enrolled device, the host's events. */
public abstract class DeviceTestBase {
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(URI.create(BuildConfig.BACKEND_URL).getPort());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** Signs a new parent in on this device (as SignInActivity does). */
    public static Backend.User signIn(App app, String username) {
        Backend.User parent = server.backend.seedAccount(username, "secret123", "Pat", "Parent");
        FzSession session = app.newSession();
        AtomicReference<Object> done = new AtomicReference<>();
        session.authenticate(username, "secret123", "", app.parentRepository, (CurrentUser user, CompletionError error) -> done.set(user != null ? user : error));
        assertTrue(String.valueOf(await(done::get)), done.get() instanceof CurrentUser);
        app.parentRepository.onSessionLoggedIn(session.getAuthToken(), (CurrentUser) done.get());
        app.deviceRepository.setSession(session);
        return parent;
    }

    /** Signs a new parent in and enrols this device for their new child Kim; returns the stand-in's record of the device. */
    public static Backend.Device enrol(App app, String username) {
        signIn(app, username);
        Backend.User child = server.backend.seedChild(username, "Kim", "Smith", "2012-03-04");
        AtomicReference<Object> done = new AtomicReference<>();
        app.deviceRepository.activateManagedDevice(child.id, app.parentRepository.getZoneId(), (Enrolment e, CompletionError error) -> done.set(e != null ? e : error));
        assertTrue(String.valueOf(await(done::get)), done.get() instanceof Enrolment);
        idle();
        return server.backend.deviceByMdmId(app.deviceRepository.getMdmDeviceId());
    }

    /** The device fetches its details and app state again (as a push message or pull-to-refresh makes it). */
    public static void refreshDevice(App app) {
        AtomicReference<Object> done = new AtomicReference<>();
        app.deviceRepository.retrieveDeviceDetails((d, error) -> done.set(d != null ? d : error == null ? "" : error));
        await(done::get);
        idle();
    }

    /** A window of this app comes to the front: the accessibility service reports it, as the system has it do. */
    public static void foreground(String packageName, String className) {
        WindowChangeAccessibilityService service = Robolectric.buildService(WindowChangeAccessibilityService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(packageName);
        e.setClassName(className);
        service.onAccessibilityEvent(e);
        idle();
    }

    public static Intent nextStartedActivity(App app) {
        return shadowOf(app).getNextStartedActivity();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    public static App start() {
        return (App) DeviceHost.start();
    }

    /** Runs the main looper until the answer (from the stand-in or a background thread) is there. */
    public static <T> T await(Supplier<T> answer) {
        long end = System.currentTimeMillis() + 10_000;
        while (isEmpty(answer.get()) && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return answer.get();
    }

    private static boolean isEmpty(Object o) {
        return o == null || Boolean.FALSE.equals(o) || (o instanceof java.util.Collection && ((java.util.Collection<?>) o).isEmpty())
            || (o instanceof java.util.Map && ((java.util.Map<?, ?>) o).isEmpty());
    }
}
