package com.branetro.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import au.com.branetro.BuildConfig;
import au.com.branetro.R;
import au.com.branetro.host.DeviceHost;

import com.branetro.app.App;
import com.branetro.model.Enrolment;
import com.branetro.network.CompletionError;
import com.branetro.network.FzSession;
import com.branetro.network.model.CurrentUser;
import com.branetro.ui.signin.SignInActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

import stubs.server.Backend;
import stubs.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The one base of the tests that run the app as App joins it to the stand-in server: the server on
 * BuildConfig's port while the class runs, the app started through DeviceHost, a parent's session as
 * sign-in leaves it, the main looper's helpers and the screen's. ParentAppBase adds a parent signed in
 * with the parent app open, ChildDeviceBase a phone enrolled for a child.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class StandInBase {
    private static final long QUIET_MS = 500;
    protected static StandInServer server;
    /** The session of the parent signIn signed in last, as on the parent's own phone. */
    protected static FzSession parentSession;
    /** How far the app's clock moves on with each turn of await (none but for the parent app, whose timers run with the test's time). */
    protected static Duration clockStep = Duration.ZERO;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(URI.create(BuildConfig.BACKEND_URL).getPort());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void stillClock() {
        clockStep = Duration.ZERO;
    }

    /** Starts the app as the phone does, with App as its Application and the host's parts installed. */
    protected static App start() {
        return (App) DeviceHost.start();
    }

    /** The parent signs in (an account the stand-in holds, made here if new: Pat Parent, password secret123), as SignInActivity leaves it. */
    protected static Backend.User signIn(App app, String username) {
        Backend.User parent = server.backend.findByUsername(username);
        if (parent == null) parent = server.backend.seedAccount(username, "secret123", "Pat", "Parent");
        FzSession session = app.newSession();
        AtomicReference<Object> done = new AtomicReference<>();
        session.authenticate(username, "secret123", "", app.parentRepository, (CurrentUser user, CompletionError error) -> done.set(user != null ? user : error));
        assertTrue(String.valueOf(await(done::get)), done.get() instanceof CurrentUser);
        app.parentRepository.onSessionLoggedIn(session.getAuthToken(), (CurrentUser) done.get());
        app.deviceRepository.setSession(session);
        app.preferences.setParentUsername(username);
        parentSession = session;
        return parent;
    }

    /** The parent signs in and enrols this phone for their new child Kim Smith, as the enrolment screens leave it. */
    protected static Enrolment enrolForChild(App app, String username) {
        signIn(app, username);
        Backend.User child = server.backend.seedChild(username, "Kim", "Smith", "2012-03-04");
        AtomicReference<Object> done = new AtomicReference<>();
        app.deviceRepository.activateManagedDevice(child.id, app.parentRepository.getZoneId(), (Enrolment e, CompletionError error) -> done.set(e != null ? e : error));
        assertTrue(String.valueOf(await(done::get)), done.get() instanceof Enrolment);
        return (Enrolment) done.get();
    }

    // The main looper

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** Runs the main looper until the answer (from the stand-in or a background thread) is there: not null, false or empty; up to 10 s. */
    protected static <T> T await(Supplier<T> answer) {
        long end = System.currentTimeMillis() + 10_000;
        T value;
        while (absent(value = answer.get()) && System.currentTimeMillis() < end) {
            if (clockStep.isZero()) idle();
            else idleFor(clockStep);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
        return value;
    }

    private static boolean absent(Object o) {
        return o == null || Boolean.FALSE.equals(o) || (o instanceof Collection && ((Collection<?>) o).isEmpty())
            || (o instanceof Map && ((Map<?, ?>) o).isEmpty());
    }

    /** Runs the main looper until the condition holds; whether it did. */
    protected static boolean awaitTrue(Supplier<Boolean> condition) {
        return Boolean.TRUE.equals(await(condition));
    }

    protected static void awaitTrue(String what, BooleanSupplier condition) {
        assertTrue(what, await(condition::getAsBoolean));
    }

    /** Runs a suspend function of the app to its end, with the main looper running (its calls answer there, as on a phone). */
    protected static <T> T run(Function2<CoroutineScope, Continuation<? super T>, ?> block) {
        Deferred<T> result = BuildersKt.async(GlobalScope.INSTANCE, Dispatchers.getUnconfined(), CoroutineStart.DEFAULT, block);
        assertTrue("the app's call has not ended", await(result::isCompleted));
        return result.getCompleted();
    }

    /** Runs the main looper with the clock until the app and the stand-in have been quiet a while. */
    protected static void settle() {
        long start = System.currentTimeMillis();
        long quietSince = start;
        while (System.currentTimeMillis() - start < 10_000) {
            idleFor(Duration.ofMillis(20));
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

    /** The next activity the app started, as the system saw it. */
    protected static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // The screen

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The shown, non-empty texts under root, in order, laid out at a phone's size first (lists bind their rows then). */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        layOut(root);
        collect(root, view -> {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        });
        return texts;
    }

    /** Taps the view whose text is this, or its nearest clickable parent. */
    public static void tapText(View root, String text) {
        layOut(root);
        List<View> found = new ArrayList<>();
        collect(root, view -> {
            if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) found.add(view);
        });
        if (found.isEmpty()) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        View target = found.get(0);
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        idle();
    }

    private static void layOut(View root) {
        idle();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 1080, root.getMeasuredHeight());
    }

    private static void collect(View view, Consumer<View> sink) {
        sink.accept(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sink);
        }
    }

    /** The shown view whose text is this (or a to-do row's title, above its time), under root, or null; lists are laid out first. */
    protected static View findText(View root, String text) {
        if (root instanceof TextView && root.isShown()) {
            String shown = ((TextView) root).getText().toString();
            if (shown.equals(text) || shown.startsWith(text + "\n")) return root;
        }
        if (root instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root;
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 720, list.getMeasuredHeight());
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The dialog on screen, other than a progress dialog. */
    public static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    /** The texts of the dialogs on screen. */
    protected static String dialogTexts() {
        StringBuilder b = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) collect(d.getWindow().getDecorView(), v -> {
                if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('\n');
            });
        }
        return b.toString();
    }

    /** Taps the link the code made in this text. */
    protected static void tapLink(TextView text) {
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertTrue("no link in " + text.getText(), links.length > 0);
        links[0].onClick(text);
        idle();
    }

    /** Follows the link as the WebView would (keeping the portal's cookie) and reads who the page says is signed on. */
    protected static String signedOnAs(String link) throws Exception {
        OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
        try (Response signOn = browser.newCall(new Request.Builder().url(link).build()).execute()) {
            assertEquals(302, signOn.code());
            Request page = new Request.Builder().url(signOn.header("Location"))
                .header("Cookie", signOn.header("Set-Cookie").split(";")[0]).build();
            try (Response response = browser.newCall(page).execute()) {
                String html = response.body().string();
                Matcher m = Pattern.compile("<p>(Signed on as [^<]*)</p>").matcher(html);
                assertTrue(html, m.find());
                return m.group(1);
            }
        }
    }

    // The sign-in screens, driven as a finger does, each step settled

    /** The sign-in host as SplashActivity opens it, at its welcome screen. */
    protected static SignInActivity signInActivity(Intent intent) {
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        settle();
        return a;
    }

    protected static SignInActivity signInActivity() {
        return signInActivity(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
    }

    /** An existing parent signs in on the screens and accepts the privacy policy. */
    protected static SignInActivity signedInOnScreen(String email) {
        SignInActivity a = signInActivity();
        signInOnScreen(a, email, "secret123");
        click(a, R.id.button_accept_privacy_policy);
        return a;
    }

    protected static void signInOnScreen(Activity a, String email, String password) {
        click(a, R.id.button_sign_in);
        type(a, R.id.edit_text_email, email);
        type(a, R.id.edit_text_password, password);
        click(a, R.id.button_submit);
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
            List<View> found = new ArrayList<>();
            collect(root, v -> {
                if (v.getId() == id && v.isShown()) found.add(v);
            });
            if (!found.isEmpty()) return found.get(0);
        }
        throw new AssertionError("no shown view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
    }

    /** Taps the shown text, as a finger on it would: its nearest clickable view. */
    protected static void clickText(Activity a, String text) {
        List<View> found = new ArrayList<>();
        collect(a.getWindow().getDecorView(), v -> {
            if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) found.add(v);
        });
        if (found.isEmpty()) throw new AssertionError("no shown text " + text);
        View v = found.get(0);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    protected static boolean shown(Activity a, int id) {
        try {
            view(a, id);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }
}
