/*
 * Binds one list item showing a selectable child, whose top view is a MaterialCardView with a
 * selection button, a profile image and two text lines. inflate builds the item from its layout
 * and hands the new root to bind. bind finds the four views and either constructs the binding or
 * throws naming the first missing id.
 */
package au.com.branetro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import au.com.branetro.R;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemLinkChildBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final FloatingActionButton fabSelected;

  @NonNull
  public final ShapeableImageView imageProfile;

  @NonNull
  public final TextView textPrimary;

  @NonNull
  public final TextView textSecondary;

  private ItemLinkChildBinding(@NonNull MaterialCardView rootView,
      @NonNull FloatingActionButton fabSelected, @NonNull ShapeableImageView imageProfile,
      @NonNull TextView textPrimary, @NonNull TextView textSecondary) {
    this.rootView = rootView;
    this.fabSelected = fabSelected;
    this.imageProfile = imageProfile;
    this.textPrimary = textPrimary;
    this.textSecondary = textSecondary;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Passes parent to the inflater so the item's layout params are built for that parent type, but
   * always passes false to attach.
   */
  @NonNull
  public static ItemLinkChildBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent, boolean attachToParent) {
    // With attach set to true, LayoutInflater.inflate returns the parent instead of the new item,
    // so bind would search the wrong view; attaching is therefore done by hand below.
    View root = inflater.inflate(R.layout.item_link_child, parent, false);
    if (attachToParent) {
      // Adds the item only when asked; with false, the caller keeps the job of adding it, as list
      // adapters that leave attaching to the list need.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLinkChildBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fab_selected;
      FloatingActionButton fabSelected = rootView.findViewById(id);
      if (fabSelected == null) {
        break missingId;
      }

      id = R.id.image_profile;
      ShapeableImageView imageProfile = rootView.findViewById(id);
      if (imageProfile == null) {
        break missingId;
      }

      id = R.id.text_primary;
      TextView textPrimary = rootView.findViewById(id);
      if (textPrimary == null) {
        break missingId;
      }

      id = R.id.text_secondary;
      TextView textSecondary = rootView.findViewById(id);
      if (textSecondary == null) {
        break missingId;
      }

      // Casts the root to MaterialCardView after all four lookups succeed; any other root type
      // throws ClassCastException here.
      return new ItemLinkChildBinding((MaterialCardView) rootView, fabSelected, imageProfile,
          textPrimary, textSecondary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
