package com.branetro.ui;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import au.com.branetro.R;

import com.branetro.app.App;
import com.branetro.model.FeatureType;
import com.branetro.ui.singlechoice.SingleChoiceFragment;
import com.branetro.view.ChildFragment;
import com.branetro.view.NavigationLayout;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubs.server.Backend;

import static org.junit.Assert.assertNotNull;

/** A parent signed in on this phone (a fresh account per test), and the parent app (MainActivityParent) as the launcher opens it. */
public abstract class ParentAppBase extends StandInBase {
    public static final int FAMILY_TAB = R.id.familyRadioButton;
    public static final int TODO_TAB = R.id.todoRadioButton;
    public static final int SNAPSHOTS_TAB = R.id.insightsRadioButton;
    public static final int SETTINGS_TAB = R.id.settingsRadioButton;
    protected static final int YES = DialogInterface.BUTTON_POSITIVE;

    protected App app;
    protected Backend.User parent;
    protected MainActivityParent activity;

    /** Starts the app with this parent signed in, the zone's subscription, features and members fetched, as sign-in leaves it. */
    protected App parentSignedIn(String username) {
        app = start();
        clockStep = Duration.ofMillis(10); // the app's clock moves on with the test's, for its delays and timers
        parent = signIn(app, username);
        run((scope, cont) -> app.parentRepository.retrieveSubscription(cont));
        await(() -> app.parentRepository.isFeatureEnabled(FeatureType.SNAPSHOTS));
        fetchMembers();
        return app;
    }

    /** Fetches the zone's members again, as the parent app does. */
    protected void fetchMembers() {
        run((scope, cont) -> app.parentRepository.retrieveMembers(cont));
        idle();
    }

    /** Opens the parent app (its first tab) as SplashActivity starts it. */
    protected MainActivityParent openParentApp() {
        // As a phone with animations off, whose frames come with the clock: the family list's endless
        // pulse neither runs nor spins the main looper (as the start driver has it)
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(MainActivityParent.class).setup().get();
        idle();
        return activity;
    }

    /** Opens the parent app and waits for its Family tab to list this many children. */
    protected MainActivityParent openParentApp(int children) {
        openParentApp();
        await(() -> {
            RecyclerView list = activity.findViewById(R.id.recyclerView);
            return list != null && list.getChildCount() == children && shownTab(activity).getRootChildFragment().getView() != null;
        });
        return activity;
    }

    /** Selects a tab as a tap on it does and returns its navigation layout. */
    protected NavigationLayout tab(int tabId) {
        NavigationLayout layout = activity.selectTab(tabId);
        idle();
        return layout;
    }

    /** The tab showing now (selecting a tab again would pop it to its root). */
    protected static NavigationLayout shownTab(MainActivityParent activity) {
        for (NavigationLayout layout : activity.getNavigationLayouts()) if (layout.getVisibility() == View.VISIBLE) return layout;
        throw new AssertionError("no tab shown");
    }

    protected NavigationLayout shown() {
        return shownTab(activity);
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

    /** Taps the shown screen's nav-bar action (e.g. "+ Child", "Edit", "Done"). */
    protected static void tapAction(NavigationLayout layout) {
        layout.findViewById(R.id.action).performClick();
        idleFor(Duration.ofMillis(50));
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
                if (f instanceof SingleChoiceFragment && f.getView() != null) return f;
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
}
