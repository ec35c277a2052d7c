/*
 * Walks a child device from its main screen into its PIN-protected settings and through each
 * settings entry. Tapping settings starts PIN verification for a result. The test builds that
 * activity, types the PIN and hands its result back to the main activity, which then starts the
 * settings with an access token extra. From the settings screen, opened taps each item and returns
 * the intent it started. That intent is used to build the diagnostics, safe networks and log
 * viewer activities, whose shown texts are checked against the enrolled device and a seeded safe
 * network.
 */
package com.branetro.ui.devicesettings;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import au.com.branetro.R;

import com.branetro.ui.ChildDeviceBase;
import com.branetro.ui.LogViewerActivity;
import com.branetro.ui.MainActivityDevice;
import com.branetro.ui.pin.VerifyParentPinActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device settings behind the parent PIN. */
public class DeviceSettingsActivityTest extends ChildDeviceBase {

    @Test
    public void parentPinOpensSettingsWithDiagnosticsSafeNetworksLogViewerAndPermissions() {
        enrol(true);
        // A safe SSID is added to the stub MDM state before refreshDevice, so the safe networks
        // screen later has an entry to show.
        server.mdm.state(device.mdmId).safeSsids.add("Smith Home");
        refreshDevice();

        MainActivityDevice main = Robolectric.buildActivity(MainActivityDevice.class).setup().get();
        main.findViewById(R.id.settings_container).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(VerifyParentPinActivity.class.getName(), ask.intent.getComponent().getClassName());
        VerifyParentPinActivity pin = Robolectric.buildActivity(VerifyParentPinActivity.class, ask.intent).setup().get();
        ((EditText) pin.findViewById(R.id.invisibleEditText)).setText("1234");
        assertTrue(awaitTrue(pin::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        // Robolectric does not deliver activity results on its own, so the PIN activity's result
        // code and intent are handed to the main activity here.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(pin).getResultIntent());
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceSettingsActivity.class.getName(), open.getComponent().getClassName());
        assertNotNull(open.getSerializableExtra("EXTRA_ACCESS_TOKEN"));

        DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, open).setup().get();
        View root = settings.getWindow().getDecorView();
        assertTrue(texts(root).containsAll(List.of("Permissions", "Device info and diagnostics", settings.getString(R.string.safe_networks_title), "Log viewer")));
        assertEquals(PermissionsActivity.class.getName(), opened(settings, "Permissions").getComponent().getClassName());

        Activity diagnostics = Robolectric.buildActivity(DeviceDiagnosticsActivity.class, opened(settings, "Device info and diagnostics")).setup().get();
        View diagnosticsRoot = diagnostics.getWindow().getDecorView();
        assertTrue(awaitTrue(() -> texts(diagnosticsRoot).contains("MDM id")));
        List<String> shown = texts(diagnosticsRoot);
        // The diagnostics screen shows each label followed by its value, so the text right after
        // "MDM id" must be the enrolled device's MDM id.
        assertEquals(String.valueOf(device.mdmId), shown.get(shown.indexOf("MDM id") + 1));
        assertTrue(shown.contains(device.id));

        Activity networks = Robolectric.buildActivity(SafeNetworksActivity.class, opened(settings, settings.getString(R.string.safe_networks_title))).setup().get();
        assertTrue(texts(networks.getWindow().getDecorView()).contains("Smith Home"));

        LogViewerActivity logs = Robolectric.buildActivity(LogViewerActivity.class, opened(settings, "Log viewer")).setup().get();
        assertFalse(logs.isFinishing());
        // The log viewer must stay open and its list must hold at least one log line.
        assertTrue(((ListView) logs.findViewById(R.id.listView)).getAdapter().getCount() > 0);
    }

    /**
     * Taps the item's text anywhere in the settings window and returns the next activity the
     * settings started. That value is null if the tap started nothing.
     */
    private static Intent opened(DeviceSettingsActivity settings, String item) {
        tapText(settings.getWindow().getDecorView(), item);
        return shadowOf(settings).getNextStartedActivity();
    }
}
