/*
 * Enrols a device with set-up not complete and opens the main screen, which must send the child to
 * the permissions screen. Once the required permissions are granted and the screen resumes, the
 * server's MDM state must read SETUP_COMPLETE and the local preference must follow.
 */
package com.branetro.ui;

import com.branetro.ui.devicesettings.PermissionsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First-time setup on the main screen. */
public class FirstTimeSetupTest extends ChildDeviceBase {

    @Test
    public void firstTimeSetupEndsOnceTheRequiredPermissionsAreGrantedAndIsReported() {
        enrol(false);
        ActivityController<MainActivityDevice> controller = Robolectric.buildActivity(MainActivityDevice.class).setup();
        assertTrue(awaitTrue(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals(PermissionsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.preferences.isSetupComplete());

        // The child grants what is required and comes back
        grantRequiredPermissions();
        // The resume re-checks permissions, as on returning from the permissions screen.
        controller.pause().resume();
        assertTrue(awaitTrue(() -> "SETUP_COMPLETE".equals(server.mdm.state(device.mdmId).state)));
        assertTrue(awaitTrue(app.preferences::isSetupComplete));
    }
}
