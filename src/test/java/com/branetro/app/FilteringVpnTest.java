/*
 * Runs the filtering VPN against the device's state, with TunDevice and SocketProtection standing
 * as shadows under Robolectric and TunDevice.established counting tunnels opened. StatusLog
 * records each filter client status posted on the EventBus, and the test checks the full sequence:
 * waiting for permission at enrolment, started after the user's consent, stopped for a pause of
 * filtering and started again when it ends, and stopped once the parent disowns the device. The
 * count of tunnels checks that each start opens a new one, and the final size check ensures no
 * extra status was posted.
 */
package com.branetro.app;

import android.app.Activity;
import android.content.Intent;

import au.com.branetro.BuildConfig;
import au.com.branetro.host.SocketProtection;
import au.com.branetro.host.TunDevice;

import com.branetro.fc.FilterClientService.Status;
import com.branetro.fc.activities.ActivityAcquireVpn;
import com.branetro.ui.StandInBase;
import com.branetro.model.Enrolment;
import com.branetro.model.events.FilterClientStatusChangedEvent;
import com.branetro.model.events.MobileZoneEnabledEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The filtering VPN joined to the device: its lifecycle as the device's state drives it. */
@Config(shadows = {TunDevice.class, SocketProtection.class})
public class FilteringVpnTest extends StandInBase {

    // Public and static so EventBus can call its subscriber; the copy-on-write list lets statuses
    // posted from other threads be read by the test while it waits.
    public static class StatusLog {
        final List<Status> statuses = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onStatus(FilterClientStatusChangedEvent event) {
            statuses.add(event.status);
        }
    }

    @Test
    public void enrolmentAsksConsentAndConnectsPauseAndUnenrolmentDisconnect() throws Exception {
        Intent consent = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
        // A non-null prepare result makes VpnService.prepare return this intent, meaning the
        // user's consent is still needed.
        ShadowVpnService.setPrepareResult(consent);
        App app = start();
        // The tunnel counter is static and may already count tunnels from earlier tests, so later
        // checks are relative to this value.
        int tunnels = TunDevice.established;
        StatusLog log = new StatusLog();
        EventBus.getDefault().register(log);

        // The parent enrols this device for a child: the VPN waits for the user's consent
        Enrolment enrolment = enrolForChild(app, "vic@example.com");
        await(() -> log.statuses.isEmpty() ? null : true);
        assertEquals(asList(Status.WAITING_FOR_USER_PERMISSION), log.statuses);

        // The consent screen is shown and the user accepts
        Intent acquire;
        // Started intents come back newest first; others are skipped until the VPN consent
        // activity is reached.
        do {
            acquire = shadowOf(app).getNextStartedActivity();
        } while (!ActivityAcquireVpn.class.getName().equals(acquire.getComponent().getClassName()));
        Activity acquireVpn = Robolectric.buildActivity(ActivityAcquireVpn.class, acquire).setup().get();
        ShadowActivity.IntentForResult shown = shadowOf(acquireVpn).getNextStartedActivityForResult();
        assertEquals(consent.getComponent(), shown.intent.getComponent());
        // A null prepare result means VpnService.prepare reports consent as already given, as
        // after the user accepts.
        ShadowVpnService.setPrepareResult(null); // the system now holds the consent
        shadowOf(acquireVpn).receiveResult(shown.intent, Activity.RESULT_OK, null);
        await(() -> log.statuses.size() == 2 ? true : null);
        assertEquals(asList(Status.WAITING_FOR_USER_PERMISSION, Status.STARTED), log.statuses);
        assertTrue(acquireVpn.isFinishing());
        assertTrue(VpnMonitoringService.get().isConnected());
        // The consent opened exactly one tunnel.
        assertEquals(tunnels + 1, TunDevice.established);

        // A pause of filtering takes the VPN down; when it runs out, the VPN comes up again
        long end = System.currentTimeMillis() + 1500;
        app.preferences.setMobileZoneDisabledEndTime(end);
        EventBus.getDefault().post(new MobileZoneEnabledEvent(false, end));
        // The STOPPED status is checked with no wait, right after the post.
        assertEquals(Status.STOPPED, log.statuses.get(2));
        assertTrue(VpnMonitoringService.get().disablementOverrideIsActive());
        // The end time is compared with the real clock, so the test sleeps until it has passed,
        // then idles the scheduler so the restart scheduled for the end can run.
        while (System.currentTimeMillis() <= end) {
            Thread.sleep(50);
        }
        idleFor(java.time.Duration.ofMillis(1500));
        await(() -> log.statuses.size() == 4 ? true : null);
        assertEquals(Status.STARTED, log.statuses.get(3));
        // The restart opened a second tunnel rather than reusing the first.
        assertEquals(tunnels + 2, TunDevice.established);

        // The parent removes the device: the next device details tell it so, and the VPN goes down
        String deviceId = enrolment.getDeviceUuid();
        // Disowns the device by posting an empty body to the backend's disown action with the
        // parent's bearer token; try-with-resources closes the response.
        try (Response r = new OkHttpClient().newCall(new Request.Builder()
                .url(BuildConfig.BACKEND_URL + "devices/v1/" + deviceId + "/actions/disown")
                .header("Authorization", "Bearer " + parentSession.getAuthToken().getToken())
                .post(RequestBody.create(new byte[0])).build()).execute()) {
            assertEquals(200, r.code());
        }
        app.deviceRepository.retrieveDeviceDetails(null);
        await(() -> log.statuses.size() == 5 ? true : null);
        assertEquals(Status.STOPPED, log.statuses.get(4));
        assertTrue(!app.deviceRepository.isEnrolled());
        // Exactly five statuses: the disownment added only one STOPPED and nothing followed it.
        assertEquals(5, log.statuses.size());
    }
}
