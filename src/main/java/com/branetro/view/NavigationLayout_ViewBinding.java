/*
 * Butter Knife binding that connects a NavigationLayout to its views. The constructor finds the
 * back button, title and action button inside the source view, assigns them to the layout's
 * fields, and attaches click listeners. Those listeners forward to onNavBarBackOrCancelClick and
 * onNavBarActionClick. The clicked views are kept in fields so that unbind can detach the
 * listeners. unbind clears every field and may run only once.
 */
package com.branetro.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import au.com.branetro.R;
import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public final class NavigationLayout_ViewBinding implements Unbinder {
  private NavigationLayout target;

  /**
   * The back button, kept only so unbind can remove its click listener.
   */
  private View view7f090296;

  private View view7f090295;

  public NavigationLayout_ViewBinding(final NavigationLayout target, View source) {
    this.target = target;

    View view;
    // Throws if the view is absent; the description text is used in the error message.
    view = Utils.findRequiredView(source, R.id.back, "field 'back' and method 'onNavBarBackOrCancelClick'");
    target.back = Utils.castView(view, R.id.back, "field 'back'", ImageButton.class);
    view7f090296 = view;
    // The debouncing listener suppresses rapid repeated clicks before calling the layout.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavBarBackOrCancelClick();
      }
    });
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    view = Utils.findRequiredView(source, R.id.action, "field 'action' and method 'onNavBarActionClick'");
    target.action = Utils.castView(view, R.id.action, "field 'action'", Button.class);
    view7f090295 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNavBarActionClick();
      }
    });
  }

  @Override
  public void unbind() {
    NavigationLayout target = this.target;
    // A null target marks a binding that was already cleared, so a second unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.back = null;
    target.title = null;
    target.action = null;

    view7f090296.setOnClickListener(null);
    view7f090296 = null;
    view7f090295.setOnClickListener(null);
    view7f090295 = null;
  }
}
