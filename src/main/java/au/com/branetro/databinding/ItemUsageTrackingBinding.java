/*
 * Binds a usage-tracking row whose top view is a ConstraintLayout holding a name label and a
 * Material switch. bind finds both views under an already-inflated root and returns the binding,
 * or throws naming the first id that is missing.
 */
package au.com.branetro.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import au.com.branetro.R;

import com.google.android.material.switchmaterial.SwitchMaterial;

public final class ItemUsageTrackingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final SwitchMaterial switchUsageTracking;

  @NonNull
  public final TextView textName;

  private ItemUsageTrackingBinding(@NonNull ConstraintLayout rootView,
      @NonNull SwitchMaterial switchUsageTracking, @NonNull TextView textName) {
    this.rootView = rootView;
    this.switchUsageTracking = switchUsageTracking;
    this.textName = textName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemUsageTrackingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.switch_usage_tracking;
      SwitchMaterial switchUsageTracking = rootView.findViewById(id);
      if (switchUsageTracking == null) {
        break missingId;
      }

      id = R.id.text_name;
      TextView textName = rootView.findViewById(id);
      if (textName == null) {
        break missingId;
      }

      // The switch is looked up first, so when both views are absent the message names
      // switch_usage_tracking; a root that is not a ConstraintLayout throws ClassCastException
      // here.
      return new ItemUsageTrackingBinding((ConstraintLayout) rootView, switchUsageTracking,
          textName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
