/*
 * Collects the 22 child views of a layout whose root is a ConstraintLayout into final fields,
 * after checking that each one exists under a given root. There is no inflate method here, so the
 * caller must already hold the inflated root, for example a fragment's view, and pass it to bind.
 * bind walks the ids in a fixed order and keeps the id of the current lookup; on the first missing
 * view it throws a NullPointerException naming that id. When every view is found it calls the
 * private constructor, so no instance ever holds a null field.
 */
package au.com.branetro.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import au.com.branetro.R;

import com.google.android.material.card.MaterialCardView;

public final class FragmentAccountVerificationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * buttonBack is typed ImageView, not Button; a view of another class under button_back fails the
   * typed lookup in bind with ClassCastException.
   */
  @NonNull
  public final ImageView buttonBack;

  @NonNull
  public final Button buttonSubmit;

  /**
   * card1 to card6 come from the separate ids card_1 to card_6, and each is checked on its own, so
   * a layout with only five cards fails at card_6.
   */
  @NonNull
  public final MaterialCardView card1;

  @NonNull
  public final MaterialCardView card2;

  @NonNull
  public final MaterialCardView card3;

  @NonNull
  public final MaterialCardView card4;

  @NonNull
  public final MaterialCardView card5;

  @NonNull
  public final MaterialCardView card6;

  /**
   * coordinatorLayout and layoutBottomSheet are independent lookups from the root; bind does not
   * check how they nest.
   */
  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final EditText invisibleEditText;

  @NonNull
  public final ConstraintLayout layoutBottomSheet;

  /**
   * Typed as a plain View, so a widget of any class under overlay_pin_display satisfies the
   * lookup.
   */
  @NonNull
  public final View overlayPinDisplay;

  /**
   * pin1 to pin6 are bound the same way as the cards, from pin_1 to pin_6 in ascending order.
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
  public final TextView pin5;

  @NonNull
  public final TextView pin6;

  @NonNull
  public final TextView textDescription;

  @NonNull
  public final TextView textErrorMessage;

  @NonNull
  public final TextView textResendCode;

  @NonNull
  public final TextView textTitle;

  /**
   * Private, so every instance comes from bind after all 22 lookups have succeeded. The parameter
   * order must match the call in bind; many parameters share a type, so a swap would still compile
   * and assign the wrong views.
   */
  private FragmentAccountVerificationBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView buttonBack, @NonNull Button buttonSubmit,
      @NonNull MaterialCardView card1, @NonNull MaterialCardView card2,
      @NonNull MaterialCardView card3, @NonNull MaterialCardView card4,
      @NonNull MaterialCardView card5, @NonNull MaterialCardView card6,
      @NonNull CoordinatorLayout coordinatorLayout, @NonNull EditText invisibleEditText,
      @NonNull ConstraintLayout layoutBottomSheet, @NonNull View overlayPinDisplay,
      @NonNull TextView pin1, @NonNull TextView pin2, @NonNull TextView pin3, @NonNull TextView pin4,
      @NonNull TextView pin5, @NonNull TextView pin6, @NonNull TextView textDescription,
      @NonNull TextView textErrorMessage, @NonNull TextView textResendCode,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonSubmit = buttonSubmit;
    this.card1 = card1;
    this.card2 = card2;
    this.card3 = card3;
    this.card4 = card4;
    this.card5 = card5;
    this.card6 = card6;
    this.coordinatorLayout = coordinatorLayout;
    this.invisibleEditText = invisibleEditText;
    this.layoutBottomSheet = layoutBottomSheet;
    this.overlayPinDisplay = overlayPinDisplay;
    this.pin1 = pin1;
    this.pin2 = pin2;
    this.pin3 = pin3;
    this.pin4 = pin4;
    this.pin5 = pin5;
    this.pin6 = pin6;
    this.textDescription = textDescription;
    this.textErrorMessage = textErrorMessage;
    this.textResendCode = textResendCode;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAccountVerificationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id is reassigned before each lookup so that after a break it holds the id that failed; with
    // both pin_3 and text_title missing, the message names pin_3, the earlier check.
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

      id = R.id.card_1;
      MaterialCardView card1 = rootView.findViewById(id);
      if (card1 == null) {
        break missingId;
      }

      id = R.id.card_2;
      MaterialCardView card2 = rootView.findViewById(id);
      if (card2 == null) {
        break missingId;
      }

      id = R.id.card_3;
      MaterialCardView card3 = rootView.findViewById(id);
      if (card3 == null) {
        break missingId;
      }

      id = R.id.card_4;
      MaterialCardView card4 = rootView.findViewById(id);
      if (card4 == null) {
        break missingId;
      }

      id = R.id.card_5;
      MaterialCardView card5 = rootView.findViewById(id);
      if (card5 == null) {
        break missingId;
      }

      id = R.id.card_6;
      MaterialCardView card6 = rootView.findViewById(id);
      if (card6 == null) {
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
      ConstraintLayout layoutBottomSheet = rootView.findViewById(id);
      if (layoutBottomSheet == null) {
        break missingId;
      }

      id = R.id.overlay_pin_display;
      View overlayPinDisplay = rootView.findViewById(id);
      if (overlayPinDisplay == null) {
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

      id = R.id.pin_5;
      TextView pin5 = rootView.findViewById(id);
      if (pin5 == null) {
        break missingId;
      }

      id = R.id.pin_6;
      TextView pin6 = rootView.findViewById(id);
      if (pin6 == null) {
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

      id = R.id.text_resend_code;
      TextView textResendCode = rootView.findViewById(id);
      if (textResendCode == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = rootView.findViewById(id);
      if (textTitle == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException when the view passed to bind is not a
      // ConstraintLayout, even if all child views were found.
      return new FragmentAccountVerificationBinding((ConstraintLayout) rootView, buttonBack,
          buttonSubmit, card1, card2, card3, card4, card5, card6, coordinatorLayout,
          invisibleEditText, layoutBottomSheet, overlayPinDisplay, pin1, pin2, pin3, pin4, pin5,
          pin6, textDescription, textErrorMessage, textResendCode, textTitle);
    }
    // getResourceName gives the full package:type/name of the failing id for the message; this
    // String is separate from the block label of the same name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
