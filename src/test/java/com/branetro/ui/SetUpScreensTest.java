/*
 * Checks the set-up screens. The child-device steps share text containing the app_android_url
 * string and finish with OK. On a first set-up for a child, the device screen goes through
 * permissions to the protected confirmation, which hands over to the parent-device steps.
 * nextStarted passes over other starts queued ahead of the one sought. sharedText unwraps the
 * chooser to read the text to be shared.
 */
package com.branetro.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import au.com.branetro.R;

import com.branetro.app.App;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The set-up steps shared for a child's and a parent's device; this device confirmed protected. */
public class SetUpScreensTest extends StandInBase {

    @Test
    public void childDeviceStepsAreSharedThenDone() {
        App app = start();
        SetUpChildDeviceActivity activity = Robolectric.buildActivity(SetUpChildDeviceActivity.class).setup().get();
        idle();
        assertEquals(app.getString(R.string.setup_child_step_1), ((TextView) activity.findViewById(R.id.install_managed_app_step_1)).getText().toString());
        tapLink(activity.findViewById(R.id.share));
        String shared = sharedText(activity);
        assertTrue(shared, shared.contains(app.getString(R.string.app_android_url)));

        activity.findViewById(R.id.done).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void firstSetUpEndsWithTheProtectedScreenThenTheParentDeviceSteps() {
        App app = start();
        enrolForChild(app, "protected@example.com");
        MainActivityDevice device = Robolectric.buildActivity(MainActivityDevice.class).setup().get();
        // The device screen first starts the permissions activity, and the lambda yields null
        // until it has.
        ShadowActivity.IntentForResult permissions = await(() -> nextStarted(device, "com.branetro.ui.devicesettings.PermissionsActivity"));
        // Handing back OK from permissions lets the device screen go on to the protected
        // confirmation.
        shadowOf(device).receiveResult(permissions.intent, Activity.RESULT_OK, null);
        Intent confirmation = await(() -> {
            // nextStarted passes over any other starts queued before the confirmation.
            ShadowActivity.IntentForResult started = nextStarted(device, ThisDeviceIsNowProtectedActivity.class.getName());
            return started == null ? null : started.intent;
        });

        ThisDeviceIsNowProtectedActivity protectedScreen = Robolectric.buildActivity(ThisDeviceIsNowProtectedActivity.class, confirmation).setup().get();
        tapLink(protectedScreen.findViewById(R.id.setup_parent_device));
        Intent next = shadowOf(protectedScreen).getNextStartedActivity();
        assertEquals(SetUpParentDeviceActivity.class.getName(), next.getComponent().getClassName());
        // The confirmation closes itself when it hands over to the parent steps.
        assertTrue(protectedScreen.isFinishing());

        SetUpParentDeviceActivity parentSteps = Robolectric.buildActivity(SetUpParentDeviceActivity.class, next).setup().get();
        tapLink(parentSteps.findViewById(R.id.share));
        String shared = sharedText(parentSteps);
        assertTrue(shared, shared.contains(app.getString(R.string.app_android_url)));
        parentSteps.findViewById(R.id.finish_button).performClick();
        assertTrue(parentSteps.isFinishing());
    }

    /** The next activity of this class the screen started (others it started before are passed over), or null. */
    private static ShadowActivity.IntentForResult nextStarted(Activity activity, String className) {
        // Each call takes the next queued start off the shadow, so starts passed over here are
        // gone for later reads; the loop ends when the queue is empty.
        for (ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult(); started != null;
             started = shadowOf(activity).getNextStartedActivityForResult()) {
            // Starts without a component are skipped rather than compared.
            if (started.intent.getComponent() != null && className.equals(started.intent.getComponent().getClassName())) return started;
        }
        return null;
    }

    /** The text handed to the share chooser the screen opened. */
    private static String sharedText(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Fails at once if the screen started anything but a chooser, so a wrong start is reported
        // here and not as a null text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent itself travels inside the chooser's EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
