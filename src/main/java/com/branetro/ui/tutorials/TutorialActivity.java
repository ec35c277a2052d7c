/*
 * Runs a paged tutorial in which a ViewPager of pages stays in step with one Lottie animation,
 * with each page owning a frame range that loops while the page is shown. onCreate loads the
 * tutorial named by the TUTORIAL_NAME extra and wires up the pager and dots indicator. It then
 * starts at the PAGE_NUMBER extra through initialiseAnimation. On a page change, viewPagerListener
 * plays the frames between the old and new page once, forward or reversed, and animatorListener
 * then loops the new page's range. lastPage is the state these share; the next and skip buttons
 * close the activity with a fade.
 */
package com.branetro.ui.tutorials;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import au.com.branetro.R;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.branetro.analytics.AnalyticsScreen;
import com.branetro.model.Tutorial;
import com.branetro.repository.TutorialManager;
import com.branetro.ui.BaseActivity;
import com.google.android.material.card.MaterialCardView;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

public class TutorialActivity extends BaseActivity {

    private static final String TAG = TutorialActivity.class.getSimpleName();
    @BindView(R.id.animationView) protected LottieAnimationView animationView;
    @BindView(R.id.tutorial_content) protected ViewPager viewPager;
    @BindView(R.id.next_button) protected Button nextButton;
    @BindView(R.id.dots_indicator) protected DotsIndicator viewPagerIndicator;
    @BindView(R.id.skip_button) protected Button skipButton;
    private Tutorial tutorial;
    /**
     * Index of the page whose frames the animation belongs to; onPageSelected moves it to the
     * destination before the transition ends, so onAnimationEnd reads the new page.
     */
    private int lastPage;

    private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override public void onAnimationStart(Animator animation) { }
        @Override public void onAnimationRepeat(Animator animation) { }
        @Override public void onAnimationCancel(Animator animation) { }
        // Fires when a run with a finite repeat count stops, such as a transition set up in
        // onPageSelected, and switches to looping the destination page's own range; speed is reset
        // to +1 because a backward transition left it at -1.
        @Override
        public void onAnimationEnd(Animator animation) {
            Tutorial.Page page = tutorial.getPage(lastPage);
            Log.d(TAG, String.format("onAnimationEnd, playing %d..%d",
                    page.getStartFrame(), page.getEndFrame()));
            animationView.setMinAndMaxFrame(page.getStartFrame(), page.getEndFrame());
            animationView.setSpeed(+1f);
            animationView.setRepeatCount(ValueAnimator.INFINITE);
            animationView.playAnimation();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        ButterKnife.bind(this);
        TutorialManager tm = new TutorialManager(TutorialActivity.this);

        // A missing extra throws before the tutorial is looked up or any view is configured.
        final String tutorialName = getIntent().getStringExtra("TUTORIAL_NAME");
        if (tutorialName == null) {
            throw new IllegalArgumentException("EXTRA_TUTORIAL_NAME is required");
        }

        tutorial = tm.getTutorial(tutorialName);

        skipButton.setOnClickListener((v) -> onSkipClick());
        skipButton.setText(R.string.skip);
        boolean isSkippable = tutorial.isSkippable();
        skipButton.setVisibility(isSkippable ? View.VISIBLE : View.GONE);

        viewPager.setAdapter(new TutorialPagerAdapter(tm, tutorial));
        viewPager.addOnPageChangeListener(viewPagerListener);
        viewPagerIndicator.setViewPager(viewPager);

        // Defaults to page 0 when the extra is absent.
        int initialPage = getIntent().getIntExtra("PAGE_NUMBER", 0);
        initialiseAnimation(initialPage);
    }

    @Override
    public AnalyticsScreen getAnalyticsScreen() {
        return AnalyticsScreen.TUTORIAL;
    }

    private void initialiseAnimation(int initialPosition) {
        // lastPage is set before setCurrentItem so that, if onPageSelected fires for this
        // position, it sees no change and plays no transition.
        lastPage = initialPosition;
        Tutorial.Page page = tutorial.getPage(initialPosition);
        animationView.setAnimation(tutorial.getAssetFileName());
        animationView.setMinAndMaxFrame(page.getStartFrame(), page.getEndFrame());
        animationView.playAnimation();
        animationView.addAnimatorListener(animatorListener);
        viewPager.setCurrentItem(initialPosition);
    }

    private final ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.OnPageChangeListener() {

        @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {  }
        @Override public void onPageScrollStateChanged(int state) {  }

        @Override
        public void onPageSelected(int position) {
            // Runs before the early return so the pill is refreshed even when the selected page
            // equals lastPage.
            this.updatePremiumPillVisibility(position);

            if (position == lastPage) {
                return;
            }

            int startAfterFrame;
            int endAtFrame;

            // Example moving from page 1 to 2: the range runs from page 1's end frame to page 2's
            // start frame at speed +1; because only position - 1 is used, a jump from 0 to 3 plays
            // just the gap between pages 2 and 3.
            if (position > lastPage) {
                // The animation should continue from its last page
                startAfterFrame = tutorial.getPage(position - 1).getEndFrame();
                endAtFrame = tutorial.getPage(position).getStartFrame();
                animationView.setSpeed(1.0f);
            } else {
                // The user is swiping backward
                startAfterFrame = tutorial.getPage(position).getEndFrame();
                endAtFrame = tutorial.getPage(position + 1).getStartFrame();
                animationView.setSpeed(-1.0f);
            }

            Log.d(TAG, String.format("onPageSelected: %d, playing %d..%d",
                position, startAfterFrame, endAtFrame));


            // A repeat count of 0 makes the transition end instead of looping, so animatorListener
            // can then hand over to the page's own loop.
            animationView.setRepeatCount(0);
            animationView.setMinAndMaxFrame(startAfterFrame, endAtFrame);

            lastPage = position;

            // With 4 pages, index 3 is the last and gets the done label.
            if (position == tutorial.pages() - 1) {
                nextButton.setText(R.string.done);
            } else {
                nextButton.setText(R.string.next);
            }
        }

        // Only the pager's currently attached children are searched, matching a touch view whose
        // tag is the position as a string; if several match, the last one wins. If none matches,
        // no pill is changed, and a pill is shown only on the insights tutorial's routines or
        // controls pages.
        private void updatePremiumPillVisibility(int viewPagerPosition) {
            MaterialCardView pill = null;

            // find the page whose tag matches the selected position
            for (int i = 0; i < viewPager.getChildCount(); ++i) {

                View touchView = viewPager.getChildAt(i).findViewById(R.id.premium_pill_touchview);

                if (touchView != null && String.valueOf(viewPagerPosition).equals(touchView.getTag())) {
                    pill = touchView.findViewById(R.id.premium_pill);
                }
            }

            if (pill == null) {
                return;
            }

            if (tutorial.getName().equals("insights") && isPremiumFeature(tutorial.getPage(viewPagerPosition).getName())) {
                pill.setVisibility(View.VISIBLE);
            } else {
                pill.setVisibility(View.GONE);
            }
        }
    };

    private boolean isPremiumFeature(String tutorialPageName) {
        return "routines".equals(tutorialPageName) || "controls".equals(tutorialPageName);
    }

    /**
     * Scrolls smoothly one page ahead, which in turn triggers onPageSelected; example with 3
     * pages: from index 1 it moves to 2, and from index 2 it finishes the activity.
     */
    public void onNextButtonClick(View v) {
        int currentItem = viewPager.getCurrentItem();
        if (currentItem < tutorial.pages() - 1) {
            viewPager.setCurrentItem(currentItem + 1, true);
        } else {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Closes the tutorial from any page with the same fade used on the last page.
     */
    public void onSkipClick() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
