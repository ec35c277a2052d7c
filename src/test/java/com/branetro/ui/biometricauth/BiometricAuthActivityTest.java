/*
 * Checks the lock that the parent app raises when biometrics are enabled. With a fingerprint
 * reported as available, opening MainActivityParent must start BiometricAuthActivity among its
 * started activities; that activity is then built from the lock intent. The biometric prompt is
 * offered first with the password field hidden; cancelling the prompt reveals the field. A wrong
 * password leaves the activity open once a dialog appears, and the right one finishes it with
 * BiometricAuth reporting authenticated.
 */
package com.branetro.ui.biometricauth;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.View;
import android.widget.EditText;

import au.com.branetro.R;

import com.branetro.ui.MainActivityParent;
import com.branetro.ui.ParentAppBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The parent app is unlocked after a while away. */
public class BiometricAuthActivityTest extends ParentAppBase {

    @Test
    public void biometricsAreOfferedAndThePasswordUnlocks() throws Exception {
        parentSignedIn("bio@example.com");
        app.preferences.setBiometricsEnabled(true);
        // This phone has a fingerprint enrolled.
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        // Both the preference and the manager's answer are set, so the app can choose to lock.
        biometrics.setCanAuthenticate(true);

        MainActivityParent parentApp = Robolectric.buildActivity(MainActivityParent.class).setup().get();
        Intent lock = shadowOf(parentApp).getNextStartedActivity();
        // Started activities are consumed in order until the lock is found; running out leaves
        // lock null.
        while (lock != null && !BiometricAuthActivity.class.getName().equals(lock.getComponent().getClassName())) {
            lock = shadowOf(parentApp).getNextStartedActivity();
        }
        assertNotNull("the parent app is not locked", lock);

        BiometricAuthActivity activity = Robolectric.buildActivity(BiometricAuthActivity.class, lock).setup().get();
        idle();
        assertNotNull("no biometric prompt offered", ShadowBiometricPrompt.getCurrentPrompt());
        View passwordField = activity.findViewById(R.id.layoutInputPassword);
        // While the prompt is offered the password entry stays hidden.
        assertEquals(View.GONE, passwordField.getVisibility());

        // The parent dismisses the prompt: the password is asked for instead.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        idle();
        assertEquals(View.VISIBLE, passwordField.getVisibility());

        EditText password = activity.findViewById(R.id.inputPassword);
        password.setText("wrong-password");
        activity.findViewById(R.id.buttonAuthenticate).performClick();
        // The wrong password's rejection shows as a dialog, which is awaited before checking the
        // activity is still open.
        await(ShadowDialog::getLatestDialog);
        assertFalse(activity.isFinishing());

        // secret123 is the password StandInBase gives accounts it seeds.
        password.setText("secret123");
        activity.findViewById(R.id.buttonAuthenticate).performClick();
        await(activity::isFinishing);
        // Authentication is read through a new BiometricAuth built on the activity.
        assertTrue(new BiometricAuth(activity).isAuthenticated());
    }
}
