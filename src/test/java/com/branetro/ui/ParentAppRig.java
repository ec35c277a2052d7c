package com.branetro.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import au.com.branetro.BuildConfig;
import au.com.branetro.host.DeviceHost;

import com.branetro.app.App;
import com.branetro.network.CompletionError;
import com.branetro.network.FzSession;
import com.branetro.network.model.CurrentUser;
import com.branetro.view.ChildFragment;
import com.branetro.view.NavigationLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import kotlinx.coroutines.BuildersKt;
import stubs.server.Backend;
import stubs.server.StandInServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The parent app as a test meets it: the stand-in server, a parent signed in, MainActivityParent open. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class ParentAppRig {
    public static final int FAMILY_TAB = 2131296628;
    public static final int TODO_TAB = 2131297289;
    public static final int SNAPSHOTS_TAB = 2131296739;
    public static final int SETTINGS_TAB = 2131297097;

    protected static StandInServer server;
    protected App app;
    protected Backend.User parent;
    protected MainActivityParent activity;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(URI.create(BuildConfig.BACKEND_URL).getPort());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** Starts the app with a parent account (a fresh username per test) signed in, as sign-in leaves it. */
    protected App signIn(String username) {
        app = (App) DeviceHost.start();
        // As a phone with animations off, whose frames come with the clock: the family list's endless
        // pulse neither runs nor spins the main looper (as the start driver has it)
        org.robolectric.util.ReflectionHelpers.callStaticMethod(android.animation.ValueAnimator.class, "setDurationScale",
            org.robolectric.util.ReflectionHelpers.ClassParameter.from(float.class, 0f));
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        parent = server.backend.seedAccount(username, "secret123", "Pat", "Parent");
        FzSession session = app.newSession();
        AtomicReference<Object> done = new AtomicReference<>();
        session.authenticate(username, "secret123", "", app.parentRepository, (CurrentUser user, CompletionError error) -> done.set(user != null ? user : error));
        assertTrue(String.valueOf(await(done::get)), done.get() instanceof CurrentUser);
        app.parentRepository.onSessionLoggedIn(session.getAuthToken(), (CurrentUser) done.get());
        app.deviceRepository.setSession(session);
        run((scope, cont) -> app.parentRepository.retrieveSubscription(cont));
        run((scope, cont) -> app.parentRepository.retrieveMembers(cont));
        idle();
        return app;
    }

    /** Opens the parent app (its first tab) as SplashActivity starts it. */
    protected MainActivityParent open() {
        activity = Robolectric.buildActivity(MainActivityParent.class).setup().get();
        idle();
        return activity;
    }

    /** Selects a tab as a tap on it does and returns its navigation layout. */
    protected NavigationLayout tab(int tabId) {
        NavigationLayout layout = activity.selectTab(tabId);
        idle();
        return layout;
    }

    /** The tab showing now (selecting a tab again would pop it to its root). */
    protected NavigationLayout shown() {
        for (NavigationLayout layout : activity.getNavigationLayouts()) if (layout.getVisibility() == View.VISIBLE) return layout;
        throw new AssertionError("no tab shown");
    }

    /** Pushes a screen onto the tab shown, as the screen that opens it does. */
    protected <F extends ChildFragment> F push(F fragment) {
        shown().pushChildFragment(fragment);
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        return fragment;
    }

    /** The screen on top of the tab shown, once the fragment manager has added it. */
    protected ChildFragment top() {
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        return shown().getTopMostFragment();
    }

    /** Runs a suspend function of the app to its end, with the main looper running (its calls answer there, as on a phone). */
    protected static <T> T run(kotlin.jvm.functions.Function2<kotlinx.coroutines.CoroutineScope, kotlin.coroutines.Continuation<? super T>, ?> block) {
        kotlinx.coroutines.Deferred<T> result = BuildersKt.async(kotlinx.coroutines.GlobalScope.INSTANCE, kotlinx.coroutines.Dispatchers.getUnconfined(),
            kotlinx.coroutines.CoroutineStart.DEFAULT, block);
        assertTrue("the app's call has not ended", await(result::isCompleted));
        return result.getCompleted();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the answer (from the stand-in server) has arrived. */
    protected static <T> T await(Supplier<T> answer) {
        long end = System.currentTimeMillis() + 10_000;
        T value;
        while (((value = answer.get()) == null || Boolean.FALSE.equals(value)) && System.currentTimeMillis() < end) {
            // The app's clock moves on with the test's, for its delays and timers
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
        return value;
    }

    protected static void awaitTrue(String what, BooleanSupplier condition) {
        assertTrue(what, await(() -> condition.getAsBoolean()));
    }

    /** The shown view whose text is this, under root, or null. */
    protected static View findText(View root, String text) {
        // A to-do's row shows its title, then a line with its time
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

    /** Waits for the text to show under the fragment's view and returns its view. */
    protected static View awaitText(Fragment fragment, String text) {
        View found = await(() -> fragment.getView() == null ? null : findText(fragment.getView(), text));
        assertNotNull("no \"" + text + "\" on " + fragment, found);
        return found;
    }

    /** Taps the view that shows the text, or the row (item view) it stands in. */
    protected static void tap(Fragment fragment, String text) {
        View view = awaitText(fragment, text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Presses the button of the latest dialog (BUTTON_POSITIVE, BUTTON_NEGATIVE). */
    protected static void answerDialog(int which) {
        Dialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && (shown instanceof androidx.appcompat.app.AlertDialog || shown instanceof android.app.AlertDialog)) dialog = shown;
        }
        assertNotNull("no dialog", dialog);
        if (dialog instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        else ((android.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /** Picks the option at this position of the single-choice picker shown (durations, mute periods). */
    protected void choose(int position) {
        Fragment picker = await(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof com.branetro.ui.singlechoice.SingleChoiceFragment && f.getView() != null) return f;
            }
            return null;
        });
        assertNotNull("no picker shown", picker);
        picker.requireView().findViewWithTag(position).performClick();
        idle();
    }

    /** Waits for a shown view with this id (in a list's laid-out rows too) and clicks it. */
    protected static void tapId(Fragment fragment, int id) {
        View found = await(() -> {
            if (fragment.getView() == null) return null;
            findText(fragment.getView(), "\u0000"); // lays the lists out
            View v = fragment.getView().findViewById(id);
            return v != null && v.isShown() ? v : null;
        });
        assertNotNull("no view " + id + " on " + fragment, found);
        found.performClick();
        idle();
    }

    /** Clicks the view with this id inside the row that shows the text. */
    protected static void tapInRow(Fragment fragment, String text, int id) {
        View view = awaitText(fragment, text);
        while (view.findViewById(id) == null) view = (View) view.getParent();
        view.findViewById(id).performClick();
        idle();
    }

    protected static final int YES = DialogInterface.BUTTON_POSITIVE;
}
