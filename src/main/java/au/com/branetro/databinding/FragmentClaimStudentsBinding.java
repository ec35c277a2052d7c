/*
 * Gathers the eight child views of a layout holding a RecyclerView, a submit button, a progress
 * FrameLayout, an info LinearLayout and text views inside a coordinator and a bottom sheet. bind
 * takes a root that is already inflated and checks each id in order. It throws a
 * NullPointerException naming the first absent id; otherwise it returns a new instance whose
 * fields are all non-null. getRoot returns the root cast to ConstraintLayout.
 */
package au.com.branetro.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import au.com.branetro.R;

public final class FragmentClaimStudentsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonSubmit;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final ConstraintLayout layoutBottomSheet;

  @NonNull
  public final LinearLayout layoutInfo;

  /**
   * layoutProgress and layoutInfo are required like every other view; bind checks only that they
   * are present, so a view whose visibility is gone is still found.
   */
  @NonNull
  public final FrameLayout layoutProgress;

  /**
   * The RecyclerView is only located here; bind sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView recyclerViewChildren;

  @NonNull
  public final TextView textDescription;

  @NonNull
  public final TextView textTitle;

  /**
   * Private, so instances come only from bind after all eight lookups have succeeded; arguments
   * must stay in the order bind passes them.
   */
  private FragmentClaimStudentsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonSubmit, @NonNull CoordinatorLayout coordinatorLayout,
      @NonNull ConstraintLayout layoutBottomSheet, @NonNull LinearLayout layoutInfo,
      @NonNull FrameLayout layoutProgress, @NonNull RecyclerView recyclerViewChildren,
      @NonNull TextView textDescription, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonSubmit = buttonSubmit;
    this.coordinatorLayout = coordinatorLayout;
    this.layoutBottomSheet = layoutBottomSheet;
    this.layoutInfo = layoutInfo;
    this.layoutProgress = layoutProgress;
    this.recyclerViewChildren = recyclerViewChildren;
    this.textDescription = textDescription;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentClaimStudentsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id is reassigned before each lookup so that after a break it names the failing view; if
    // layoutInfo and text_title are both missing, layoutInfo is reported.
    missingId: {
      id = R.id.button_submit;
      Button buttonSubmit = rootView.findViewById(id);
      if (buttonSubmit == null) {
        break missingId;
      }

      id = R.id.coordinatorLayout;
      CoordinatorLayout coordinatorLayout = rootView.findViewById(id);
      if (coordinatorLayout == null) {
        break missingId;
      }

      id = R.id.layoutBottomSheet;
      ConstraintLayout layoutBottomSheet = rootView.findViewById(id);
      if (layoutBottomSheet == null) {
        break missingId;
      }

      id = R.id.layoutInfo;
      LinearLayout layoutInfo = rootView.findViewById(id);
      if (layoutInfo == null) {
        break missingId;
      }

      id = R.id.layoutProgress;
      FrameLayout layoutProgress = rootView.findViewById(id);
      if (layoutProgress == null) {
        break missingId;
      }

      id = R.id.recycler_view_children;
      RecyclerView recyclerViewChildren = rootView.findViewById(id);
      if (recyclerViewChildren == null) {
        break missingId;
      }

      id = R.id.text_description;
      TextView textDescription = rootView.findViewById(id);
      if (textDescription == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = rootView.findViewById(id);
      if (textTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout, after all child
      // views were found.
      return new FragmentClaimStudentsBinding((ConstraintLayout) rootView, buttonSubmit,
          coordinatorLayout, layoutBottomSheet, layoutInfo, layoutProgress, recyclerViewChildren,
          textDescription, textTitle);
    }
    // The exception message carries the full resource name of the missing id rather than its int
    // value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
