/*
 * Robolectric tests that drive the app through the ChildDeviceBase helpers (start, enrol,
 * refreshDevice, idle, idleFor, await) against the backend held in the server field. The network
 * helper fakes a Wi-Fi change by setting shadowed connectivity and Wi-Fi state and then
 * broadcasting CONNECTIVITY_ACTION. The tests then read one of four results: the SafeZoneStatus,
 * the locations the device posted, the events a Recorder caught on the default EventBus, or the
 * count of GTALK heartbeat broadcasts taken from the shadow application.
 */
package com.branetro.app;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.branetro.fc.FilterClientService;
import com.branetro.model.events.AppEnteredBackground;
import com.branetro.model.events.AppEnteredForeground;
import com.branetro.model.events.FilterClientStatusChangedEvent;
import com.branetro.model.events.NetworkConnectivityChanged;
import com.branetro.ui.SplashActivity;
import com.branetro.ui.ChildDeviceBase;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.server.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home network, location reporting, connectivity and foreground events, the GCM heartbeat. */
public class NetworkAndLocationTest extends ChildDeviceBase {
    /**
     * Action of the broadcasts that heartbeats counts as GCM heartbeats.
     */
    private static final String GTALK = "com.google.android.intent.action.GTALK_HEARTBEAT";

    @Test
    public void trustedSsidOrBoxProbePutsTheDeviceInTheSafeZoneAndTheHeartbeatKeepsIt() {
        App app = start();
        Backend.Device device = enrol(app, "home@example.com");
        // Home becomes an SSID exception in the device's MDM state on the server, and
        // refreshDevice makes the app fetch it before the network switch below.
        server.mdm.state(device.mdmId).ssidExceptions.add("Home");
        refreshDevice();
        SafeZoneMonitoringService safeZone = app.safeZoneMonitoringService;

        network(app, "Home");
        // A listed SSID gives this status as soon as the broadcast has been idled, with no probe
        // involved.
        assertEquals(SafeZoneStatus.IN_SAFE_ZONE_TRUSTED_SSID, safeZone.getStatus());

        // Cafe is not an exception, so the status now rests on the box probe, which the server
        // answers as behind the box; the probe runs asynchronously, hence await rather than a
        // direct assert.
        server.setBehindBox(true);
        network(app, "Cafe");
        await(() -> safeZone.getStatus() == SafeZoneStatus.IN_SAFE_ZONE_BEHIND_FZBOX);
        // The probe count is taken before 30 s of idle clock; a larger count afterwards shows the
        // probe repeats, and the status must hold through it.
        int probes = server.boxProbes();
        idleFor(Duration.ofSeconds(30));
        await(() -> server.boxProbes() > probes);
        assertEquals(SafeZoneStatus.IN_SAFE_ZONE_BEHIND_FZBOX, safeZone.getStatus());
    }

    @Test
    public void locationFixesAreReportedWhileReportingIsEnabled() {
        App app = start();
        // Fine location is granted before enrolment so enableReporting runs with the permission in
        // place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Backend.Device device = enrol(app, "where@example.com");
        LocationMonitoringService locations = LocationMonitoringService.get();
        AtomicBoolean enabled = new AtomicBoolean();
        locations.enableReporting(new LocationMonitoringService.OnLocationEnabledCallback() {
            @Override
            public void onSuccess() {
                enabled.set(true);
            }

            @Override
            public void onFailure() {
            }
        });
        // This is asserted right after the call, so onSuccess must have run by the time
        // enableReporting returns.
        assertTrue(enabled.get());
        assertTrue(locations.isReportingEnabled());

        // The location provider answers the app's request for updates with a fix
        Location fix = new Location("fused");
        fix.setLatitude(-31.95);
        fix.setLongitude(115.86);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        // The service's private locationCallback is read by reflection and called directly, so the
        // fix reaches the same handler the provider would call.
        LocationCallback callback = ReflectionHelpers.getField(locations, "locationCallback");
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        // Waits until the backend has recorded location reports for the device; the first entry's
        // lat must match the fix to within 1e-9.
        await(() -> device.locations);
        assertEquals(-31.95, device.locations.get(0).getAsJsonObject().get("lat").getAsDouble(), 1e-9);
    }

    /**
     * Subscriber that turns each event into a label, in arrival order, so the whole sequence can
     * be compared as one string.
     */
    public static class Recorder {
        /**
         * A concurrent list, because EventBus may call the handlers on the posting thread, which
         * need not be the test thread.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(NetworkConnectivityChanged e) {
            events.add(e.isConnected() ? "connected" : "disconnected");
        }

        @Subscribe
        public void on(AppEnteredForeground e) {
            events.add("foreground");
        }

        @Subscribe
        public void on(AppEnteredBackground e) {
            events.add("background");
        }
    }

    @Test
    public void connectivityAndForegroundChangesArePostedAndTheGcmHeartbeatBacksOff() {
        App app = start();
        Recorder recorder = new Recorder();
        EventBus.getDefault().register(recorder);
        try {
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            // No active network plus the broadcast must yield the disconnected event first.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            idle();
            network(app, "Home");
            // Create and start bring the app to the foreground; stop then sends it to the
            // background.
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create().start();
            splash.stop();
            idle();
            // The exact order is checked, so each step must post exactly one event of its kind.
            assertEquals("[disconnected, connected, foreground, background]", recorder.events.toString());
        } finally {
            // Unregistered in finally so the Recorder stops catching events from later tests on
            // the shared default bus.
            EventBus.getDefault().unregister(recorder);
        }

        // A filter status change starts the heartbeats again: 5 s, then 25 s later, then 30 s later
        EventBus.getDefault().post(new FilterClientStatusChangedEvent(FilterClientService.Status.STOPPED));
        // Clears earlier broadcasts so that heartbeats counts only those sent after the status
        // event.
        shadowOf(app).clearBroadcastIntents();
        // The steps are cumulative and land one second either side of each due time: at 4 s there
        // are 0, at 5 s 1, at 29 s 1, at 30 s 2, at 59 s 2 and at 60 s 3.
        int[] afterSeconds = {4, 1, 24, 1, 29, 1};
        int[] expected = {0, 1, 1, 2, 2, 3};
        for (int i = 0; i < afterSeconds.length; i++) {
            idleFor(Duration.ofSeconds(afterSeconds[i]));
            assertEquals("heartbeats after step " + i, expected[i], heartbeats(app));
        }
    }

    /**
     * Counts GTALK broadcasts the shadow application has recorded since the last clear; other
     * actions are skipped.
     */
    private static int heartbeats(App app) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (GTALK.equals(i.getAction())) n++;
        return n;
    }

    /** The phone joins this Wi-Fi network. */
    private static void network(App app, String ssid) {
        // The connected Wi-Fi info is made the active network and the SSID is set on the Wi-Fi
        // manager before the broadcast, so receivers read the new state when the broadcast is
        // delivered.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the looper so the broadcast, and anything it posts, is handled before the caller
        // asserts.
        idle();
    }
}
