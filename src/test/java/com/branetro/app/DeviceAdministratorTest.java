/*
 * Checks the app's device administrator from the manifest entry to its removal. The 2000dp-high
 * screen qualifier gives the permissions list more height to lay out its rows. Each test first
 * enrols without VPN consent. The test checks the admin receiver the system would find, enables it
 * from the Allow button of the permissions list with the user's acceptance faked on the
 * DevicePolicyManager shadow, then has the parent disown the device and expects the administrator
 * to be removed only when the app is created again.
 */
package com.branetro.app;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import au.com.branetro.DevicePolicyReceiver;
import au.com.branetro.R;

import com.branetro.ui.ChildDeviceBase;
import com.branetro.ui.devicesettings.PermissionsActivity;
import com.branetro.ui.devicesettings.PermissionsActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device administration: enabled from the permissions list, removed once the device is no longer enrolled. */
@Config(qualifiers = "h2000dp")
public class DeviceAdministratorTest extends ChildDeviceBase {

    @Before
    public void enrol() {
        enrolWithoutVpnConsent();
    }


    @Test
    public void enabledFromThePermissionsAndRemovedOnceNoLongerEnrolled() throws Exception {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, DevicePolicyReceiver.class);
        // The system finds the app's administrator, guarded by BIND_DEVICE_ADMIN, with its policies
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
            new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        // Exactly one receiver of the app must answer the admin-enabled broadcast, and it must be
        // DevicePolicyReceiver.
        assertEquals(1, receivers.size());
        assertEquals(admin.getClassName(), receivers.get(0).activityInfo.name);
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, receivers.get(0).activityInfo.permission);
        // The declared policies must include disabling the camera, which device admin is used for
        // on older Android versions.
        assertTrue(new DeviceAdminInfo(app, receivers.get(0)).usesPolicy(DeviceAdminInfo.USES_POLICY_DISABLE_CAMERA));

        // Allow on the permissions list asks the system to add the administrator; the user accepts
        ActivityController<PermissionsActivity> screen = Robolectric.buildActivity(PermissionsActivity.class).setup();
        // Waits until the list has more than one row before looking up the administrator's cell.
        await(() -> PermissionsActivityTest.rows(screen.get()).size() > 1);
        PermissionsActivityTest.cell(screen.get(), "Device administrator").findViewById(R.id.allow_button).performClick();
        // The Allow button starts the system's add-admin screen for a result; its intent names the
        // receiver and carries the explanation shown to the user.
        ShadowActivity.IntentForResult request = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals("Guardian Link needs device administrator access to protect this device.", request.intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
        // Accepting on the system screen makes the admin active, so the shadow is set before the
        // OK result is delivered.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(screen.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(app.permissionsService.deviceAdministratorIsActivated());

        // The parent removes the device from the family; the app learns it, and at its next start gives the rights up
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, done) -> parentSession.getAuthApi().disownDevice(enrolment.getDeviceUuid(), done));
        // Fetching the device details is how the app learns it is no longer enrolled.
        app.deviceRepository.retrieveDeviceDetails(null);
        assertTrue(await(() -> !app.deviceRepository.isEnrolled()));
        // Learning of the unenrolment alone does not give up the admin rights.
        assertTrue(dpm.isAdminActive(admin));
        // Calling onCreate again stands for the app's next start, which removes the administrator
        // of a device no longer enrolled.
        app.onCreate();
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(app.permissionsService.deviceAdministratorIsActivated());
    }
}
