/*
 * Holds typed references to the views of a layout with four pin TextViews, a hidden-style EditText
 * field, back and submit controls and several text views, all found under a root the caller
 * supplies. bind checks 15 ids in order and tracks the current one, so a failure reports it in a
 * NullPointerException carrying the resource name. Only when all 15 views are found does bind call
 * the private constructor. getRoot gives back that root as a ConstraintLayout.
 */
package au.com.branetro.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import au.com.branetro.R;

public final class FragmentAssignPinBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView buttonBack;

  @NonNull
  public final Button buttonSubmit;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final EditText invisibleEditText;

  /**
   * Unlike the other bindings shown, the bottom sheet is typed LinearLayout here, so the layout
   * must hold a LinearLayout or a subclass under layoutBottomSheet, or the lookup throws
   * ClassCastException.
   */
  @NonNull
  public final LinearLayout layoutBottomSheet;

  /**
   * layoutPin is bound separately from pin1 to pin4; bind does not check that the pin views are
   * its children.
   */
  @NonNull
  public final LinearLayout layoutPin;

  /**
   * Four pin views, from pin_1 to pin_4, compared with six in FragmentAccountVerificationBinding.
   */
  @NonNull
  public final TextView pin1;

  @NonNull
  public final TextView pin2;

  @NonNull
  public final TextView pin3;

  @NonNull
  public final TextView pin4;

  @NonNull
  public final TextView textDescription;

  @NonNull
  public final TextView textErrorMessage;

  @NonNull
  public final TextView textShowPin;

  @NonNull
  public final TextView textSubtitle;

  @NonNull
  public final TextView textTitle;

  /**
   * Private, so only bind creates instances; the parameter order must match the call in bind,
   * because several parameters share a type and a swap would still compile.
   */
  private FragmentAssignPinBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView buttonBack, @NonNull Button buttonSubmit,
      @NonNull CoordinatorLayout coordinatorLayout, @NonNull EditText invisibleEditText,
      @NonNull LinearLayout layoutBottomSheet, @NonNull LinearLayout layoutPin,
      @NonNull TextView pin1, @NonNull TextView pin2, @NonNull TextView pin3, @NonNull TextView pin4,
      @NonNull TextView textDescription, @NonNull TextView textErrorMessage,
      @NonNull TextView textShowPin, @NonNull TextView textSubtitle, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonSubmit = buttonSubmit;
    this.coordinatorLayout = coordinatorLayout;
    this.invisibleEditText = invisibleEditText;
    this.layoutBottomSheet = layoutBottomSheet;
    this.layoutPin = layoutPin;
    this.pin1 = pin1;
    this.pin2 = pin2;
    this.pin3 = pin3;
    this.pin4 = pin4;
    this.textDescription = textDescription;
    this.textErrorMessage = textErrorMessage;
    this.textShowPin = textShowPin;
    this.textSubtitle = textSubtitle;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAssignPinBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The order of the id assignments decides which id is reported: with layoutPin and
    // text_show_pin both absent, the message names layoutPin.
    missingId: {
      id = R.id.button_back;
      ImageView buttonBack = rootView.findViewById(id);
      if (buttonBack == null) {
        break missingId;
      }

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

      id = R.id.invisibleEditText;
      EditText invisibleEditText = rootView.findViewById(id);
      if (invisibleEditText == null) {
        break missingId;
      }

      id = R.id.layoutBottomSheet;
      LinearLayout layoutBottomSheet = rootView.findViewById(id);
      if (layoutBottomSheet == null) {
        break missingId;
      }

      id = R.id.layoutPin;
      LinearLayout layoutPin = rootView.findViewById(id);
      if (layoutPin == null) {
        break missingId;
      }

      id = R.id.pin_1;
      TextView pin1 = rootView.findViewById(id);
      if (pin1 == null) {
        break missingId;
      }

      id = R.id.pin_2;
      TextView pin2 = rootView.findViewById(id);
      if (pin2 == null) {
        break missingId;
      }

      id = R.id.pin_3;
      TextView pin3 = rootView.findViewById(id);
      if (pin3 == null) {
        break missingId;
      }

      id = R.id.pin_4;
      TextView pin4 = rootView.findViewById(id);
      if (pin4 == null) {
        break missingId;
      }

      id = R.id.text_description;
      TextView textDescription = rootView.findViewById(id);
      if (textDescription == null) {
        break missingId;
      }

      id = R.id.text_error_message;
      TextView textErrorMessage = rootView.findViewById(id);
      if (textErrorMessage == null) {
        break missingId;
      }

      id = R.id.text_show_pin;
      TextView textShowPin = rootView.findViewById(id);
      if (textShowPin == null) {
        break missingId;
      }

      id = R.id.text_subtitle;
      TextView textSubtitle = rootView.findViewById(id);
      if (textSubtitle == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = rootView.findViewById(id);
      if (textTitle == null) {
        break missingId;
      }

      // The root cast throws ClassCastException when the view given to bind is not a
      // ConstraintLayout.
      return new FragmentAssignPinBinding((ConstraintLayout) rootView, buttonBack, buttonSubmit,
          coordinatorLayout, invisibleEditText, layoutBottomSheet, layoutPin, pin1, pin2, pin3,
          pin4, textDescription, textErrorMessage, textShowPin, textSubtitle, textTitle);
    }
    // Converts the failing int id to its full resource name so the exception message identifies
    // the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
