/*
 * Binds the sign-in screen's view tree, rooted at a ConstraintLayout, to typed references for its
 * back and submit controls, its email and password fields with their input layouts, and its text
 * views. bind finds each child by resource id in a fixed order and calls the private constructor
 * only after all twelve are found. The first absent child ends the search and throws with its
 * resource name. getRoot returns the bound root.
 */
package au.com.branetro.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import au.com.branetro.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Every field is final and set once from bind's lookups, so each stored reference stays tied to
 * the tree it was bound from.
 */
public final class FragmentSignInBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView buttonBack;

  @NonNull
  public final Button buttonSubmit;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final TextInputEditText editTextEmail;

  @NonNull
  public final TextInputEditText editTextPassword;

  @NonNull
  public final TextInputLayout inputLayoutEmail;

  @NonNull
  public final TextInputLayout inputLayoutPassword;

  @NonNull
  public final ConstraintLayout layoutBottomSheet;

  @NonNull
  public final TextView textCreateAccount;

  @NonNull
  public final TextView textForgotPassword;

  @NonNull
  public final TextView textSignUp;

  @NonNull
  public final TextView textTitle;

  /**
   * Private, leaving bind as the only factory. The edit texts and input layouts arrive as
   * same-typed pairs, so the call in bind must keep each one in its matching position or the email
   * and password views would be swapped without a compile error.
   */
  private FragmentSignInBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView buttonBack,
      @NonNull Button buttonSubmit, @NonNull CoordinatorLayout coordinatorLayout,
      @NonNull TextInputEditText editTextEmail, @NonNull TextInputEditText editTextPassword,
      @NonNull TextInputLayout inputLayoutEmail, @NonNull TextInputLayout inputLayoutPassword,
      @NonNull ConstraintLayout layoutBottomSheet, @NonNull TextView textCreateAccount,
      @NonNull TextView textForgotPassword, @NonNull TextView textSignUp,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonSubmit = buttonSubmit;
    this.coordinatorLayout = coordinatorLayout;
    this.editTextEmail = editTextEmail;
    this.editTextPassword = editTextPassword;
    this.inputLayoutEmail = inputLayoutEmail;
    this.inputLayoutPassword = inputLayoutPassword;
    this.layoutBottomSheet = layoutBottomSheet;
    this.textCreateAccount = textCreateAccount;
    this.textForgotPassword = textForgotPassword;
    this.textSignUp = textSignUp;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Searches only rootView and its descendants, so the caller must pass the sign-in layout's own
   * root. Ids such as button_back, layout_bottom_sheet and text_title are also used by the plan
   * selection binding, so each binding resolves them only within the tree it is given.
   */
  @NonNull
  public static FragmentSignInBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      // Order decides which view is named on failure: with both button_back and text_title
      // missing, the break at button_back comes first and that id is reported.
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

      // Typed as TextInputEditText, so a plain EditText under this id fails with
      // ClassCastException rather than with the missing view message.
      id = R.id.edit_text_email;
      TextInputEditText editTextEmail = rootView.findViewById(id);
      if (editTextEmail == null) {
        break missingId;
      }

      id = R.id.edit_text_password;
      TextInputEditText editTextPassword = rootView.findViewById(id);
      if (editTextPassword == null) {
        break missingId;
      }

      id = R.id.input_layout_email;
      TextInputLayout inputLayoutEmail = rootView.findViewById(id);
      if (inputLayoutEmail == null) {
        break missingId;
      }

      id = R.id.input_layout_password;
      TextInputLayout inputLayoutPassword = rootView.findViewById(id);
      if (inputLayoutPassword == null) {
        break missingId;
      }

      id = R.id.layout_bottom_sheet;
      ConstraintLayout layoutBottomSheet = rootView.findViewById(id);
      if (layoutBottomSheet == null) {
        break missingId;
      }

      id = R.id.text_create_account;
      TextView textCreateAccount = rootView.findViewById(id);
      if (textCreateAccount == null) {
        break missingId;
      }

      id = R.id.text_forgot_password;
      TextView textForgotPassword = rootView.findViewById(id);
      if (textForgotPassword == null) {
        break missingId;
      }

      id = R.id.text_sign_up;
      TextView textSignUp = rootView.findViewById(id);
      if (textSignUp == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = rootView.findViewById(id);
      if (textTitle == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeed. The ConstraintLayout cast of rootView
      // happens here and throws ClassCastException for a root of another type.
      return new FragmentSignInBinding((ConstraintLayout) rootView, buttonBack, buttonSubmit,
          coordinatorLayout, editTextEmail, editTextPassword, inputLayoutEmail, inputLayoutPassword,
          layoutBottomSheet, textCreateAccount, textForgotPassword, textSignUp, textTitle);
    }
    // id is left at the lookup that broke out, so getResourceName yields that view's full
    // package:type/entry name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
