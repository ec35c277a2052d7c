/*
 * Wraps a screen whose top view is a LinearLayout holding one RecyclerView, giving typed access to
 * both. bind finds the list under the given root and either builds the binding or throws with the
 * missing id's name. There is no inflate method, so callers must pass an already-inflated view.
 */
package au.com.branetro.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import au.com.branetro.R;

public final class FragmentUsageTrackingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentUsageTrackingBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUsageTrackingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.recyclerView;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      return new FragmentUsageTrackingBinding((LinearLayout) rootView, recyclerView);
    }
    // There is only one lookup, so on this path id always holds R.id.recyclerView; if the list is
    // found, the cast above throws ClassCastException for any root that is not a LinearLayout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
