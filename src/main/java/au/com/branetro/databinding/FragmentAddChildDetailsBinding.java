/*
 * Binds the 15 child views of a form layout into final fields: two buttons, three
 * TextInputEditText fields with three TextInputLayout wrappers and three label TextViews, plus a
 * coordinator, a bottom-sheet container and two more TextViews. bind takes a root that is already
 * inflated and looks up each view by id in a fixed order. It builds the instance through the
 * private constructor only when every lookup has succeeded. The first missing id ends the walk
 * with a NullPointerException naming it, and getRoot returns the root cast to ConstraintLayout.
 */
package au.com.branetro.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import au.com.branetro.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class FragmentAddChildDetailsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The two MaterialButton fields have distinct ids and are looked up separately, so a layout that
   * has only one of them fails binding.
   */
  @NonNull
  public final MaterialButton buttonSaveAndAddAnotherChild;

  @NonNull
  public final MaterialButton buttonSaveAndContinue;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  /**
   * Each edit text and the TextInputLayout of the matching name are found by separate ids; bind
   * does not check that the layout actually wraps the edit text.
   */
  @NonNull
  public final TextInputEditText editTextDateOfBirth;

  @NonNull
  public final TextInputEditText editTextFirstName;

  @NonNull
  public final TextInputEditText editTextLastName;

  @NonNull
  public final TextInputLayout inputLayoutDateOfBirth;

  @NonNull
  public final TextInputLayout inputLayoutFirstName;

  @NonNull
  public final TextInputLayout inputLayoutLastName;

  /**
   * The label TextViews are bound independently of the input fields they sit beside.
   */
  @NonNull
  public final TextView labelDateOfBirth;

  @NonNull
  public final TextView labelFirstName;

  @NonNull
  public final TextView labelLastName;

  /**
   * Typed ConstraintLayout here, while FragmentAssignPinBinding binds an id of the same name as a
   * LinearLayout, so each binding depends on the class used in its own layout.
   */
  @NonNull
  public final ConstraintLayout layoutBottomSheet;

  @NonNull
  public final TextView textSkip;

  @NonNull
  public final TextView textTitle;

  /**
   * Parameters follow the order of the lookups in bind; several share a type, so reordering them
   * here without changing the call would compile and assign the wrong views.
   */
  private FragmentAddChildDetailsBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton buttonSaveAndAddAnotherChild,
      @NonNull MaterialButton buttonSaveAndContinue,
      @NonNull CoordinatorLayout coordinatorLayout,
      @NonNull TextInputEditText editTextDateOfBirth,
      @NonNull TextInputEditText editTextFirstName, @NonNull TextInputEditText editTextLastName,
      @NonNull TextInputLayout inputLayoutDateOfBirth,
      @NonNull TextInputLayout inputLayoutFirstName, @NonNull TextInputLayout inputLayoutLastName,
      @NonNull TextView labelDateOfBirth, @NonNull TextView labelFirstName,
      @NonNull TextView labelLastName, @NonNull ConstraintLayout layoutBottomSheet,
      @NonNull TextView textSkip, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonSaveAndAddAnotherChild = buttonSaveAndAddAnotherChild;
    this.buttonSaveAndContinue = buttonSaveAndContinue;
    this.coordinatorLayout = coordinatorLayout;
    this.editTextDateOfBirth = editTextDateOfBirth;
    this.editTextFirstName = editTextFirstName;
    this.editTextLastName = editTextLastName;
    this.inputLayoutDateOfBirth = inputLayoutDateOfBirth;
    this.inputLayoutFirstName = inputLayoutFirstName;
    this.inputLayoutLastName = inputLayoutLastName;
    this.labelDateOfBirth = labelDateOfBirth;
    this.labelFirstName = labelFirstName;
    this.labelLastName = labelLastName;
    this.layoutBottomSheet = layoutBottomSheet;
    this.textSkip = textSkip;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddChildDetailsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The labeled block lets any failed lookup jump straight to the error code with id still set;
    // a missing label_first_name, for example, leaves id at that value even though the fields
    // checked before it were found.
    missingId: {
      id = R.id.button_save_and_add_another_child;
      MaterialButton buttonSaveAndAddAnotherChild = rootView.findViewById(id);
      if (buttonSaveAndAddAnotherChild == null) {
        break missingId;
      }

      id = R.id.button_save_and_continue;
      MaterialButton buttonSaveAndContinue = rootView.findViewById(id);
      if (buttonSaveAndContinue == null) {
        break missingId;
      }

      id = R.id.coordinatorLayout;
      CoordinatorLayout coordinatorLayout = rootView.findViewById(id);
      if (coordinatorLayout == null) {
        break missingId;
      }

      id = R.id.edit_text_date_of_birth;
      TextInputEditText editTextDateOfBirth = rootView.findViewById(id);
      if (editTextDateOfBirth == null) {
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

      id = R.id.input_layout_date_of_birth;
      TextInputLayout inputLayoutDateOfBirth = rootView.findViewById(id);
      if (inputLayoutDateOfBirth == null) {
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

      id = R.id.label_date_of_birth;
      TextView labelDateOfBirth = rootView.findViewById(id);
      if (labelDateOfBirth == null) {
        break missingId;
      }

      id = R.id.label_first_name;
      TextView labelFirstName = rootView.findViewById(id);
      if (labelFirstName == null) {
        break missingId;
      }

      id = R.id.label_last_name;
      TextView labelLastName = rootView.findViewById(id);
      if (labelLastName == null) {
        break missingId;
      }

      id = R.id.layoutBottomSheet;
      ConstraintLayout layoutBottomSheet = rootView.findViewById(id);
      if (layoutBottomSheet == null) {
        break missingId;
      }

      id = R.id.text_skip;
      TextView textSkip = rootView.findViewById(id);
      if (textSkip == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = rootView.findViewById(id);
      if (textTitle == null) {
        break missingId;
      }

      // The ConstraintLayout cast is checked only here, so a root of another class fails only
      // after all 15 child lookups have run.
      return new FragmentAddChildDetailsBinding((ConstraintLayout) rootView,
          buttonSaveAndAddAnotherChild, buttonSaveAndContinue, coordinatorLayout,
          editTextDateOfBirth, editTextFirstName, editTextLastName, inputLayoutDateOfBirth,
          inputLayoutFirstName, inputLayoutLastName, labelDateOfBirth, labelFirstName,
          labelLastName, layoutBottomSheet, textSkip, textTitle);
    }
    // The message joins a fixed prefix with the resource name of the failing id, which includes
    // its package, type and entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
