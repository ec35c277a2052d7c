/*
 * Enrols the child device and turns the camera off in the MDM server's state for it, then
 * refreshes the device. It then opens What's blocked from the main screen's tile and compares
 * every text in the screen's window, in order, with the heading and each feature paired with
 * Allowed or Blocked.
 */
package com.branetro.ui.whatsblocked;

import android.content.Intent;

import au.com.branetro.R;

import com.branetro.ui.ChildDeviceBase;
import com.branetro.ui.MainActivityDevice;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What's blocked: the device features allowed and blocked. */
public class WhatsBlockedActivityTest extends ChildDeviceBase {

    @Test
    public void listsEachDeviceFeatureAsAllowedOrBlocked() {
        enrol(true);
        // Only the camera is switched off, so it alone reads Blocked; the other features shown
        // read Allowed.
        server.mdm.state(device.mdmId).features.put("DeviceFeature_Camera", false);
        refreshDevice();

        MainActivityDevice main = Robolectric.buildActivity(MainActivityDevice.class).setup().get();
        main.findViewById(R.id.whatsBlockedTile).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(WhatsBlockedActivity.class.getName(), open.getComponent().getClassName());

        WhatsBlockedActivity screen = Robolectric.buildActivity(WhatsBlockedActivity.class, open).setup().get();
        List<String> shown = texts(screen.getWindow().getDecorView());
        assertEquals(List.of("What's blocked", "Access apps", "Allowed", "Camera", "Blocked", "App installs", "Allowed"), shown);
    }
}
