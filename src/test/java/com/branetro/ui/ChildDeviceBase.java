package com.branetro.ui;

import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import au.com.branetro.DevicePolicyReceiver;
import au.com.branetro.services.WindowChangeAccessibilityService;

import com.branetro.app.App;
import com.branetro.app.LocationMonitoringService;
import com.branetro.model.Enrolment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

import stubs.server.Backend;

import static org.robolectric.Shadows.shadowOf;

/** A phone enrolled for a child, as the enrolment screens leave it (see SplashActivityTest), and the phone's own events. */
public abstract class ChildDeviceBase extends StandInBase {
    private static int families;

    protected App app;
    protected Backend.User parent;
    protected Backend.User child;
    protected Enrolment enrolment;
    /** The stand-in's record of this device. */
    protected Backend.Device device;

    /** The parent signs in on this app and enrols it for their new child Kim Smith; returns the stand-in's record of the device. */
    protected Backend.Device enrol(App app, String username) {
        this.app = app;
        enrolment = enrolForChild(app, username);
        parent = server.backend.findByUsername(username);
        device = server.backend.deviceByMdmId(enrolment.getMdmDeviceId());
        child = server.backend.members(parent.zoneId).stream().filter(m -> m.id.equals(device.ownerId)).findFirst().get();
        idle();
        return device;
    }

    /** Starts the app on a phone that a new family's parent (PIN 1234) enrolled for their child; with setupComplete, first-time setup is done. */
    protected void enrol(boolean setupComplete) {
        String username = "parent" + (++families) + "@example.com";
        server.backend.seedAccount(username, "secret123", "Pat", "Parent").pin = "1234";
        enrol(start(), username);
        if (setupComplete) app.preferences.setSetupCompletionTime(System.currentTimeMillis());
        idle();
    }

    /** As enrol(false), on a new phone's process (no location monitor left from an earlier test's app) where the user has given no VPN consent yet. */
    protected void enrolWithoutVpnConsent() {
        ReflectionHelpers.setStaticField(LocationMonitoringService.class, "singleton", null);
        ShadowVpnService.setPrepareResult(new Intent());
        enrol(false);
    }

    /** The user grants what the app requires: VPN consent, no battery optimisation, usage access, device admin, accessibility. */
    protected static void grantRequiredPermissions() {
        App app = App.get();
        String pkg = app.getPackageName();
        ShadowVpnService.setPrepareResult(null);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(pkg, true);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), pkg, AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, DevicePolicyReceiver.class));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            new ComponentName(app, WindowChangeAccessibilityService.class).flattenToString());
    }

    /** The device fetches its details and app state again, as a push message or a pull to refresh makes it. */
    protected static void refreshDevice() {
        AtomicReference<Object> done = new AtomicReference<>();
        App.get().deviceRepository.retrieveDeviceDetails((d, error) -> done.set(d != null ? d : String.valueOf(error)));
        await(done::get);
        idle();
    }

    /** A window comes to the front: the accessibility service reports it, as the system has it do. */
    protected static void foreground(String packageName, String className) {
        WindowChangeAccessibilityService service = Robolectric.buildService(WindowChangeAccessibilityService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(packageName);
        e.setClassName(className);
        service.onAccessibilityEvent(e);
        idle();
    }
}
