/*
 * Drives the main screen's alert banner through three states on one enrolled device. With
 * permissions missing, a tap opens the permissions screen flagged to show only the missing ones.
 * With monitoring paused, a separate banner asks before reactivating, and confirming must turn
 * monitoring on in preferences and on the server's device record. With the build flag forced, the
 * screen asks for an update and the banner opens the store listing. A second test grants only the
 * required permissions and expects the wording for additional permissions.
 */
package com.branetro.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import au.com.branetro.BuildConfig;
import au.com.branetro.R;

import com.branetro.ui.devicesettings.PermissionsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's alert banner. */
public class AlertBannerTest extends ChildDeviceBase {

    @Test
    public void alertBannerTapsOpenPermissionsReactivateMonitoringAndOpenTheStore() throws Exception {
        enrol(true);

        // Missing permissions: the tap opens the missing ones
        MainActivityDevice screen = Robolectric.buildActivity(MainActivityDevice.class).setup().get();
        View banner = screen.findViewById(R.id.permissions_alert_banner);
        assertTrue(awaitTrue(() -> banner.getVisibility() == View.VISIBLE));
        assertEquals("Permissions issue. Tap to fix", text(screen, R.id.alert_message));
        banner.performClick();
        // getNextStartedActivity removes the intent from Robolectric's queue, so later reads see
        // only intents started after this one.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("SHOW_MISSING_ONLY", false));

        // Monitoring paused: the tap asks, then reactivates it here and at the backend
        device.filteringEnabled = false;
        // An end time ten minutes ahead, together with filtering off on the server record, is read
        // by the fresh activity below as a paused state. The paused banner then replaces the
        // permissions one.
        app.preferences.setMobileZoneDisabledEndTime(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10));
        screen = Robolectric.buildActivity(MainActivityDevice.class).setup().get();
        idle();
        View paused = screen.findViewById(R.id.monitoring_disabled_banner);
        assertEquals(View.VISIBLE, paused.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.permissions_alert_banner).getVisibility());
        paused.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming is what reactivates. The paused banner hides, and the permissions banner
        // returns because permissions are still missing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app.preferences.isMobileZoneEnabled());
        // The server record is updated asynchronously, so this polls rather than checks once.
        assertTrue(awaitTrue(() -> device.filteringEnabled));
        assertEquals(View.GONE, paused.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.permissions_alert_banner).getVisibility());

        // A build that must be updated: asked once, and the banner opens the store
        setUpdateBuild(true);
        // The flag is a static of the build class, shared by every later test in the process, so
        // finally restores it even when an assertion fails.
        try {
            screen = Robolectric.buildActivity(MainActivityDevice.class).setup().get();
            idle();
            assertEquals("Please update the app", text(screen, R.id.alert_message));
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(ask.isShowing());
            // The update prompt is dismissed and earlier intents are cleared, so the next intent
            // read is the one the banner tap starts.
            ask.dismiss();
            shadowOf(app).clearNextStartedActivities();
            screen.findViewById(R.id.permissions_alert_banner).performClick();
            next = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, next.getAction());
            // The tap opens the store listing for the app's package with ACTION_VIEW.
            assertEquals("https://play.google.com/store/apps/details?id=au.com.branetro", next.getDataString());
        } finally {
            setUpdateBuild(false);
        }
    }

    @Test
    public void onlyARecommendedPermissionMissingGivesTheWarningOfAdditionalPermissions() {
        enrol(true);
        grantRequiredPermissions(); // the block page's certificate, recommended, is still missing
        // Only a recommended permission is missing, yet the banner still shows with milder text,
        // and its tap opens the same permissions screen.
        MainActivityDevice screen = Robolectric.buildActivity(MainActivityDevice.class).setup().get();
        View banner = screen.findViewById(R.id.permissions_alert_banner);
        assertTrue(awaitTrue(() -> banner.getVisibility() == View.VISIBLE));
        assertEquals("Grant additional permissions", text(screen, R.id.alert_message));
        banner.performClick();
        assertEquals(PermissionsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** BuildConfig.IS_FZONE_APK, a boxed flag of the build, set for one test. */
    private static void setUpdateBuild(boolean value) throws Exception {
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        Field flag = BuildConfig.class.getField("IS_FZONE_APK");
        unsafe.putObject(unsafe.staticFieldBase(flag), unsafe.staticFieldOffset(flag), Boolean.valueOf(value));
    }
}
