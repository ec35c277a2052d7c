package com.branetro.ui;

import com.branetro.ui.devicesettings.PermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

import static com.branetro.ui.ChildDeviceRig.awaitTrue;
import static com.branetro.ui.ChildDeviceRig.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First-time setup on the main screen (issue 11, job 4). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FirstTimeSetupTest extends ChildDeviceBase {

    @Test
    public void firstTimeSetupEndsOnceTheRequiredPermissionsAreGrantedAndIsReported() {
        ChildDeviceRig rig = ChildDeviceRig.enrol(false);
        ActivityController<MainActivityDevice> controller = Robolectric.buildActivity(MainActivityDevice.class).setup();
        assertTrue(awaitTrue(() -> shadowOf(rig.app).peekNextStartedActivity() != null));
        assertEquals(PermissionsActivity.class.getName(), shadowOf(rig.app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(rig.app.preferences.isSetupComplete());

        // The child grants what is required and comes back
        rig.grantRequiredPermissions();
        controller.pause().resume();
        assertTrue(awaitTrue(() -> "SETUP_COMPLETE".equals(server.mdm.state(rig.device.mdmId).state)));
        assertTrue(awaitTrue(rig.app.preferences::isSetupComplete));
    }
}
