/*
 * Checks what the device sends to the stub MDM and what a boot sets up again. The first test
 * changes the location reporting preference and then fires a screen-off broadcast, a connectivity
 * broadcast on Wi-Fi, and an hour of scheduler time, and expects each to send the new tracking
 * flag; a final report marks setup complete. The second installs a fake launcher app and expects
 * it in the installed apps report, and no reporting job once the device is unenrolled. The third
 * sets a trial expiry, boots, and checks the three reminder alarms, the device info report, and
 * the notification of the earliest alarm.
 */
package com.branetro.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import au.com.branetro.R;

import com.branetro.helper.SharedPrefsHelper;
import com.branetro.ui.ChildDeviceBase;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import stubs.server.Backend;
import stubs.server.Mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the device reports to the MDM, and what boot re-arms. */
public class DeviceReportingTest extends ChildDeviceBase {
    /**
     * Status flag that carries whether location reporting is enabled.
     */
    private static final String TRACKING = "LOCATION_TRACKING_FEATURE_ENABLED";

    @Test
    public void statusFlagsAndSetupCompleteAreSentAtEnrolmentScreenOffNetworkUpAndHourly() {
        App app = start();
        Mdm.DeviceState mdm = server.mdm.state(enrol(app, "flags@example.com").mdmId);
        // Waits for the first report, sent at enrolment, before reading any flag.
        await(() -> mdm.statusFlags.get(TRACKING) != null);
        assertEquals(Boolean.TRUE, mdm.statusFlags.get("PERMISSION_REFUSED_VPN_SERVICE"));
        assertEquals(Boolean.FALSE, mdm.statusFlags.get(TRACKING));

        app.preferences.setLocationReportingEnabled(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The screen-off broadcast alone sends a new report carrying the changed preference.
        await(() -> mdm.statusFlags.get(TRACKING));

        app.preferences.setLocationReportingEnabled(false);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // A connected Wi-Fi network is made active before the connectivity broadcast, so the app
        // sees the network as up.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The flag is known to be present here, so unboxing it cannot fail.
        await(() -> !mdm.statusFlags.get(TRACKING));

        app.preferences.setLocationReportingEnabled(true);
        // Advances the scheduler by an hour so the hourly report runs with tracking turned back
        // on.
        idleFor(Duration.ofHours(1));
        assertEquals(Boolean.TRUE, await(() -> mdm.statusFlags.get(TRACKING)));

        DeviceStatusReportingService.requestSendReport(true);
        // The report requested with true must leave the MDM in SETUP_COMPLETE and the app marking
        // setup as complete.
        assertEquals("SETUP_COMPLETE", await(() -> mdm.state));
        assertTrue(app.preferences.isSetupComplete());
    }

    @Test
    public void installedLauncherAppsAreReportedWhileEnrolledAndNoMoreOnceUnenrolled() {
        App app = start();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.versionName = "1.0";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        // Installs a package and, below, a launcher activity for it, since the report lists apps
        // that the launcher intent resolves to.
        shadowOf(app.getPackageManager()).installPackage(game);
        ResolveInfo launcher = new ResolveInfo();
        launcher.nonLocalizedLabel = "Game";
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = game.packageName;
        launcher.activityInfo.name = "com.example.game.MainActivity";
        launcher.activityInfo.applicationInfo = game.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);

        Backend.Device device = enrol(app, "apps@example.com");
        Mdm.DeviceState mdm = server.mdm.state(device.mdmId);
        // Each app is reported as label:package:version, here Game, com.example.game and 1.0.
        assertEquals("[Game:com.example.game:1.0]", String.valueOf(await(() -> mdm.installedApps)));

        // Clearing the stub device's token makes the next refresh leave the device unenrolled.
        device.token = null; // the parent removed the device's protection
        refreshDevice();
        assertTrue(!app.deviceRepository.isEnrolled());
        // The reporting service's job field is cleared once the device is unenrolled.
        assertNull(ReflectionHelpers.getField(app.installedAppsReportingService, "job"));
    }

    @Test
    public void bootReArmsTheTrialAlarmsAndAnEnrolledDeviceSendsItsDeviceInfo() {
        App app = start();
        // Midnight at the start of the day twelve days from now.
        DateTime expiry = DateTime.now().plusDays(12).withTimeAtStartOfDay();
        SharedPrefsHelper.setTrialPlanExpiry(expiry, app);
        Mdm.DeviceState mdm = server.mdm.state(enrol(app, "boot@example.com").mdmId);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Whole days from now to the expiry: at 15:00 on day D the expiry at 00:00 on D+12 is 11
        // days 9 hours away, so 11.
        int daysLeft = Days.daysBetween(DateTime.now(), expiry).getDays();
        TreeSet<Long> expected = new TreeSet<>();
        // One alarm at 11:00 for 0, 2 and 10 days before the last whole day: with 11 days left
        // these fall on D+11, D+9 and D+1.
        for (int before : new int[]{0, 2, 10}) {
            expected.add(DateTime.now().plusDays(daysLeft - before).withTime(11, 0, 0, 0).getMillis());
        }
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        List<Long> set = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) set.add(a.triggerAtTime);
        // Sets are compared so the order in which alarms were scheduled does not matter.
        assertEquals(expected, new TreeSet<>(set));

        // Moves the clock on two seconds before waiting for the device info the boot sends.
        idleFor(Duration.ofSeconds(2));
        // The MDM keeps the model as a JSON string, so the expected value is quoted.
        assertEquals("\"" + android.os.Build.MODEL + "\"", String.valueOf(await(() -> mdm.deviceInfo.get("model"))));

        // The first to go off is the one ten days before the trial ends
        ShadowAlarmManager.ScheduledAlarm first = null;
        // Picks the earliest trigger time, the alarm ten days before the end.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) if (first == null || a.triggerAtTime < first.triggerAtTime) first = a;
        alarms.fireAlarm(first);
        idle();
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(AlarmReceiver.NOTIFICATION_ID_SUBSCRIPTION);
        // The notification text must be the title formatted with 10 days.
        assertEquals(app.getString(R.string.trial_will_expire_title, 10), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
