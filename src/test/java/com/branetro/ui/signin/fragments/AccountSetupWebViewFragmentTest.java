/*
 * Signs a seeded parent in, opens the set-up web wizard with the arguments it reads, and fires the
 * page's completion callback through its JavaScript bridge. The test then waits for the parent
 * activity to start with FIRST_LAUNCH set and checks that the parent repository is logged in.
 */
package com.branetro.ui.signin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import au.com.branetro.R;

import com.branetro.app.App;
import com.branetro.ui.MainActivityParent;
import com.branetro.ui.StandInBase;
import com.branetro.ui.signin.SignInActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;

import stubs.server.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account set-up web wizard ends back in the app. */
public class AccountSetupWebViewFragmentTest extends StandInBase {

    @Test
    public void completedWizardOpensTheParentApp() throws Exception {
        App app = start();
        Backend.User parent = server.backend.seedAccount("wizard@example.com", "secret123", "Pat", "Parent");
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        activity.onSignInClicked("wizard@example.com", "secret123");
        // Sign-in completes later, so the test waits until the content fragment is the privacy
        // policy before adding the wizard.
        await(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof PrivacyPolicyFragment);

        // The wizard page, as DefaultPresenter shows it for a signed-in parent.
        AccountSetupWebViewFragment wizard = new AccountSetupWebViewFragment();
        Bundle args = new Bundle();
        args.putString("SIGN_UP_WIZARD_URL", server.baseUrl() + "portal/setup");
        // The auth token comes from the activity's current session, so the wizard runs under the
        // same sign-in.
        args.putSerializable("EXTRA_AUTH_TOKEN", activity.getFzSession$app_prodBranetroRelease().getAuthToken());
        args.putString("EXTRA_USER_ID", parent.id);
        wizard.setArguments(args);
        activity.addToFragmentManager(wizard, true);
        idle();
        WebView web = wizard.requireView().findViewById(R.id.webview);
        // Robolectric records the last URL loaded, which must be the one passed in the arguments.
        assertEquals(server.baseUrl() + "portal/setup", shadowOf(web).getLastLoadedUrl());

        // The page reports the wizard completed through the app's bridge.
        Object bridge = shadowOf(web).getJavascriptInterface("FzMobileNative");
        // getMethod finds the public callback, and setAccessible lets the call go through even if
        // the bridge's class is not public.
        Method completed = bridge.getClass().getMethod("onSignUpWizardCompleted");
        completed.setAccessible(true);
        completed.invoke(bridge);

        // await polls until an activity has been started.
        Intent next = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(MainActivityParent.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FIRST_LAUNCH", false));
        assertTrue(app.parentRepository.isLoggedIn());
    }
}
