/*
 * Binds a date-of-birth input row whose top view is a LinearLayout holding a TextInputLayout and
 * its edit text. inflate creates the row from its layout and passes the new root to bind. bind
 * finds the two views and returns the binding, or throws naming the missing id.
 */
package au.com.branetro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import au.com.branetro.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ItemLinkChildDateOfBirthBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText editTextBirthDate;

  @NonNull
  public final TextInputLayout layoutInputBirthDate;

  private ItemLinkChildDateOfBirthBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText editTextBirthDate,
      @NonNull TextInputLayout layoutInputBirthDate) {
    this.rootView = rootView;
    this.editTextBirthDate = editTextBirthDate;
    this.layoutInputBirthDate = layoutInputBirthDate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLinkChildDateOfBirthBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // parent is passed only so layout params fit it; attach is always false because inflate would
    // otherwise return parent, which has no birth-date fields as its own root, and bind would then
    // be working from the wrong view.
    View root = inflater.inflate(R.layout.item_link_child_date_of_birth, parent, false);
    if (attachToParent) {
      // Attaching by hand after inflating keeps root pointing at the new row whichever way
      // attachToParent is set.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLinkChildDateOfBirthBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.edit_text_birth_date;
      TextInputEditText editTextBirthDate = rootView.findViewById(id);
      if (editTextBirthDate == null) {
        break missingId;
      }

      id = R.id.layout_input_birth_date;
      TextInputLayout layoutInputBirthDate = rootView.findViewById(id);
      if (layoutInputBirthDate == null) {
        break missingId;
      }

      // If editTextBirthDate is missing, the message names it and layout_input_birth_date is never
      // checked, because the lookups stop at the first failure.
      return new ItemLinkChildDateOfBirthBinding((LinearLayout) rootView, editTextBirthDate,
          layoutInputBirthDate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
