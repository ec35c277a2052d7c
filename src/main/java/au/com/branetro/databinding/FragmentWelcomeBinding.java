/*
 * Gives typed access to a welcome screen whose top view is a ConstraintLayout holding two Material
 * buttons, a coordinator layout, a bottom-sheet container, a ViewPager2 and a dots indicator. bind
 * looks these six views up in a fixed order under the given root and leaves the labelled block at
 * the first one missing, then throws an exception naming it. Otherwise it passes all six, together
 * with the cast root, to the private constructor.
 */
package au.com.branetro.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import au.com.branetro.R;

import com.google.android.material.button.MaterialButton;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

public final class FragmentWelcomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton buttonCreateAccount;

  @NonNull
  public final MaterialButton buttonSignIn;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final ConstraintLayout layoutBottomSheet;

  @NonNull
  public final ViewPager2 viewPager;

  @NonNull
  public final DotsIndicator viewPagerIndicator;

  private FragmentWelcomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton buttonCreateAccount, @NonNull MaterialButton buttonSignIn,
      @NonNull CoordinatorLayout coordinatorLayout,
      @NonNull ConstraintLayout layoutBottomSheet, @NonNull ViewPager2 viewPager,
      @NonNull DotsIndicator viewPagerIndicator) {
    this.rootView = rootView;
    this.buttonCreateAccount = buttonCreateAccount;
    this.buttonSignIn = buttonSignIn;
    this.coordinatorLayout = coordinatorLayout;
    this.layoutBottomSheet = layoutBottomSheet;
    this.viewPager = viewPager;
    this.viewPagerIndicator = viewPagerIndicator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Takes an already-inflated view; lookups reach only that view and its descendants, and the root
   * must be a ConstraintLayout or the final cast throws.
   */
  @NonNull
  public static FragmentWelcomeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The field is named buttonCreateAccount but the id it reads is button_create_an_account;
      // only the id matters for the lookup, so renaming the id in the layout makes this step fail
      // and bind throw.
      id = R.id.button_create_an_account;
      MaterialButton buttonCreateAccount = rootView.findViewById(id);
      if (buttonCreateAccount == null) {
        break missingId;
      }

      id = R.id.button_sign_in;
      MaterialButton buttonSignIn = rootView.findViewById(id);
      if (buttonSignIn == null) {
        break missingId;
      }

      id = R.id.coordinatorLayout;
      CoordinatorLayout coordinatorLayout = rootView.findViewById(id);
      if (coordinatorLayout == null) {
        break missingId;
      }

      id = R.id.layout_bottom_sheet;
      ConstraintLayout layoutBottomSheet = rootView.findViewById(id);
      if (layoutBottomSheet == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager2 viewPager = rootView.findViewById(id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.view_pager_indicator;
      DotsIndicator viewPagerIndicator = rootView.findViewById(id);
      if (viewPagerIndicator == null) {
        break missingId;
      }

      // The arguments must follow the constructor's parameter order. buttonCreateAccount and
      // buttonSignIn share a type, so swapping them would still compile but would wire each field
      // to the other button.
      return new FragmentWelcomeBinding((ConstraintLayout) rootView, buttonCreateAccount,
          buttonSignIn, coordinatorLayout, layoutBottomSheet, viewPager, viewPagerIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break, when id holds the first view that was not found; the message
    // carries its full resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
