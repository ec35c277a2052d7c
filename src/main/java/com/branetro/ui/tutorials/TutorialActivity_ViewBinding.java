/*
 * Fills the five view fields of a TutorialActivity from a root view by id, and unbind sets them
 * back to null. The target reference marks whether bindings are live: unbind clears it first, so a
 * second unbind throws.
 */
package com.branetro.ui.tutorials;

import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import au.com.branetro.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

public class TutorialActivity_ViewBinding implements Unbinder {
  private TutorialActivity target;

  public TutorialActivity_ViewBinding(TutorialActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or the view is of another type, so a
    // layout without any of these views fails right at binding time.
    target.animationView = Utils.findRequiredViewAsType(source, R.id.animationView, "field 'animationView'", LottieAnimationView.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.tutorial_content, "field 'viewPager'", ViewPager.class);
    target.nextButton = Utils.findRequiredViewAsType(source, R.id.next_button, "field 'nextButton'", Button.class);
    target.viewPagerIndicator = Utils.findRequiredViewAsType(source, R.id.dots_indicator, "field 'viewPagerIndicator'", DotsIndicator.class);
    target.skipButton = Utils.findRequiredViewAsType(source, R.id.skip_button, "field 'skipButton'", Button.class);
  }

  @Override
  public void unbind() {
    TutorialActivity target = this.target;
    // Guards against a double unbind, since target is nulled the first time through.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.animationView = null;
    target.viewPager = null;
    target.nextButton = null;
    target.viewPagerIndicator = null;
    target.skipButton = null;
  }
}
