/*
 * Binds a selectable plan-period card whose top view is a MaterialCardView holding two floating
 * action buttons and two text views. bind looks up the buttons and texts under the given root, but
 * takes the card itself from the root instead of searching for it. Any missing id makes it throw
 * with that id's name.
 */
package au.com.branetro.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import au.com.branetro.R;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class IncludePlanPeriodSelectorBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final FloatingActionButton fabSelected;

  @NonNull
  public final FloatingActionButton fabUnselected;

  @NonNull
  public final MaterialCardView layoutSelectPlanPeriod;

  @NonNull
  public final TextView textPrimary;

  @NonNull
  public final TextView textSecondary;

  private IncludePlanPeriodSelectorBinding(@NonNull MaterialCardView rootView,
      @NonNull FloatingActionButton fabSelected, @NonNull FloatingActionButton fabUnselected,
      @NonNull MaterialCardView layoutSelectPlanPeriod, @NonNull TextView textPrimary,
      @NonNull TextView textSecondary) {
    this.rootView = rootView;
    this.fabSelected = fabSelected;
    this.fabUnselected = fabUnselected;
    this.layoutSelectPlanPeriod = layoutSelectPlanPeriod;
    this.textPrimary = textPrimary;
    this.textSecondary = textSecondary;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludePlanPeriodSelectorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fab_selected;
      FloatingActionButton fabSelected = rootView.findViewById(id);
      if (fabSelected == null) {
        break missingId;
      }

      id = R.id.fab_unselected;
      FloatingActionButton fabUnselected = rootView.findViewById(id);
      if (fabUnselected == null) {
        break missingId;
      }

      // No lookup is made for the card: the root itself is cast, so layoutSelectPlanPeriod and
      // getRoot always return the same object. The cast runs before the text lookups, so a root
      // that is not a MaterialCardView throws ClassCastException here even when text_primary is
      // also missing.
      MaterialCardView layoutSelectPlanPeriod = (MaterialCardView) rootView;

      id = R.id.text_primary;
      TextView textPrimary = rootView.findViewById(id);
      if (textPrimary == null) {
        break missingId;
      }

      id = R.id.text_secondary;
      TextView textSecondary = rootView.findViewById(id);
      if (textSecondary == null) {
        break missingId;
      }

      // rootView is cast a second time here; both arguments are the same reference, so a change
      // made through either field is seen through the other.
      return new IncludePlanPeriodSelectorBinding((MaterialCardView) rootView, fabSelected,
          fabUnselected, layoutSelectPlanPeriod, textPrimary, textSecondary);
    }
    // The message can only name fab_selected, fab_unselected, text_primary or text_secondary,
    // because the card is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
