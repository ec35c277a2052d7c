/*
 * Binds a SchoolSelectorFragment's search EditText and ListView from a root view, and forwards
 * each completed text change in the search field to the fragment's onSearchChanged. unbind clears
 * both fragment fields, removes the watcher and drops its references. target is nulled on the
 * first unbind, so a second call throws IllegalStateException.
 */
package com.branetro.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import au.com.branetro.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class SchoolSelectorFragment_ViewBinding implements Unbinder {
  private SchoolSelectorFragment target;

  /**
   * The search view is kept so that unbind can remove the watcher from the same view it was added
   * to.
   */
  private View view7f090336;

  private TextWatcher view7f090336TextWatcher;

  @UiThread
  public SchoolSelectorFragment_ViewBinding(final SchoolSelectorFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.search, "field 'search' and method 'onSearchChanged'");
    target.search = Utils.castView(view, R.id.search, "field 'search'", EditText.class);
    view7f090336 = view;
    // Only afterTextChanged does any work, so onSearchChanged receives the full edited text after
    // each change.
    view7f090336TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        target.onSearchChanged(s);
      }
    };
    ((TextView) view).addTextChangedListener(view7f090336TextWatcher);
    target.listView = Utils.findRequiredViewAsType(source, R.id.list, "field 'listView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Clearing target before the fields means a repeated unbind fails fast instead of touching
    // views again.
    SchoolSelectorFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.search = null;
    target.listView = null;

    ((TextView) view7f090336).removeTextChangedListener(view7f090336TextWatcher);
    view7f090336TextWatcher = null;
    view7f090336 = null;
  }
}
