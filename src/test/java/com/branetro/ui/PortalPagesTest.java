/*
 * Checks that portal pages end up signed on as the current parent. The snapshots tab loads a
 * sign-on address straight away. A pushed portal fragment first loads its plain page and switches
 * to the sign-on address only after the page's script bridge reports an invalid session. Both
 * tests read the WebView's last loaded URL and check which user it signs on as.
 */
package com.branetro.ui;

import android.webkit.WebView;
import au.com.branetro.R;

import com.branetro.model.WebUrlKey;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Portal pages open signed on. */
public class PortalPagesTest extends ParentAppBase {

    @Test
    public void snapshotsTabOpensThePortalSignedOn() throws Exception {
        parentSignedIn("snap@example.com");
        MainActivityParent activity = openParentApp();
        activity.findViewById(R.id.insightsRadioButton).performClick();
        // idle lets the tab change settle before the fragment list is searched.
        idle();

        WebView web = await(() -> webViewOf(activity, SnapshotsFragment.class));
        String loaded = await(() -> shadowOf(web).getLastLoadedUrl());
        assertTrue(loaded, loaded.startsWith(server.baseUrl() + "portal/sso?token="));
        assertEquals("Signed on as snap@example.com", signedOnAs(loaded));
    }

    @Test
    public void portalPageSignsOnWhenThePortalAsks() throws Exception {
        parentSignedIn("controls@example.com");
        MainActivityParent activity = openParentApp();
        top().pushPortalFragment(WebUrlKey.USER_CONTROLS, "Controls", false);
        WebView web = await(() -> webViewOf(activity, PortalFragment.class));
        String plain = await(() -> shadowOf(web).getLastLoadedUrl());
        assertTrue(plain, plain.startsWith(server.baseUrl() + "portal/user_controls"));

        // The page finds no sign-on and calls the app's bridge, as the portal's script does.
        Object bridge = shadowOf(web).getJavascriptInterface("FzMobileNative");
        // The bridge is looked up by name and called by reflection, as the page's script would
        // call it; setAccessible lets the call through even if the bridge class is not public.
        java.lang.reflect.Method onInvalidSession = bridge.getClass().getMethod("onInvalidSession");
        onInvalidSession.setAccessible(true);
        onInvalidSession.invoke(bridge);
        idle();
        // The lambda yields null while the last URL is still the plain page, so the result is the
        // first new URL loaded after the bridge call.
        String signOn = await(() -> plain.equals(shadowOf(web).getLastLoadedUrl()) ? null : shadowOf(web).getLastLoadedUrl());
        assertTrue(signOn, signOn.startsWith(server.baseUrl() + "portal/sso?token="));
        assertEquals("Signed on as controls@example.com", signedOnAs(signOn));
    }

    /**
     * Returns the root view of the first fragment of the given type whose root is itself a
     * WebView, or null if none is shown yet, so callers can retry until it appears.
     */
    private static WebView webViewOf(MainActivityParent activity, Class<? extends PortalFragment> type) {
        return activity.getSupportFragmentManager().getFragments().stream()
            .filter(type::isInstance).map(f -> f.getView() instanceof WebView ? (WebView) f.getView() : null)
            .filter(v -> v != null).findFirst().orElse(null);
    }
}
