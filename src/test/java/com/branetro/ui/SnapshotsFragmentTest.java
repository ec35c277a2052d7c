package com.branetro.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Snapshots, and a snapshots period opened from a link. */
public class SnapshotsFragmentTest extends ParentAppBase {

    /** The page the snapshots tab's web view loads (through the portal's sign-on link). */
    private String loadedPage() {
        String url = await(() -> {
            if (!(shown().getRootChildFragment() instanceof SnapshotsFragment) || shown().getRootChildFragment().getView() == null) return null;
            WebView web = findWebView(shown().getRootChildFragment().getView());
            return web == null ? null : shadowOf(web).getLastLoadedUrl();
        });
        return url == null ? null : URLDecoder.decode(url, StandardCharsets.UTF_8);
    }

    private static WebView findWebView(android.view.View root) {
        if (root instanceof WebView) return (WebView) root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void showsSnapshotsAndAPeriodFromALink() {
        parentSignedIn("snapshots@example.com");
        openParentApp();
        tab(SNAPSHOTS_TAB);
        String page = loadedPage();
        assertTrue(page + " on " + shown().getRootChildFragment(), page != null && page.contains("portal/snapshots?zoneId=" + parent.zoneId));

        // The user taps a link into the app: the phone starts the parent app with it (as the start's `event link` does)
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example.com/snapshots?reportingId=2026-W50"))
            .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity = Robolectric.buildActivity(MainActivityParent.class, link).setup().get();
        settle();
        String period = loadedPage();
        assertTrue(String.valueOf(period), period != null && period.contains("portal/snapshots_period/2026-W50"));
    }
}
