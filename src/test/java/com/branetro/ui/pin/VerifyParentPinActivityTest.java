package com.branetro.ui.pin;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import au.com.branetro.R;

import com.branetro.app.App;
import com.branetro.network.AuthToken;
import com.branetro.ui.NoParentPinHelpActivity;
import com.branetro.ui.StandInBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;

import au.com.branetro.BuildConfig;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A parent unlocks the settings of a child's device. */
public class VerifyParentPinActivityTest extends StandInBase {

    @Test
    public void parentPinUnlocksAndIsKnownOfflineAfterwards() throws Exception {
        VerifyParentPinActivity online = childDeviceOfParentWithPin("pin@example.com", "4821");
        typePin(online, "4821");
        // unlocked waits for the activity to finish and returns the token from its result.
        AuthToken token = unlocked(online);
        assertNotNull(token);

        server.stop(); // the server can't be reached
        try {
            // A fresh screen built after the server is gone must still accept the PIN learned from
            // the online unlock and finish with RESULT_OK.
            VerifyParentPinActivity offline = Robolectric.buildActivity(VerifyParentPinActivity.class).setup().get();
            typePin(offline, "4821");
            await(offline::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(offline).getResultCode());
            // Offline there is no token to pass on, so the result intent carries none.
            assertNull(shadowOf(offline).getResultIntent().getSerializableExtra("EXTRA_ACCESS_TOKENs"));
        } finally {
            server = StandInServer.start(URI.create(BuildConfig.BACKEND_URL).getPort());
        }
    }

    @Test
    public void wrongPinIsRefusedAndCleared() {
        VerifyParentPinActivity activity = childDeviceOfParentWithPin("wrong@example.com", "4821");
        typePin(activity, "1357");
        // The refusal is a dialog shown asynchronously; the screen stays open and the typed digits
        // are wiped.
        await(ShadowDialog::getLatestDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertEquals("", ((EditText) activity.findViewById(R.id.invisibleEditText)).getText().toString());
    }

    @Test
    public void parentPasswordUnlocksAndNoPinOpensHelp() {
        App app = start();
        enrolForChild(app, "pwd@example.com");

        VerifyParentPinActivity activity = Robolectric.buildActivity(VerifyParentPinActivity.class).setup().get();
        activity.findViewById(R.id.noParentPin).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        // The no-PIN link starts the help activity.
        assertEquals(NoParentPinHelpActivity.class.getName(), help.getComponent().getClassName());

        activity.findViewById(R.id.toggleMode).performClick();
        idle();
        // Switching to password mode fills the username with the parent the device is enrolled
        // for.
        assertEquals("pwd@example.com", ((EditText) activity.findViewById(R.id.Username)).getText().toString());
        ((EditText) activity.findViewById(R.id.Password)).setText("secret123");
        activity.findViewById(R.id.next).performClick();
        assertNotNull(unlocked(activity));
        // Unlocking by password is remembered: called with PIN as its argument, the preference
        // returns PASSWORD.
        assertEquals(VerifyParentPinActivity.Mode.PASSWORD, app.preferences.getLastUsedVerifyParentMode(VerifyParentPinActivity.Mode.PIN));
    }

    /** The PIN screen on a device enrolled for a child of this parent, whose PIN the server holds. */
    private static VerifyParentPinActivity childDeviceOfParentWithPin(String username, String pin) {
        App app = start();
        // Setting pin on the seeded account puts the PIN on the server, where the online unlock
        // checks it.
        server.backend.seedAccount(username, "secret123", "Pat", "Parent").pin = pin;
        enrolForChild(app, username);
        return Robolectric.buildActivity(VerifyParentPinActivity.class).setup().get();
    }

    /**
     * The PIN is entered by setting the text of the hidden field; no keypad is tapped.
     */
    private static void typePin(VerifyParentPinActivity activity, String pin) {
        ((EditText) activity.findViewById(R.id.invisibleEditText)).setText(pin);
    }

    /** The screen ended with RESULT_OK and hands the parent's access token to the settings. */
    private static AuthToken unlocked(Activity activity) {
        // The activity finishes asynchronously, so the result is read only once it is finishing.
        await(activity::isFinishing);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return (AuthToken) shadow.getResultIntent().getSerializableExtra("EXTRA_ACCESS_TOKENs");
    }
}
