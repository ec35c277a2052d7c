/*
 * Walks the parent settings rows and checks that each opens the screen it names. It then checks
 * that feedback leads to a mail intent, that resetting tips clears the seen tutorials, and that
 * signing out ends the session and leads to sign-in. The opens helper goes back after every row,
 * so each later tap finds the same settings fragment on top.
 */
package com.branetro.ui;

import android.content.Intent;

import com.branetro.ui.devices.DeviceListFragment;
import com.branetro.ui.reportsandusage.ReportsFragment;
import com.branetro.ui.signin.SignInActivity;
import com.branetro.view.ChildFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each settings row opens what it names; reset tips; sign out ends the session and returns to sign-in. */
public class ParentSettingsFragmentTest extends ParentAppBase {

    /** Taps the row and returns the screen it pushed, then goes back to the settings. */
    private ChildFragment opens(ParentSettingsFragment settings, String row) {
        tap(settings, row);
        // The lambda yields null while settings is still on top, so the result is the first
        // fragment pushed over it.
        ChildFragment opened = await(() -> top() == settings ? null : top());
        // Going back before returning leaves settings on top for the next row's tap.
        activity.onBackPressed();
        idle();
        return opened;
    }

    private String portalUrl(ChildFragment portal) {
        // The portal screens are told apart only by the text of their arguments bundle, which is
        // expected to contain the page path.
        return portal.requireArguments().toString();
    }

    @Test
    public void rowsOpenWhatTheyNameResetTipsAndSignOut() {
        parentSignedIn("settings@example.com");
        openParentApp();
        tab(SETTINGS_TAB);
        ParentSettingsFragment settings = (ParentSettingsFragment) top();

        assertTrue(opens(settings, "Security settings") instanceof SecuritySettingsFragment);
        assertTrue(opens(settings, "Upgrade to Premium") instanceof PremiumUpgradeFragment);
        assertTrue(opens(settings, "Reports and usage") instanceof ReportsFragment);
        assertTrue(opens(settings, "Devices") instanceof DeviceListFragment);
        assertTrue(portalUrl(opens(settings, "Internet filter and rules")).contains("portal/controls"));
        assertTrue(portalUrl(opens(settings, "Home network")).contains("portal/home_network"));
        assertTrue(portalUrl(opens(settings, "Support centre")).contains("portal/support_centre"));
        tap(settings, "Send feedback");
        answerDialog(YES);
        Intent mail = await(() -> shadowOf(app).getNextStartedActivity());
        assertTrue(String.valueOf(mail), mail.getData().toString().startsWith("mailto:"));

        // One tutorial is marked seen first so the reset has something to clear; without it the
        // check below would pass even if the row did nothing.
        app.parentRepository.setTutorialSeen("showcase_location", true);
        settings.onPromote();
        tap(settings, "Reset tips and tutorials");
        assertFalse(app.parentRepository.hasSeenAnyTutorial());

        tap(settings, "Sign out");
        awaitTrue("session ended", () -> !app.parentRepository.isLoggedIn());
        // Sign out leads to the splash screen, which, once built from that intent, starts sign-in
        // because the session has ended.
        Intent next = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(SplashActivity.class, next).setup();
        assertEquals(SignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
