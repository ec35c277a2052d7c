/*
 * Binds MainActivityParent's views from the given root view. It finds the tab bar RadioGroup and
 * collects four NavigationLayouts into navigationLayouts in the order family, to-do, insights,
 * settings. unbind nulls both fields again, and a second unbind throws.
 */
package com.branetro.ui;

import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import au.com.branetro.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.branetro.view.NavigationLayout;

public final class MainActivityParent_ViewBinding implements Unbinder {
  private MainActivityParent target;

  @UiThread
  public MainActivityParent_ViewBinding(MainActivityParent target, View source) {
    this.target = target;

    target.tabbar = Utils.findRequiredViewAsType(source, R.id.tabbar, "field 'tabbar'", RadioGroup.class);
    // The list order follows the argument order, so index 0 is the family layout and index 3 the
    // settings layout.
    target.navigationLayouts = Utils.listFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.navFamily, "field 'navigationLayouts'", NavigationLayout.class),
        Utils.findRequiredViewAsType(source, R.id.navToDo, "field 'navigationLayouts'", NavigationLayout.class),
        Utils.findRequiredViewAsType(source, R.id.navInsights, "field 'navigationLayouts'", NavigationLayout.class),
        Utils.findRequiredViewAsType(source, R.id.navSettings, "field 'navigationLayouts'", NavigationLayout.class));
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivityParent target = this.target;
    // The binding can be cleared only once; a repeated call throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before its fields, so any later unbind call fails at the check above.
    this.target = null;

    target.tabbar = null;
    target.navigationLayouts = null;
  }
}
