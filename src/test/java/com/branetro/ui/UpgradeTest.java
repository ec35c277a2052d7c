package com.branetro.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import au.com.branetro.R;


import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Upgrading to Premium in the app and through the web portal. */
public class UpgradeTest extends ParentAppBase {

    @Test
    public void inAppUpgradeFindsNoStoreAndStaysUnpaid() throws Exception {
        parentSignedIn("premium@example.com");
        MainActivityParent activity = openParentApp();
        top().pushFragment(new PremiumUpgradeFragment());
        idle();

        // await keeps polling until the snackbar's text view exists; after 10 s it returns null
        // and the next assertion fails.
        TextView message = await(() -> activity.getWindow().getDecorView().findViewById(R.id.snackbar_text));
        assertNotNull("no answer from the store", message);
        assertEquals("Could not connect to billing client", message.getText().toString());
        // No purchase completed, so the parent can still upgrade.
        assertTrue(app.parentRepository.getSubscription().isEligibleForUpgrade());
    }

    @Test
    public void portalUpgradeOpensTheSubscriptionPageSignedOn() throws Exception {
        parentSignedIn("portal-upgrade@example.com");
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        activity.findViewById(R.id.upgradeNow).performClick();

        Intent browser = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String link = browser.getDataString();
        assertTrue(link, link.startsWith(server.baseUrl() + "portal/sso?token="));
        // signedOnAs follows the link's redirect with its cookie and reads the page's signed-on
        // line.
        assertEquals("Signed on as portal-upgrade@example.com", signedOnAs(link));

        // Back from the browser: the subscription is read again and the screen ends.
        shadowOf(activity).receiveResult(browser, Activity.RESULT_OK, null);
        // await treats false as absent, so it runs the looper until the activity is finishing.
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
