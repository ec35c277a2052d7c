package com.branetro.ui;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.branetro.BuildConfig;
import au.com.branetro.DevicePolicyReceiver;
import au.com.branetro.services.WindowChangeAccessibilityService;
import au.com.branetro.host.DeviceHost;

import com.branetro.app.App;
import com.branetro.model.Enrolment;
import com.branetro.network.CompletionError;
import com.branetro.network.FzSession;
import com.branetro.network.model.CurrentUser;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import stubs.server.Backend;
import stubs.server.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A phone enrolled for a child, as the enrolment screens leave it (see SplashActivityTest): a parent
 * (PIN 1234) signs in and enrols the device for the child Kim.
 */
public final class ChildDeviceRig {
    public static StandInServer server;
    private static int families;

    public App app;
    public Backend.User parent;
    public Backend.User child;
    public Backend.Device device;

    public static void startServer() throws Exception {
        server = StandInServer.start(URI.create(BuildConfig.BACKEND_URL).getPort());
    }

    public static void stopServer() throws Exception {
        server.stop();
    }

    /** Enrols this phone for a new family's child; with setupComplete, first-time setup is already done. */
    public static ChildDeviceRig enrol(boolean setupComplete) {
        ChildDeviceRig rig = new ChildDeviceRig();
        App app = (App) DeviceHost.start();
        rig.app = app;
        String username = "parent" + (++families) + "@example.com";
        rig.parent = server.backend.seedAccount(username, "secret123", "Pat", "Parent");
        rig.parent.pin = "1234";
        rig.child = server.backend.seedChild(username, "Kim", "Smith", "2012-03-04");

        FzSession session = app.newSession();
        AtomicReference<Object> done = new AtomicReference<>();
        session.authenticate(username, "secret123", "", app.parentRepository, (CurrentUser user, CompletionError error) -> done.set(user != null ? user : error));
        assertTrue(String.valueOf(await(done::get)), done.get() instanceof CurrentUser);
        app.parentRepository.onSessionLoggedIn(session.getAuthToken(), (CurrentUser) done.get());
        app.deviceRepository.setSession(session);
        done.set(null);
        app.deviceRepository.activateManagedDevice(rig.child.id, app.parentRepository.getZoneId(), (Enrolment e, CompletionError error) -> done.set(e != null ? e : error));
        assertTrue(String.valueOf(await(done::get)), done.get() instanceof Enrolment);
        rig.device = server.backend.devicesOf(rig.parent.zoneId).get(0);
        if (setupComplete) app.preferences.setSetupCompletionTime(System.currentTimeMillis());
        idle();
        return rig;
    }

    /** The user grants what the app requires: VPN consent, no battery optimisation, usage access, device admin, accessibility. */
    public void grantRequiredPermissions() {
        String pkg = app.getPackageName();
        ShadowVpnService.setPrepareResult(null);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(pkg, true);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, DevicePolicyReceiver.class));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            new ComponentName(app, WindowChangeAccessibilityService.class).flattenToString());
    }

    /** Fetches the device's details from the stand-in again, as a pull to refresh does. */
    public void refresh() {
        AtomicReference<Object> done = new AtomicReference<>();
        app.deviceRepository.retrieveDeviceDetails((device, error) -> done.set(device != null ? device : String.valueOf(error)));
        await(done::get);
        idle();
    }

    public static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The texts on screen under root, laid out at a phone's size first (lists bind their rows then). */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        layOut(root);
        collect(root, view -> {
            if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        });
        return texts;
    }

    /** Taps the view whose text is this, or its nearest clickable parent. */
    public static void tapText(View root, String text) {
        layOut(root);
        List<View> found = new ArrayList<>();
        collect(root, view -> {
            if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) found.add(view);
        });
        if (found.isEmpty()) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        View target = found.get(0);
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        idle();
    }

    private static void layOut(View root) {
        idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
    }

    private static void collect(View view, Consumer<View> sink) {
        sink.accept(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sink);
        }
    }

    /** The dialog on screen, other than a progress dialog. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the answer has arrived (the stand-in answers on OkHttp's threads). */
    public static <T> T await(Supplier<T> answer) {
        long end = System.currentTimeMillis() + 10_000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return answer.get();
    }

    /** Runs the main looper until the condition holds. */
    public static boolean awaitTrue(Supplier<Boolean> condition) {
        return await(() -> condition.get() ? Boolean.TRUE : null) != null;
    }
}
