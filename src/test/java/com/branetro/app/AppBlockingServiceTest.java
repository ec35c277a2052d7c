/*
 * Checks app blocking as the accessibility service reports foreground apps, and the device
 * features that drive it. Each test enrols against the stub MDM, sets feature values in its state,
 * and after refreshDevice checks the app's blocking flags or what foreground() causes to be
 * started. The first test blocks all apps and expects a game to be covered by the block screen,
 * while settings and, once fetched, the MDM's privileged apps pass. The second applies the camera
 * and block-all features through device admin with the SDK level forced to Android P. The third
 * checks per-app rules before and after setup is complete and after device admin becomes active.
 */
package com.branetro.app;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import au.com.branetro.DevicePolicyReceiver;

import com.branetro.model.PrivilegedApp;
import com.branetro.ui.BlockAllAppsActivity;
import com.branetro.ui.MainActivityDevice;
import com.branetro.ui.ChildDeviceBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.Mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App blocking on the accessibility service's reports, and the device features behind it. */
public class AppBlockingServiceTest extends ChildDeviceBase {

    @Test
    public void withAllAppsBlockedOnlyPrivilegedAndSystemAppsPass() {
        App app = start();
        Mdm.DeviceState mdm = server.mdm.state(enrol(app, "block@example.com").mdmId);
        // Marks setup as complete; the third test shows nothing is blocked before that.
        app.preferences.setSetupCompletionTime(System.currentTimeMillis());
        // With this feature stored as false, the assertion below expects all apps to be blocked.
        mdm.features.put("DeviceFeature_disallowAllApps", false);
        refreshDevice();
        assertEquals(Boolean.TRUE, app.appBlockingService.getAllAppsAreBlocked().getValue());

        foreground("com.example.game", "com.example.game.MainActivity");
        // The game is covered by the block screen; its intent is kept to open that screen below.
        Intent blocked = nextStartedActivity();
        assertEquals(BlockAllAppsActivity.class.getName(), blocked.getComponent().getClassName());
        foreground("com.android.settings", "com.android.settings.Settings");
        // Null means nothing was started, so the settings app is let through.
        assertNull(nextStartedActivity());

        // The block screen fetches the MDM's privileged apps; from then on they pass too
        Robolectric.buildActivity(BlockAllAppsActivity.class, blocked).setup();
        // Waits until the fetched list holds the dialer; a PrivilegedApp with both other fields
        // null is the one expected.
        await(() -> app.appBlockingService.getPrivilegedApps().getValue().contains(new PrivilegedApp("com.android.dialer", null, null)));
        foreground("com.android.dialer", "com.android.dialer.DialtactsActivity");
        assertNull(nextStartedActivity());
    }

    @Test
    public void cameraAndBlockAllFollowTheDeviceFeaturesThroughDeviceAdmin() {
        App app = start();
        ComponentName admin = new ComponentName(app, DevicePolicyReceiver.class);
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(admin);
        Mdm.DeviceState mdm = server.mdm.state(enrol(app, "camera@example.com").mdmId);
        // SDK_INT is a static field shared by every test, so its value is saved here and put back
        // in the finally block.
        int sdk = Build.VERSION.SDK_INT;
        // Device admins may turn the camera off only before Android Q; the service leaves it alone from Q on
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            mdm.features.put("DeviceFeature_Camera", false);
            mdm.features.put("DeviceFeature_disallowAllApps", false);
            refreshDevice();
            // Camera false on the MDM turns the camera off through the active admin;
            // disallowAllApps false blocks all apps.
            assertTrue(dpm.getCameraDisabled(admin));
            assertEquals(Boolean.TRUE, app.appBlockingService.getAllAppsAreBlocked().getValue());

            mdm.features.put("DeviceFeature_Camera", true);
            mdm.features.put("DeviceFeature_disallowAllApps", true);
            refreshDevice();
            // With both features set true, the camera is turned back on and the block is lifted.
            assertFalse(dpm.getCameraDisabled(admin));
            assertEquals(Boolean.FALSE, app.appBlockingService.getAllAppsAreBlocked().getValue());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void perAppRulesBlockAdminScreenOnceActiveAndDisallowedFeaturesAndRedirectThePlayStore() {
        App app = start();
        Mdm.DeviceState mdm = server.mdm.state(enrol(app, "rules@example.com").mdmId);
        // The system screen that adds a device administrator.
        String adminScreen = "com.android.settings.DeviceAdminAdd";

        // Before setup is complete nothing is blocked
        mdm.features.put("DeviceFeature_PermitNewApps", false);
        refreshDevice();
        foreground("com.android.vending", "com.android.vending.AssetBrowserActivity");
        assertNull(nextStartedActivity());

        app.preferences.setSetupCompletionTime(System.currentTimeMillis());
        foreground("com.android.settings", adminScreen);
        // Setup is complete, but the app is not an active admin yet, so the admin screen is not
        // covered.
        assertNull(nextStartedActivity());
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, DevicePolicyReceiver.class));
        foreground("com.android.settings", "com.android.settings.SubSettings");
        foreground("com.android.settings", adminScreen);
        // Once the app is an active admin, the admin screen is covered by the app's main screen
        // with a toast message.
        Intent covered = nextStartedActivity();
        assertEquals(MainActivityDevice.class.getName(), covered.getComponent().getClassName());
        assertNotNull(covered.getStringExtra(MainActivityDevice.EXTRA_TOAST_MESSAGE));

        foreground("com.android.vending", "com.android.vending.AssetBrowserActivity");
        Intent welcome = nextStartedActivity();
        assertEquals(MainActivityDevice.class.getName(), welcome.getComponent().getClassName());
        // getNextStartedActivity returns the newest intent first, so the home intent started
        // before the main screen comes next.
        assertTrue(nextStartedActivity().hasCategory(Intent.CATEGORY_HOME)); // started before it
        // The camera is allowed, so its app is not
        foreground("com.android.camera2", "com.android.camera.CameraActivity");
        assertNull(nextStartedActivity());
    }
}
