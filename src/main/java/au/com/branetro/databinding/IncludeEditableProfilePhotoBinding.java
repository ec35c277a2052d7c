/*
 * Binds a reusable profile-photo block whose top view is a LinearLayout holding an icon, a
 * circular image and a label. bind finds the three views in order under the given root and returns
 * a binding, or throws naming the first id that is missing. There is no inflate method, so the
 * block must already be in the view tree.
 */
package au.com.branetro.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import au.com.branetro.R;

import com.branetro.view.CircularImageView;

public final class IncludeEditableProfilePhotoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView profilePhotoIcon;

  @NonNull
  public final CircularImageView profilePhotoImage;

  @NonNull
  public final TextView profilePhotoLabel;

  private IncludeEditableProfilePhotoBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView profilePhotoIcon, @NonNull CircularImageView profilePhotoImage,
      @NonNull TextView profilePhotoLabel) {
    this.rootView = rootView;
    this.profilePhotoIcon = profilePhotoIcon;
    this.profilePhotoImage = profilePhotoImage;
    this.profilePhotoLabel = profilePhotoLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeEditableProfilePhotoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.profile_photo_icon;
      ImageView profilePhotoIcon = rootView.findViewById(id);
      if (profilePhotoIcon == null) {
        break missingId;
      }

      id = R.id.profile_photo_image;
      // The lookup result is assigned to CircularImageView, so the view with this id must be that
      // class or a subclass, or ClassCastException is thrown here.
      CircularImageView profilePhotoImage = rootView.findViewById(id);
      if (profilePhotoImage == null) {
        break missingId;
      }

      id = R.id.profile_photo_label;
      TextView profilePhotoLabel = rootView.findViewById(id);
      if (profilePhotoLabel == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all three views are found, so a wrong root
      // type fails here rather than with the missing-view message.
      return new IncludeEditableProfilePhotoBinding((LinearLayout) rootView, profilePhotoIcon,
          profilePhotoImage, profilePhotoLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
