/*
 * Wraps the views of the activity_biometric_auth layout in one object, so callers reach the
 * button, the fingerprint image, the password field and its wrapper, and three text views through
 * typed final fields. Both inflate overloads end in bind. bind looks up each required view by id
 * under the given root and passes them all to the private constructor, so an instance exists only
 * once every view was found. A missing view stops binding with a NullPointerException that names
 * the resource id, and getRoot returns the root that was passed to bind.
 */
package au.com.branetro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import au.com.branetro.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityBiometricAuthBinding implements ViewBinding {
  /**
   * Kept private and handed out through getRoot, as ViewBinding requires; it is the same view
   * given to bind, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton buttonAuthenticate;

  @NonNull
  public final ImageView imageFingerprint;

  @NonNull
  public final TextInputEditText inputPassword;

  @NonNull
  public final TextInputLayout layoutInputPassword;

  @NonNull
  public final TextView textSubtitle1;

  @NonNull
  public final TextView textSubtitle2;

  @NonNull
  public final TextView textTitle;

  /**
   * Private, so bind is the only way to build an instance; the constructor stores references
   * without checks because bind has already found every view.
   */
  private ActivityBiometricAuthBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton buttonAuthenticate, @NonNull ImageView imageFingerprint,
      @NonNull TextInputEditText inputPassword, @NonNull TextInputLayout layoutInputPassword,
      @NonNull TextView textSubtitle1, @NonNull TextView textSubtitle2,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.buttonAuthenticate = buttonAuthenticate;
    this.imageFingerprint = imageFingerprint;
    this.inputPassword = inputPassword;
    this.layoutInputPassword = layoutInputPassword;
    this.textSubtitle1 = textSubtitle1;
    this.textSubtitle2 = textSubtitle2;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBiometricAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the layout root gets no parent layout params and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBiometricAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is always false here and the view is added by hand below, so bind always receives
    // the layout root itself rather than the parent; when attachToParent is true, parent must be
    // non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_biometric_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBiometricAuthBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // id is set before each lookup so that after a break it holds the id that failed; if
    // imageFingerprint and text_title are both absent, the message names imageFingerprint because
    // it is checked first.
    missingId: {
      id = R.id.buttonAuthenticate;
      MaterialButton buttonAuthenticate = rootView.findViewById(id);
      if (buttonAuthenticate == null) {
        break missingId;
      }

      id = R.id.imageFingerprint;
      ImageView imageFingerprint = rootView.findViewById(id);
      if (imageFingerprint == null) {
        break missingId;
      }

      id = R.id.inputPassword;
      TextInputEditText inputPassword = rootView.findViewById(id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.layoutInputPassword;
      TextInputLayout layoutInputPassword = rootView.findViewById(id);
      if (layoutInputPassword == null) {
        break missingId;
      }

      id = R.id.text_subtitle_1;
      TextView textSubtitle1 = rootView.findViewById(id);
      if (textSubtitle1 == null) {
        break missingId;
      }

      id = R.id.text_subtitle_2;
      TextView textSubtitle2 = rootView.findViewById(id);
      if (textSubtitle2 == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = rootView.findViewById(id);
      if (textTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root view is not a ConstraintLayout, even
      // after every child view was found.
      return new ActivityBiometricAuthBinding((ConstraintLayout) rootView, buttonAuthenticate,
          imageFingerprint, inputPassword, layoutInputPassword, textSubtitle1, textSubtitle2,
          textTitle);
    }
    // This local String shares its name with the block label, which Java keeps in a separate
    // namespace; getResourceName turns the int id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
