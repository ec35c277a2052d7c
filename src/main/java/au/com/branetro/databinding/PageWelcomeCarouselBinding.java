/*
 * Holds typed references to the views of the page_welcome_carousel layout so callers can reach
 * them without their own lookups. inflate builds the view tree from that layout, optionally adds
 * it to the parent, then passes it to bind, which finds each required child by ID and constructs
 * the binding. The root ConstraintLayout is returned by getRoot and also exposed as layoutContent.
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

/**
 * A view binding class for the page_welcome_carousel layout file.
 */
public final class PageWelcomeCarouselBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView image;

  @NonNull
  public final ConstraintLayout layoutContent;

  @NonNull
  public final TextView textBody;

  @NonNull
  public final TextView textTitle;

  private PageWelcomeCarouselBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView image,
      @NonNull ConstraintLayout layoutContent, @NonNull TextView textBody,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.image = image;
    this.layoutContent = layoutContent;
    this.textBody = textBody;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageWelcomeCarouselBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the root afterwards, so when attachToParent is true, parent
    // must be non-null or addView fails.
    View root = inflater.inflate(R.layout.page_welcome_carousel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageWelcomeCarouselBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the ID it is about to look up, so breaking out of this block on a null
    // result leaves id naming the missing view.
    missingId: {
      id = R.id.image;
      ImageView image = rootView.findViewById(R.id.image);
      if (image == null) {
        break missingId;
      }

      // layoutContent is the root itself, cast without any lookup, so a root that is not a
      // ConstraintLayout throws ClassCastException here.
      ConstraintLayout layoutContent = (ConstraintLayout) rootView;

      id = R.id.textBody;
      TextView textBody = rootView.findViewById(R.id.textBody);
      if (textBody == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = rootView.findViewById(R.id.textTitle);
      if (textTitle == null) {
        break missingId;
      }

      return new PageWelcomeCarouselBinding((ConstraintLayout) rootView, image, layoutContent,
          textBody, textTitle);
    }
    // Turns the numeric ID into its resource name so the exception message says which view was
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
