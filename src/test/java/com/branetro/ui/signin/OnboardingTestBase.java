package com.branetro.ui.signin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import au.com.branetro.BuildConfig;
import au.com.branetro.R;
import au.com.branetro.host.DeviceHost;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** What the onboarding tests share: the stand-in server, a settled app, the views of the windows on screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class OnboardingTestBase {
    private static final long QUIET_MS = 500;
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(URI.create(BuildConfig.BACKEND_URL).getPort());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void startApp() {
        DeviceHost.start();
    }

    /** The sign-in host as SplashActivity opens it, at its welcome screen. */
    protected static SignInActivity signInActivity(Intent intent) {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        settle();
        return a;
    }

    protected static SignInActivity signInActivity() {
        return signInActivity(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
    }

    /** An existing parent signs in and accepts the privacy policy. */
    protected static SignInActivity signedIn(String email) {
        SignInActivity a = signInActivity();
        signIn(a, email, "secret123");
        click(a, R.id.button_accept_privacy_policy);
        return a;
    }

    protected static void signIn(Activity a, String email, String password) {
        click(a, R.id.button_sign_in);
        type(a, R.id.edit_text_email, email);
        type(a, R.id.edit_text_password, password);
        click(a, R.id.button_submit);
    }

    /** Runs the main looper with the clock until the app and the stand-in have been quiet a while. */
    protected static void settle() {
        long start = System.currentTimeMillis();
        long quietSince = start;
        while (System.currentTimeMillis() - start < 10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            long now = System.currentTimeMillis();
            if (server.inFlight() > 0 || server.millisSinceLastRequest() < QUIET_MS || !shadowOf(Looper.getMainLooper()).isIdle()) quietSince = now;
            else if (now - quietSince >= QUIET_MS) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static Fragment screen(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    protected static void click(Activity a, int id) {
        view(a, id).performClick();
        settle();
    }

    protected static void type(Activity a, int id, String text) {
        EditText edit = (EditText) view(a, id);
        edit.requestFocus();
        edit.setText(text);
        settle();
    }

    /** The shown view with this id, topmost window first (dialogs, then the activity). */
    protected static View view(Activity a, int id) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        roots.add(a.getWindow().getDecorView());
        for (View root : roots) {
            View v = find(root, id);
            if (v != null) return v;
        }
        throw new AssertionError("no shown view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
    }

    /** Taps the shown text, as a finger on it would: its nearest clickable view. */
    protected static void clickText(Activity a, String text) {
        View v = findText(a.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no shown text " + text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static boolean shown(Activity a, int id) {
        try {
            view(a, id);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    private static View find(View v, int id) {
        if (v.getId() == id && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the dialogs on screen. */
    protected static String dialogTexts() {
        StringBuilder b = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) texts(d.getWindow().getDecorView(), b);
        }
        return b.toString();
    }

    private static void texts(View v, StringBuilder b) {
        if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
        }
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
