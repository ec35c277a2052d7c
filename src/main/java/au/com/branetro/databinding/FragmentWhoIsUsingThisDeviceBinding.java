/*
 * Gives typed access to a screen whose top view is a ConstraintLayout with a back image, two
 * LinearLayouts used as tappable rows, a coordinator layout, a bottom-sheet LinearLayout and a
 * title. bind looks the six views up in order under the given root, leaves at the first one
 * missing and throws naming its id. When all six are found it casts the root and calls the private
 * constructor, which only stores the references.
 */
package au.com.branetro.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import au.com.branetro.R;

public final class FragmentWhoIsUsingThisDeviceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView buttonBack;

  @NonNull
  public final LinearLayout buttonManageMyFamily;

  @NonNull
  public final LinearLayout buttonProtectThisDevice;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final LinearLayout layoutBottomSheet;

  @NonNull
  public final TextView textTitle;

  private FragmentWhoIsUsingThisDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView buttonBack, @NonNull LinearLayout buttonManageMyFamily,
      @NonNull LinearLayout buttonProtectThisDevice, @NonNull CoordinatorLayout coordinatorLayout,
      @NonNull LinearLayout layoutBottomSheet, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonManageMyFamily = buttonManageMyFamily;
    this.buttonProtectThisDevice = buttonProtectThisDevice;
    this.coordinatorLayout = coordinatorLayout;
    this.layoutBottomSheet = layoutBottomSheet;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Expects an already-inflated view; only that view and its descendants are searched, and a root
   * that is not a ConstraintLayout throws at the final cast.
   */
  @NonNull
  public static FragmentWhoIsUsingThisDeviceBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.button_back;
      ImageView buttonBack = rootView.findViewById(id);
      if (buttonBack == null) {
        break missingId;
      }

      // The two rows are declared as LinearLayout, so if the layout gives either id to another
      // view class the assignment throws ClassCastException instead of reaching the null check.
      id = R.id.button_manage_my_family;
      LinearLayout buttonManageMyFamily = rootView.findViewById(id);
      if (buttonManageMyFamily == null) {
        break missingId;
      }

      id = R.id.button_protect_this_device;
      LinearLayout buttonProtectThisDevice = rootView.findViewById(id);
      if (buttonProtectThisDevice == null) {
        break missingId;
      }

      id = R.id.coordinatorLayout;
      CoordinatorLayout coordinatorLayout = rootView.findViewById(id);
      if (coordinatorLayout == null) {
        break missingId;
      }

      id = R.id.layout_bottom_sheet;
      LinearLayout layoutBottomSheet = rootView.findViewById(id);
      if (layoutBottomSheet == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = rootView.findViewById(id);
      if (textTitle == null) {
        break missingId;
      }

      // Three arguments here are LinearLayouts, so their order must match the constructor's
      // parameters; a swap would compile and silently point a field at the wrong row.
      return new FragmentWhoIsUsingThisDeviceBinding((ConstraintLayout) rootView, buttonBack,
          buttonManageMyFamily, buttonProtectThisDevice, coordinatorLayout, layoutBottomSheet,
          textTitle);
    }
    // id still holds the last id assigned before the break, which is the first one not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
