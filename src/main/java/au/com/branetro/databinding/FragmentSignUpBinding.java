/*
 * Holds typed references to each named view of a sign-up screen whose top view is a
 * ConstraintLayout, so callers read fields instead of repeating lookups. The static bind method is
 * the only way to get an instance. It looks up each view under a given root in a fixed order and
 * stops at the first one that is absent. It then either builds the object through the private
 * constructor or throws with that view's resource name. Every field is final, so a binding stays
 * tied to the one view tree it was built from and must be rebuilt if that tree is replaced.
 */
package au.com.branetro.databinding;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import au.com.branetro.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Implements ViewBinding so that code written against that interface can get the top view through
 * getRoot without knowing this class's fields.
 */
public final class FragmentSignUpBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot; it is the same object that was passed to bind, after
   * a cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AutoCompleteTextView autoCompleteTextViewCountry;

  @NonNull
  public final ImageView buttonBack;

  @NonNull
  public final Button buttonSubmit;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final TextInputEditText editTextEmail;

  @NonNull
  public final TextInputEditText editTextFirstName;

  @NonNull
  public final TextInputEditText editTextLastName;

  @NonNull
  public final TextInputEditText editTextPassword;

  @NonNull
  public final TextInputEditText editTextPasswordConfirm;

  @NonNull
  public final TextInputLayout inputLayoutCountry;

  @NonNull
  public final TextInputLayout inputLayoutEmail;

  @NonNull
  public final TextInputLayout inputLayoutFirstName;

  @NonNull
  public final TextInputLayout inputLayoutLastName;

  @NonNull
  public final TextInputLayout inputLayoutPassword;

  @NonNull
  public final TextInputLayout inputLayoutPasswordConfirm;

  @NonNull
  public final ScrollView layoutBottomSheet;

  @NonNull
  public final ConstraintLayout layoutContent;

  @NonNull
  public final TextView textEmailSignIn;

  @NonNull
  public final TextView textSignIn;

  @NonNull
  public final TextView textTitle;

  /**
   * Private so that bind, which has already null-checked every view, is the only path that creates
   * an instance; it stores each argument unchanged and checks nothing itself.
   */
  private FragmentSignUpBinding(@NonNull ConstraintLayout rootView,
      @NonNull AutoCompleteTextView autoCompleteTextViewCountry, @NonNull ImageView buttonBack,
      @NonNull Button buttonSubmit, @NonNull CoordinatorLayout coordinatorLayout,
      @NonNull TextInputEditText editTextEmail, @NonNull TextInputEditText editTextFirstName,
      @NonNull TextInputEditText editTextLastName, @NonNull TextInputEditText editTextPassword,
      @NonNull TextInputEditText editTextPasswordConfirm, @NonNull TextInputLayout inputLayoutCountry,
      @NonNull TextInputLayout inputLayoutEmail, @NonNull TextInputLayout inputLayoutFirstName,
      @NonNull TextInputLayout inputLayoutLastName, @NonNull TextInputLayout inputLayoutPassword,
      @NonNull TextInputLayout inputLayoutPasswordConfirm, @NonNull ScrollView layoutBottomSheet,
      @NonNull ConstraintLayout layoutContent, @NonNull TextView textEmailSignIn,
      @NonNull TextView textSignIn, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.autoCompleteTextViewCountry = autoCompleteTextViewCountry;
    this.buttonBack = buttonBack;
    this.buttonSubmit = buttonSubmit;
    this.coordinatorLayout = coordinatorLayout;
    this.editTextEmail = editTextEmail;
    this.editTextFirstName = editTextFirstName;
    this.editTextLastName = editTextLastName;
    this.editTextPassword = editTextPassword;
    this.editTextPasswordConfirm = editTextPasswordConfirm;
    this.inputLayoutCountry = inputLayoutCountry;
    this.inputLayoutEmail = inputLayoutEmail;
    this.inputLayoutFirstName = inputLayoutFirstName;
    this.inputLayoutLastName = inputLayoutLastName;
    this.inputLayoutPassword = inputLayoutPassword;
    this.inputLayoutPasswordConfirm = inputLayoutPasswordConfirm;
    this.layoutBottomSheet = layoutBottomSheet;
    this.layoutContent = layoutContent;
    this.textEmailSignIn = textEmailSignIn;
    this.textSignIn = textSignIn;
    this.textTitle = textTitle;
  }

  /**
   * Narrows the ViewBinding return type to ConstraintLayout so callers can use layout-specific
   * methods without a cast; it returns the stored root and does not look anything up again.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Needs a view that is already inflated, because this class has no inflate method. findViewById
   * searches the given view and its descendants, so every view must sit inside rootView's tree;
   * siblings and parents are never reached.
   */
  @NonNull
  public static FragmentSignUpBinding bind(@NonNull View rootView) {
    // Each step writes the id it is about to look up here before the lookup, so when a break
    // leaves the block this variable names exactly the view that was missing. Its first assignment
    // comes at once, which satisfies Java's definite-assignment rule for its use after the block.
    int id;
    // The labelled block lets any failed lookup jump straight to the error code below with a
    // single break instead of twenty nested checks; only the return inside the block avoids the
    // throw.
    missingId: {
      id = R.id.auto_complete_text_view_country;
      // findViewById is generic, so its result is assigned straight to the declared widget type; a
      // view that has this id but a different class throws ClassCastException here, not at the
      // null check.
      AutoCompleteTextView autoCompleteTextViewCountry = rootView.findViewById(id);
      // Checks run in field order, so only the first absent view is reported; if both button_back
      // and text_title are missing, the message names button_back and text_title is never looked
      // up.
      if (autoCompleteTextViewCountry == null) {
        break missingId;
      }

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

      id = R.id.edit_text_email;
      TextInputEditText editTextEmail = rootView.findViewById(id);
      if (editTextEmail == null) {
        break missingId;
      }

      id = R.id.edit_text_first_name;
      TextInputEditText editTextFirstName = rootView.findViewById(id);
      if (editTextFirstName == null) {
        break missingId;
      }

      id = R.id.edit_text_last_name;
      TextInputEditText editTextLastName = rootView.findViewById(id);
      if (editTextLastName == null) {
        break missingId;
      }

      id = R.id.edit_text_password;
      TextInputEditText editTextPassword = rootView.findViewById(id);
      if (editTextPassword == null) {
        break missingId;
      }

      id = R.id.edit_text_password_confirm;
      TextInputEditText editTextPasswordConfirm = rootView.findViewById(id);
      if (editTextPasswordConfirm == null) {
        break missingId;
      }

      id = R.id.input_layout_country;
      TextInputLayout inputLayoutCountry = rootView.findViewById(id);
      if (inputLayoutCountry == null) {
        break missingId;
      }

      id = R.id.input_layout_email;
      TextInputLayout inputLayoutEmail = rootView.findViewById(id);
      if (inputLayoutEmail == null) {
        break missingId;
      }

      id = R.id.input_layout_first_name;
      TextInputLayout inputLayoutFirstName = rootView.findViewById(id);
      if (inputLayoutFirstName == null) {
        break missingId;
      }

      id = R.id.input_layout_last_name;
      TextInputLayout inputLayoutLastName = rootView.findViewById(id);
      if (inputLayoutLastName == null) {
        break missingId;
      }

      id = R.id.input_layout_password;
      TextInputLayout inputLayoutPassword = rootView.findViewById(id);
      if (inputLayoutPassword == null) {
        break missingId;
      }

      id = R.id.input_layout_password_confirm;
      TextInputLayout inputLayoutPasswordConfirm = rootView.findViewById(id);
      if (inputLayoutPasswordConfirm == null) {
        break missingId;
      }

      id = R.id.layout_bottom_sheet;
      ScrollView layoutBottomSheet = rootView.findViewById(id);
      if (layoutBottomSheet == null) {
        break missingId;
      }

      id = R.id.layout_content;
      ConstraintLayout layoutContent = rootView.findViewById(id);
      if (layoutContent == null) {
        break missingId;
      }

      id = R.id.text_email_sign_in;
      TextView textEmailSignIn = rootView.findViewById(id);
      if (textEmailSignIn == null) {
        break missingId;
      }

      id = R.id.text_sign_in;
      TextView textSignIn = rootView.findViewById(id);
      if (textSignIn == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = rootView.findViewById(id);
      if (textTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a ConstraintLayout, and it
      // happens only after all twenty lookups have succeeded.
      return new FragmentSignUpBinding((ConstraintLayout) rootView, autoCompleteTextViewCountry,
          buttonBack, buttonSubmit, coordinatorLayout, editTextEmail, editTextFirstName,
          editTextLastName, editTextPassword, editTextPasswordConfirm, inputLayoutCountry,
          inputLayoutEmail, inputLayoutFirstName, inputLayoutLastName, inputLayoutPassword,
          inputLayoutPasswordConfirm, layoutBottomSheet, layoutContent, textEmailSignIn, textSignIn,
          textTitle);
    }
    // Turns the numeric id into its full resource name in package:type/entry form; with
    // button_submit missing, for example, the name ends in id/button_submit instead of showing a
    // bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here rather than returning null means a caller never receives a binding with a null
    // field; concat appends the name to the fixed prefix.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
