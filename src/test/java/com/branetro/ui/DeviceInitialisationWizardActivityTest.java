/*
 * Tests the activity that a phone's initialisation wizard action starts. On create and on each
 * resume it hands off to SplashActivity until the app is enrolled with its required permissions.
 * Then it finishes with RESULT_OK, clears its static active flag and disables its own component.
 * On a system-installed app whose phone set-up is unfinished, skipping set-up on the landing
 * screen also ends the wizard at its next resume. The static isWizardActive flag and the
 * wizard-started preference are state kept outside the activity and read across instances.
 */
package com.branetro.ui;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import au.com.branetro.R;
import au.com.branetro.services.WindowChangeAccessibilityService;

import com.branetro.app.App;
import com.branetro.app.PermissionsService;
import com.branetro.model.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The vendor's set-up wizard runs the app's part of a new phone's set-up. */
public class DeviceInitialisationWizardActivityTest extends StandInBase {

    @Test
    public void wizardStartsTheAppsSetUpOnEachResumeUntilDone() {
        App app = start();
        // the phone's own set-up starts it through its action
        Intent setUp = new Intent("android.intent.action.DEVICE_INITIALIZATION_WIZARD");
        // Resolving the action through the manifest proves the system intent reaches this
        // activity. MATCH_DEFAULT_ONLY requires the filter to carry the default category.
        ResolveInfo found = app.getPackageManager().resolveActivity(setUp, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(DeviceInitialisationWizardActivity.class.getName(), found.activityInfo.name);
        ActivityController<DeviceInitialisationWizardActivity> wizard = Robolectric.buildActivity(DeviceInitialisationWizardActivity.class, setUp).setup();
        // setup() runs create, start and resume, and by then both the static flag and the
        // preference are set.
        assertTrue(DeviceInitialisationWizardActivity.isWizardActive());
        assertTrue(app.preferences.getHasDeviceWizardStarted());
        // await polls until the wizard has started the landing screen, because the start may come
        // after a delay.
        assertEquals(SplashActivity.class.getName(), await(() -> shadowOf(wizard.get()).getNextStartedActivity()).getComponent().getClassName());

        // Each resume repeats the handoff while enrolment is missing, and the wizard stays open.
        wizard.pause().resume(); // back from the app's set-up, not yet enrolled
        assertEquals(SplashActivity.class.getName(), await(() -> shadowOf(wizard.get()).getNextStartedActivity()).getComponent().getClassName());
        assertFalse(wizard.get().isFinishing());

        // A second instance created while the first is still active shows the update-required
        // toast.
        Robolectric.buildActivity(DeviceInitialisationWizardActivity.class).create();
        assertEquals(app.getString(R.string.update_required_restart), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wizardEndsOnceEnrolledWithItsPermissions() {
        App app = start();
        enrolForChild(app, "wizard-end@example.com");
        grantRequiredPermissions(app);
        // Joins the names of any required permissions still missing, so a failure lists them. An
        // empty string means none remain.
        String missing = PermissionsService.get().getPermissions().stream().filter(p -> p.isRequired() && p.isMissing())
            .map(p -> p.getType().name()).collect(Collectors.joining(","));
        assertEquals("", missing);

        DeviceInitialisationWizardActivity wizard = Robolectric.buildActivity(DeviceInitialisationWizardActivity.class).setup().get();
        // Finishing can come after a delay, so the test waits for it before reading the result.
        await(wizard::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertFalse(DeviceInitialisationWizardActivity.isWizardActive());
        // A disabled component no longer resolves, so the wizard action cannot reopen it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, DeviceInitialisationWizardActivity.class)));
    }

    @Test
    public void skippingTheSetUpOnItsLandingEndsTheWizard() {
        App app = start();
        // Set before the wizard is built, so the landing screen it starts sees a system app on an
        // unfinished phone.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM; // a phone that came with the app, its set-up not complete
        Settings.Secure.putInt(app.getContentResolver(), "user_setup_complete", 0);
        ActivityController<DeviceInitialisationWizardActivity> wizard = Robolectric.buildActivity(DeviceInitialisationWizardActivity.class).setup();
        // The landing screen is built from the exact intent the wizard started, extras included.
        SplashActivity landing = Robolectric.buildActivity(SplashActivity.class, await(() -> shadowOf(wizard.get()).getNextStartedActivity())).setup().get();
        tapLink(landing.findViewById(R.id.landing_text)); // "skip setup"
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Yes, I'm sure"
        assertTrue(await(landing::isFinishing));

        wizard.pause().resume(); // the wizard is back on top
        // Skipping leaves the app unenrolled, yet this resume still finishes the wizard.
        assertTrue(await(wizard.get()::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(wizard.get()).getResultCode());
        assertFalse(DeviceInitialisationWizardActivity.isWizardActive());
    }

    /** What the parent grants on the phone: usage access, battery, accessibility, device admin and the VPN. */
    private static void grantRequiredPermissions(App app) {
        // Usage access is granted by its app-op string for the app's own uid. A null VPN prepare
        // result means consent already exists.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:get_usage_stats", app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            new ComponentName(app, WindowChangeAccessibilityService.class).flattenToString());
        ShadowVpnService.setPrepareResult(null);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, au.com.branetro.DevicePolicyReceiver.class));
    }
}
