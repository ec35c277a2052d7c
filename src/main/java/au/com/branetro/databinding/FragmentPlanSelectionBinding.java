/*
 * Binds the plan selection screen's view tree to typed, named references, so callers can reach
 * each child without repeated lookups. The static bind method walks the tree once, finding every
 * expected child by its resource id in a fixed order. It then hands all of them to the private
 * constructor, which stores them in final fields. If any child is absent, the walk stops at the
 * first miss and throws with that view's resource name, so no partly filled object is ever
 * returned. Two children are wrapped in nested period selector bindings, and getRoot exposes the
 * top view the tree was bound from.
 */
package au.com.branetro.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import au.com.branetro.R;

import com.google.android.material.card.MaterialCardView;

/**
 * Holds one public final reference per bound child. The fields never change after construction, so
 * an instance stays tied to the one view tree it was built from, and a new tree needs a new bind
 * call.
 */
public final class FragmentPlanSelectionBinding implements ViewBinding {
  /**
   * The view passed to bind, kept privately and returned by getRoot. It is typed as
   * ConstraintLayout because bind casts the incoming view to that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Barrier barrier1;

  @NonNull
  public final Barrier barrier2;

  @NonNull
  public final ImageView buttonBack;

  @NonNull
  public final Button buttonSelect;

  @NonNull
  public final MaterialCardView cardInsights;

  @NonNull
  public final MaterialCardView cardPremium;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final View divider;

  @NonNull
  public final ImageView imageFeature1;

  @NonNull
  public final ImageView imageFeature2;

  @NonNull
  public final ImageView imageFeature3;

  @NonNull
  public final ImageView imageFeature4;

  @NonNull
  public final ImageView imageFeatureInsights1;

  @NonNull
  public final ImageView imageFeatureInsights2;

  @NonNull
  public final ImageView imageFeatureInsights3;

  @NonNull
  public final ImageView imageFeatureInsights4;

  @NonNull
  public final ImageView imageInsightsIcon;

  @NonNull
  public final ImageView imagePremiumIcon;

  @NonNull
  public final ConstraintLayout layoutBottomSheet;

  @NonNull
  public final ScrollView layoutFeatures;

  @NonNull
  public final ConstraintLayout layoutFeaturesInsights;

  @NonNull
  public final ConstraintLayout layoutFeaturesPremium;

  @NonNull
  public final LinearLayout layoutInsightsSelect;

  @NonNull
  public final LinearLayout layoutPremiumSelect;

  /**
   * Not a plain view but a nested binding, built by passing the included monthly selector view to
   * IncludePlanPeriodSelectorBinding.bind, so its children are reached through this object.
   */
  @NonNull
  public final IncludePlanPeriodSelectorBinding layoutSelectMonthly;

  /**
   * Same arrangement as the monthly selector, built from the view found under
   * layout_select_yearly. Both share one binding type, so code written against one also works on
   * the other.
   */
  @NonNull
  public final IncludePlanPeriodSelectorBinding layoutSelectYearly;

  @NonNull
  public final TextView textConditions;

  @NonNull
  public final TextView textFeature1;

  @NonNull
  public final TextView textFeature2;

  @NonNull
  public final TextView textFeature3;

  @NonNull
  public final TextView textFeature4;

  @NonNull
  public final TextView textFeatureInsights1;

  @NonNull
  public final TextView textFeatureInsights2;

  @NonNull
  public final TextView textFeatureInsights3;

  @NonNull
  public final TextView textFeatureInsights4;

  @NonNull
  public final TextView textInsightsIcon1;

  @NonNull
  public final TextView textInsightsIcon2;

  @NonNull
  public final TextView textPremiumIcon1;

  @NonNull
  public final TextView textPremiumIcon2;

  @NonNull
  public final TextView textSubtitle;

  @NonNull
  public final TextView textTitle;

  /**
   * Private, so bind is the only way to obtain an instance and every argument comes from a
   * successful lookup. Many parameters share a type, so the argument order at the call in bind
   * must match this list exactly: a swap would still compile and put views in the wrong fields.
   */
  private FragmentPlanSelectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrier1, @NonNull Barrier barrier2, @NonNull ImageView buttonBack,
      @NonNull Button buttonSelect, @NonNull MaterialCardView cardInsights,
      @NonNull MaterialCardView cardPremium, @NonNull CoordinatorLayout coordinatorLayout,
      @NonNull View divider, @NonNull ImageView imageFeature1, @NonNull ImageView imageFeature2,
      @NonNull ImageView imageFeature3, @NonNull ImageView imageFeature4,
      @NonNull ImageView imageFeatureInsights1, @NonNull ImageView imageFeatureInsights2,
      @NonNull ImageView imageFeatureInsights3, @NonNull ImageView imageFeatureInsights4,
      @NonNull ImageView imageInsightsIcon, @NonNull ImageView imagePremiumIcon,
      @NonNull ConstraintLayout layoutBottomSheet, @NonNull ScrollView layoutFeatures,
      @NonNull ConstraintLayout layoutFeaturesInsights,
      @NonNull ConstraintLayout layoutFeaturesPremium,
      @NonNull LinearLayout layoutInsightsSelect, @NonNull LinearLayout layoutPremiumSelect,
      @NonNull IncludePlanPeriodSelectorBinding layoutSelectMonthly,
      @NonNull IncludePlanPeriodSelectorBinding layoutSelectYearly,
      @NonNull TextView textConditions, @NonNull TextView textFeature1,
      @NonNull TextView textFeature2, @NonNull TextView textFeature3, @NonNull TextView textFeature4,
      @NonNull TextView textFeatureInsights1, @NonNull TextView textFeatureInsights2,
      @NonNull TextView textFeatureInsights3, @NonNull TextView textFeatureInsights4,
      @NonNull TextView textInsightsIcon1, @NonNull TextView textInsightsIcon2,
      @NonNull TextView textPremiumIcon1, @NonNull TextView textPremiumIcon2,
      @NonNull TextView textSubtitle, @NonNull TextView textTitle) {
    // Plain one-to-one assignments; no view is touched or configured here, so building the object
    // changes nothing in the layout.
    this.rootView = rootView;
    this.barrier1 = barrier1;
    this.barrier2 = barrier2;
    this.buttonBack = buttonBack;
    this.buttonSelect = buttonSelect;
    this.cardInsights = cardInsights;
    this.cardPremium = cardPremium;
    this.coordinatorLayout = coordinatorLayout;
    this.divider = divider;
    this.imageFeature1 = imageFeature1;
    this.imageFeature2 = imageFeature2;
    this.imageFeature3 = imageFeature3;
    this.imageFeature4 = imageFeature4;
    this.imageFeatureInsights1 = imageFeatureInsights1;
    this.imageFeatureInsights2 = imageFeatureInsights2;
    this.imageFeatureInsights3 = imageFeatureInsights3;
    this.imageFeatureInsights4 = imageFeatureInsights4;
    this.imageInsightsIcon = imageInsightsIcon;
    this.imagePremiumIcon = imagePremiumIcon;
    this.layoutBottomSheet = layoutBottomSheet;
    this.layoutFeatures = layoutFeatures;
    this.layoutFeaturesInsights = layoutFeaturesInsights;
    this.layoutFeaturesPremium = layoutFeaturesPremium;
    this.layoutInsightsSelect = layoutInsightsSelect;
    this.layoutPremiumSelect = layoutPremiumSelect;
    this.layoutSelectMonthly = layoutSelectMonthly;
    this.layoutSelectYearly = layoutSelectYearly;
    this.textConditions = textConditions;
    this.textFeature1 = textFeature1;
    this.textFeature2 = textFeature2;
    this.textFeature3 = textFeature3;
    this.textFeature4 = textFeature4;
    this.textFeatureInsights1 = textFeatureInsights1;
    this.textFeatureInsights2 = textFeatureInsights2;
    this.textFeatureInsights3 = textFeatureInsights3;
    this.textFeatureInsights4 = textFeatureInsights4;
    this.textInsightsIcon1 = textInsightsIcon1;
    this.textInsightsIcon2 = textInsightsIcon2;
    this.textPremiumIcon1 = textPremiumIcon1;
    this.textPremiumIcon2 = textPremiumIcon2;
    this.textSubtitle = textSubtitle;
    this.textTitle = textTitle;
  }

  /**
   * Returns the same root view that bind received, already narrowed to ConstraintLayout, so call
   * sites need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Looks up every required child beneath rootView and returns either a complete binding or
   * throws. findViewById searches only the given view and its descendants, so rootView must be the
   * top of the plan selection layout itself.
   */
  @NonNull
  public static FragmentPlanSelectionBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // The labeled block lets any failed lookup jump straight to the error path below with one
    // break, skipping the remaining lookups and the constructor call. Only the return at the end
    // of the block leaves the method normally.
    missingId: {
      // Lookup order matters for error reporting: when several views are missing, the first one in
      // this sequence is the one named. For example, if both barrier2 and text_title are absent,
      // the break happens at barrier2 and the message names barrier2.
      id = R.id.barrier1;
      // findViewById takes its return type from the local variable, so a view with this id but an
      // incompatible class fails with a ClassCastException rather than with the missing view
      // message.
      Barrier barrier1 = rootView.findViewById(id);
      if (barrier1 == null) {
        break missingId;
      }

      id = R.id.barrier2;
      Barrier barrier2 = rootView.findViewById(id);
      if (barrier2 == null) {
        break missingId;
      }

      id = R.id.button_back;
      ImageView buttonBack = rootView.findViewById(id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.button_select;
      Button buttonSelect = rootView.findViewById(id);
      if (buttonSelect == null) {
        break missingId;
      }

      id = R.id.card_insights;
      MaterialCardView cardInsights = rootView.findViewById(id);
      if (cardInsights == null) {
        break missingId;
      }

      id = R.id.card_premium;
      MaterialCardView cardPremium = rootView.findViewById(id);
      if (cardPremium == null) {
        break missingId;
      }

      id = R.id.coordinatorLayout;
      CoordinatorLayout coordinatorLayout = rootView.findViewById(id);
      if (coordinatorLayout == null) {
        break missingId;
      }

      id = R.id.divider;
      // Declared as a plain View, so a view of any class under this id is accepted.
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.image_feature_1;
      ImageView imageFeature1 = rootView.findViewById(id);
      if (imageFeature1 == null) {
        break missingId;
      }

      id = R.id.image_feature_2;
      ImageView imageFeature2 = rootView.findViewById(id);
      if (imageFeature2 == null) {
        break missingId;
      }

      id = R.id.image_feature_3;
      ImageView imageFeature3 = rootView.findViewById(id);
      if (imageFeature3 == null) {
        break missingId;
      }

      id = R.id.image_feature_4;
      ImageView imageFeature4 = rootView.findViewById(id);
      if (imageFeature4 == null) {
        break missingId;
      }

      id = R.id.image_feature_insights_1;
      ImageView imageFeatureInsights1 = rootView.findViewById(id);
      if (imageFeatureInsights1 == null) {
        break missingId;
      }

      id = R.id.image_feature_insights_2;
      ImageView imageFeatureInsights2 = rootView.findViewById(id);
      if (imageFeatureInsights2 == null) {
        break missingId;
      }

      id = R.id.image_feature_insights_3;
      ImageView imageFeatureInsights3 = rootView.findViewById(id);
      if (imageFeatureInsights3 == null) {
        break missingId;
      }

      id = R.id.image_feature_insights_4;
      ImageView imageFeatureInsights4 = rootView.findViewById(id);
      if (imageFeatureInsights4 == null) {
        break missingId;
      }

      id = R.id.image_insights_icon;
      ImageView imageInsightsIcon = rootView.findViewById(id);
      if (imageInsightsIcon == null) {
        break missingId;
      }

      id = R.id.image_premium_icon;
      ImageView imagePremiumIcon = rootView.findViewById(id);
      if (imagePremiumIcon == null) {
        break missingId;
      }

      id = R.id.layout_bottom_sheet;
      ConstraintLayout layoutBottomSheet = rootView.findViewById(id);
      if (layoutBottomSheet == null) {
        break missingId;
      }

      id = R.id.layout_features;
      ScrollView layoutFeatures = rootView.findViewById(id);
      if (layoutFeatures == null) {
        break missingId;
      }

      id = R.id.layout_features_insights;
      ConstraintLayout layoutFeaturesInsights = rootView.findViewById(id);
      if (layoutFeaturesInsights == null) {
        break missingId;
      }

      id = R.id.layout_features_premium;
      ConstraintLayout layoutFeaturesPremium = rootView.findViewById(id);
      if (layoutFeaturesPremium == null) {
        break missingId;
      }

      id = R.id.layout_insights_select;
      LinearLayout layoutInsightsSelect = rootView.findViewById(id);
      if (layoutInsightsSelect == null) {
        break missingId;
      }

      id = R.id.layout_premium_select;
      LinearLayout layoutPremiumSelect = rootView.findViewById(id);
      if (layoutPremiumSelect == null) {
        break missingId;
      }

      id = R.id.layout_select_monthly;
      View layoutSelectMonthly = rootView.findViewById(id);
      if (layoutSelectMonthly == null) {
        break missingId;
      }
      // Runs only after the included view was found, and wraps it in its own binding. Only the
      // nested binding is kept, not the raw view. Any exception from that nested bind propagates
      // out of this method before the later lookups run.
      IncludePlanPeriodSelectorBinding binding_layoutSelectMonthly = IncludePlanPeriodSelectorBinding.bind(layoutSelectMonthly);

      id = R.id.layout_select_yearly;
      View layoutSelectYearly = rootView.findViewById(id);
      if (layoutSelectYearly == null) {
        break missingId;
      }
      // Same delegation for the yearly selector. Because it comes after the monthly one, a problem
      // inside the monthly selector surfaces first.
      IncludePlanPeriodSelectorBinding binding_layoutSelectYearly = IncludePlanPeriodSelectorBinding.bind(layoutSelectYearly);

      id = R.id.text_conditions;
      TextView textConditions = rootView.findViewById(id);
      if (textConditions == null) {
        break missingId;
      }

      id = R.id.text_feature_1;
      TextView textFeature1 = rootView.findViewById(id);
      if (textFeature1 == null) {
        break missingId;
      }

      id = R.id.text_feature_2;
      TextView textFeature2 = rootView.findViewById(id);
      if (textFeature2 == null) {
        break missingId;
      }

      id = R.id.text_feature_3;
      TextView textFeature3 = rootView.findViewById(id);
      if (textFeature3 == null) {
        break missingId;
      }

      id = R.id.text_feature_4;
      TextView textFeature4 = rootView.findViewById(id);
      if (textFeature4 == null) {
        break missingId;
      }

      id = R.id.text_feature_insights_1;
      TextView textFeatureInsights1 = rootView.findViewById(id);
      if (textFeatureInsights1 == null) {
        break missingId;
      }

      id = R.id.text_feature_insights_2;
      TextView textFeatureInsights2 = rootView.findViewById(id);
      if (textFeatureInsights2 == null) {
        break missingId;
      }

      id = R.id.text_feature_insights_3;
      TextView textFeatureInsights3 = rootView.findViewById(id);
      if (textFeatureInsights3 == null) {
        break missingId;
      }

      id = R.id.text_feature_insights_4;
      TextView textFeatureInsights4 = rootView.findViewById(id);
      if (textFeatureInsights4 == null) {
        break missingId;
      }

      id = R.id.text_insights_icon_1;
      TextView textInsightsIcon1 = rootView.findViewById(id);
      if (textInsightsIcon1 == null) {
        break missingId;
      }

      id = R.id.text_insights_icon_2;
      TextView textInsightsIcon2 = rootView.findViewById(id);
      if (textInsightsIcon2 == null) {
        break missingId;
      }

      id = R.id.text_premium_icon_1;
      TextView textPremiumIcon1 = rootView.findViewById(id);
      if (textPremiumIcon1 == null) {
        break missingId;
      }

      id = R.id.text_premium_icon_2;
      TextView textPremiumIcon2 = rootView.findViewById(id);
      if (textPremiumIcon2 == null) {
        break missingId;
      }

      id = R.id.text_subtitle;
      TextView textSubtitle = rootView.findViewById(id);
      if (textSubtitle == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = rootView.findViewById(id);
      if (textTitle == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast of rootView to ConstraintLayout happens
      // only here, so a root of another type still goes through all lookups and then fails with a
      // ClassCastException instead of the missing view message.
      return new FragmentPlanSelectionBinding((ConstraintLayout) rootView, barrier1, barrier2,
          buttonBack, buttonSelect, cardInsights, cardPremium, coordinatorLayout, divider,
          imageFeature1, imageFeature2, imageFeature3, imageFeature4, imageFeatureInsights1,
          imageFeatureInsights2, imageFeatureInsights3, imageFeatureInsights4, imageInsightsIcon,
          imagePremiumIcon, layoutBottomSheet, layoutFeatures, layoutFeaturesInsights,
          layoutFeaturesPremium, layoutInsightsSelect, layoutPremiumSelect, binding_layoutSelectMonthly,
          binding_layoutSelectYearly, textConditions, textFeature1, textFeature2, textFeature3,
          textFeature4, textFeatureInsights1, textFeatureInsights2, textFeatureInsights3,
          textFeatureInsights4, textInsightsIcon1, textInsightsIcon2, textPremiumIcon1,
          textPremiumIcon2, textSubtitle, textTitle);
    }
    // id still holds the id of the lookup that failed, because each step assigns it before
    // searching. getResourceName turns it into the full package:type/entry form for the message;
    // if button_select were the first view absent, the text would end in id/button_select.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null, so a caller never receives a binding with an empty field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
