package com.branetro.ui.devicesettings;

import android.content.Intent;
import android.os.Looper;

import au.com.branetro.BuildConfig;
import au.com.branetro.host.DeviceHost;

import com.branetro.app.App;
import com.branetro.app.LocationMonitoringService;
import com.branetro.model.Enrolment;
import com.branetro.network.CompletionError;
import com.branetro.network.FzSession;
import com.branetro.network.model.CurrentUser;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import stubs.server.Backend;
import stubs.server.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each test starts the app on a phone that a parent (a new account each test) enrolled for their child, as SplashActivityTest enrols it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class ChildDeviceTest {
    protected static StandInServer server;
    private static int parents;

    protected App app;
    /** The parent's session that enrolled the device, as on the parent's own phone. */
    protected FzSession parent;
    protected Enrolment enrolment;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(URI.create(BuildConfig.BACKEND_URL).getPort());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void enrol() {
        // A new phone's process: no location monitor left from the previous test's app
        ReflectionHelpers.setStaticField(LocationMonitoringService.class, "singleton", null);
        ShadowVpnService.setPrepareResult(new Intent()); // no VPN consent given yet
        app = (App) DeviceHost.start();
        String email = "parent" + (++parents) + "@example.com";
        server.backend.seedAccount(email, "secret123", "Pat", "Parent");
        Backend.User child = server.backend.seedChild(email, "Kim", "Smith", "2012-03-04");
        parent = app.newSession();
        AtomicReference<Object> done = new AtomicReference<>();
        parent.authenticate(email, "secret123", "", app.parentRepository, (CurrentUser user, CompletionError error) -> done.set(user != null ? user : error));
        assertTrue(String.valueOf(await(done::get)), done.get() instanceof CurrentUser);
        app.parentRepository.onSessionLoggedIn(parent.getAuthToken(), (CurrentUser) done.get());
        app.deviceRepository.setSession(parent);
        done.set(null);
        app.deviceRepository.activateManagedDevice(child.id, app.parentRepository.getZoneId(), (Enrolment e, CompletionError error) -> done.set(e != null ? e : error));
        assertTrue(String.valueOf(await(done::get)), done.get() instanceof Enrolment);
        enrolment = (Enrolment) done.get();
    }

    /** Runs the main looper until the answer (from the stand-in server or a background thread) is there: non-null and not false. */
    public static <T> T await(Supplier<T> answer) {
        long end = System.currentTimeMillis() + 10_000;
        T value;
        while (isAbsent(value = answer.get()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return value;
    }

    private static boolean isAbsent(Object answer) {
        return answer == null || Boolean.FALSE.equals(answer);
    }
}
