/*
 * Goes through security settings as a signed-in parent. A new PIN is entered in the assign-PIN
 * fragment, and a new password and a new email are entered in their own activities; each is
 * checked on the backend parent record. Biometrics is then switched on and off in the app's
 * preferences. The biometric manager reports a strong authenticator before settings are opened, so
 * the screen finds one available.
 */
package com.branetro.ui;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBiometricManager;

import au.com.branetro.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Security settings: change PIN, change password, change email, biometrics on and off. */
public class SecuritySettingsFragmentTest extends ParentAppBase {

    @Test
    public void changesPinPasswordAndEmailAndSwitchesBiometrics() {
        parentSignedIn("security@example.com");
        openParentApp();
        // The device has a fingerprint enrolled
        ShadowBiometricManager biometrics = org.robolectric.shadow.api.Shadow.extract(activity.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        tab(SETTINGS_TAB);
        // Rows are tapped by their visible text, so the taps depend on those strings.
        tap(top(), "Security settings");
        SecuritySettingsFragment security = (SecuritySettingsFragment) top();

        tap(security, "Change PIN");
        AssignPinFragment pin = (AssignPinFragment) top();
        ((EditText) pin.requireView().findViewById(R.id.invisibleEditText)).setText("4816");
        pin.requireView().findViewById(R.id.button_submit).performClick();
        // The PIN must reach the backend before the test waits for the fragment to pop back to the
        // security settings.
        awaitTrue("PIN changed", () -> "4816".equals(parent.pin));
        awaitTrue("back at security settings", () -> top() == security);

        tap(security, app.getString(R.string.setting_change_password));
        // Password and email are separate activities, so each is built from the intent the
        // settings screen started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        PasswordEditActivity password = Robolectric.buildActivity(PasswordEditActivity.class, intent).setup().get();
        ((EditText) password.findViewById(R.id.new_password)).setText("newSecret456");
        ((EditText) password.findViewById(R.id.new_password_confirmation)).setText("newSecret456");
        password.findViewById(R.id.button_submit).performClick();
        awaitTrue("password changed", () -> "newSecret456".equals(parent.password));
        awaitTrue("password screen closed", password::isFinishing);

        tap(security, app.getString(R.string.setting_change_email));
        intent = shadowOf(app).getNextStartedActivity();
        EmailEditActivity email = Robolectric.buildActivity(EmailEditActivity.class, intent).setup().get();
        // The email field starts filled with the current address.
        assertEquals("security@example.com", ((EditText) email.findViewById(R.id.email_address)).getText().toString());
        ((EditText) email.findViewById(R.id.email_address)).setText("pat.parent@example.com");
        email.findViewById(R.id.button_submit).performClick();
        awaitTrue("email changed", () -> "pat.parent@example.com".equals(parent.email));
        awaitTrue("email screen closed", email::isFinishing);

        // Each tap flips the stored preference, and two taps check both directions.
        tap(security, app.getString(R.string.setting_biometrics));
        assertTrue(app.preferences.getBiometricsEnabled());
        tap(security, app.getString(R.string.setting_biometrics));
        assertFalse(app.preferences.getBiometricsEnabled());
    }
}
