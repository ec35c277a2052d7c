/*
 * Runs TutorialActivity under Robolectric with the choreographer paused, so frames advance only
 * when frames() moves the main looper's clock by 100 ms. The first test starts the routines
 * tutorial through TutorialManager, read back as the bare activity's next started intent. It shows
 * once per name, then pages with the next button until the label reads done and a click finishes
 * the activity. The second test starts the insights tutorial directly at page 3 from intent extras
 * and skips it. Pages are found in the ViewPager by a tag equal to their index as text.
 */
package com.branetro.ui.tutorials;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import au.com.branetro.R;

import com.branetro.app.App;
import com.branetro.repository.TutorialManager;
import com.branetro.ui.StandInBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A feature tutorial is watched once. */
public class TutorialActivityTest extends StandInBase {

    @Test
    public void routinesTutorialShowsOnceAndEndsWithDone() {
        App app = start();
        ShadowChoreographer.setPaused(true); // frames come with the clock: the animation loops for ever
        // A bare activity stands in for the caller; only the intents it starts are read.
        Activity memberDetail = Robolectric.buildActivity(Activity.class).setup().get(); // the screen the routines open from
        TutorialManager.showTutorialIfNeeded(memberDetail, app.parentRepository, "routines");
        Intent tutorial = shadowOf(memberDetail).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        TutorialManager.showTutorialIfNeeded(memberDetail, app.parentRepository, "routines");
        // A second call for the same name starts nothing.
        assertNull("shown twice", shadowOf(memberDetail).getNextStartedActivity());

        // Built from the manager's own intent, so the extras it chose reach the activity.
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
        frames();
        assertEquals(app.getString(R.string.tutorial_routines_drag), pageText(activity, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.skip_button).getVisibility());

        Button next = activity.findViewById(R.id.next_button);
        next.performClick();
        frames();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.tutorial_content)).getCurrentItem());
        assertEquals(app.getString(R.string.tutorial_routines_tap), pageText(activity, 1));
        // On the last page the next button reads done, and the following click finishes the
        // activity instead of paging.
        assertEquals(app.getString(R.string.done), next.getText().toString());
        next.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void insightsTutorialOpensAtItsPageAndIsSkipped() {
        App app = start();
        ShadowChoreographer.setPaused(true); // frames come with the clock: the animation loops for ever
        Intent intent = new Intent(app, TutorialActivity.class).putExtra("TUTORIAL_NAME", "insights").putExtra("PAGE_NUMBER", 3);
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        frames();
        ViewPager pager = activity.findViewById(R.id.tutorial_content);
        assertEquals(3, pager.getCurrentItem());
        // The view found by tag "3" is page 3, whatever the variable's name.
        View routines = pager.findViewWithTag("3");
        assertEquals(app.getString(R.string.tutorial_manage_screen_time), ((TextView) routines.findViewById(R.id.title)).getText().toString());

        activity.findViewById(R.id.skip_button).performClick();
        assertTrue(activity.isFinishing());
    }

    private static void frames() {
        // Runs main-looper work due within the next 100 ms, including paused-choreographer frames,
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String pageText(TutorialActivity activity, int page) {
        View view = ((ViewPager) activity.findViewById(R.id.tutorial_content)).findViewWithTag(String.valueOf(page));
        return ((TextView) view.findViewById(R.id.message)).getText().toString();
    }
}
