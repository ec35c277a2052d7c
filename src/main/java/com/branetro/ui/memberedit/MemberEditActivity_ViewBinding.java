/*
 * Looks up the navigation layout view by id in the source view and assigns it to the activity's
 * field; unbind later releases both that field and the activity reference.
 */
package com.branetro.ui.memberedit;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import au.com.branetro.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.branetro.view.NavigationLayout;

public final class MemberEditActivity_ViewBinding implements Unbinder {
  private MemberEditActivity target;

  @UiThread
  public MemberEditActivity_ViewBinding(MemberEditActivity target, View source) {
    this.target = target;

    target.navigationLayout = Utils.findRequiredViewAsType(source, R.id.navigationLayout, "field 'navigationLayout'", NavigationLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MemberEditActivity target = this.target;
    // A null target means unbind has already run, so a second call stops here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.navigationLayout = null;
  }
}
