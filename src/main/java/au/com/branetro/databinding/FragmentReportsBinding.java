/*
 * Binds the reports settings screen, rooted at a LinearLayout, to typed references for its
 * layouts, two switches and their text views. bind looks up each child by resource id in a fixed
 * order. Only when all are found does it pass them to the private constructor, which stores them
 * in final fields that getRoot and callers read. The first missing child stops the lookups and
 * raises a NullPointerException naming that child's resource, so a partially bound object is never
 * returned.
 */
package au.com.branetro.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import au.com.branetro.R;

import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Instances come only from bind, so every public field refers to a view that was present when the
 * tree was bound; the object holds no other state.
 */
public final class FragmentReportsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout layoutEmailReports;

  @NonNull
  public final LinearLayout layoutSchoolCommunitySharing;

  @NonNull
  public final LinearLayout layoutTrackUsage;

  @NonNull
  public final SwitchMaterial switchSchoolCommunitySharing;

  @NonNull
  public final SwitchMaterial switchWeeklyEmailReports;

  @NonNull
  public final TextView textEmailReports;

  @NonNull
  public final TextView textSchoolCommunitySharing;

  @NonNull
  public final TextView textSchoolCommunitySharingDetails;

  @NonNull
  public final TextView textSchoolCommunitySharingHelpUrl;

  @NonNull
  public final TextView textTrackUsageDetails;

  @NonNull
  public final TextView textTrackUsageHelpUrl;

  /**
   * Many parameters share the TextView or LinearLayout type, so the argument order at the call in
   * bind must match this list exactly. A mismatch would compile and put views in the wrong fields.
   */
  private FragmentReportsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout layoutEmailReports,
      @NonNull LinearLayout layoutSchoolCommunitySharing, @NonNull LinearLayout layoutTrackUsage,
      @NonNull SwitchMaterial switchSchoolCommunitySharing,
      @NonNull SwitchMaterial switchWeeklyEmailReports, @NonNull TextView textEmailReports,
      @NonNull TextView textSchoolCommunitySharing,
      @NonNull TextView textSchoolCommunitySharingDetails,
      @NonNull TextView textSchoolCommunitySharingHelpUrl,
      @NonNull TextView textTrackUsageDetails, @NonNull TextView textTrackUsageHelpUrl) {
    this.rootView = rootView;
    this.layoutEmailReports = layoutEmailReports;
    this.layoutSchoolCommunitySharing = layoutSchoolCommunitySharing;
    this.layoutTrackUsage = layoutTrackUsage;
    this.switchSchoolCommunitySharing = switchSchoolCommunitySharing;
    this.switchWeeklyEmailReports = switchWeeklyEmailReports;
    this.textEmailReports = textEmailReports;
    this.textSchoolCommunitySharing = textSchoolCommunitySharing;
    this.textSchoolCommunitySharingDetails = textSchoolCommunitySharingDetails;
    this.textSchoolCommunitySharingHelpUrl = textSchoolCommunitySharingHelpUrl;
    this.textTrackUsageDetails = textTrackUsageDetails;
    this.textTrackUsageHelpUrl = textTrackUsageHelpUrl;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * rootView must be the top LinearLayout of this screen, because findViewById searches only it
   * and its descendants, and the final step casts it to LinearLayout.
   */
  @NonNull
  public static FragmentReportsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    missingId: {
      // When several views are missing, the earliest in this sequence is reported. For instance,
      // with both layout_track_usage and text_email_reports absent, the message names
      // layout_track_usage.
      id = R.id.layout_email_reports;
      LinearLayout layoutEmailReports = rootView.findViewById(id);
      if (layoutEmailReports == null) {
        break missingId;
      }

      id = R.id.layout_school_community_sharing;
      LinearLayout layoutSchoolCommunitySharing = rootView.findViewById(id);
      if (layoutSchoolCommunitySharing == null) {
        break missingId;
      }

      id = R.id.layout_track_usage;
      LinearLayout layoutTrackUsage = rootView.findViewById(id);
      if (layoutTrackUsage == null) {
        break missingId;
      }

      id = R.id.switch_school_community_sharing;
      // The local's type drives the cast inside findViewById, so a view here that is not a
      // SwitchMaterial throws ClassCastException instead of reaching the missing view path.
      SwitchMaterial switchSchoolCommunitySharing = rootView.findViewById(id);
      if (switchSchoolCommunitySharing == null) {
        break missingId;
      }

      id = R.id.switch_weekly_email_reports;
      SwitchMaterial switchWeeklyEmailReports = rootView.findViewById(id);
      if (switchWeeklyEmailReports == null) {
        break missingId;
      }

      id = R.id.text_email_reports;
      TextView textEmailReports = rootView.findViewById(id);
      if (textEmailReports == null) {
        break missingId;
      }

      id = R.id.text_school_community_sharing;
      TextView textSchoolCommunitySharing = rootView.findViewById(id);
      if (textSchoolCommunitySharing == null) {
        break missingId;
      }

      id = R.id.text_school_community_sharing_details;
      TextView textSchoolCommunitySharingDetails = rootView.findViewById(id);
      if (textSchoolCommunitySharingDetails == null) {
        break missingId;
      }

      id = R.id.text_school_community_sharing_help_url;
      TextView textSchoolCommunitySharingHelpUrl = rootView.findViewById(id);
      if (textSchoolCommunitySharingHelpUrl == null) {
        break missingId;
      }

      id = R.id.text_track_usage_details;
      TextView textTrackUsageDetails = rootView.findViewById(id);
      if (textTrackUsageDetails == null) {
        break missingId;
      }

      id = R.id.text_track_usage_help_url;
      TextView textTrackUsageHelpUrl = rootView.findViewById(id);
      if (textTrackUsageHelpUrl == null) {
        break missingId;
      }

      // Reached only after all eleven lookups succeed. The LinearLayout cast here fails with
      // ClassCastException if the root is of another type.
      return new FragmentReportsBinding((LinearLayout) rootView, layoutEmailReports,
          layoutSchoolCommunitySharing, layoutTrackUsage, switchSchoolCommunitySharing,
          switchWeeklyEmailReports, textEmailReports, textSchoolCommunitySharing,
          textSchoolCommunitySharingDetails, textSchoolCommunitySharingHelpUrl,
          textTrackUsageDetails, textTrackUsageHelpUrl);
    }
    // id still holds the failed lookup's id, and getResourceName expands it into
    // package:type/entry form, so the exception text names exactly which element is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
