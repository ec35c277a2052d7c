/*
 * Holds typed references to the views of one layout whose root is a ScrollView, resolved once by
 * the static bind method. bind searches the given root's view tree for each required child by
 * resource id in a fixed order, wraps the included photo section in its own
 * IncludeEditableProfilePhotoBinding, and passes everything to the private constructor, which only
 * stores the references. Callers then read the public final fields directly, and getRoot hands
 * back the root. If any lookup comes back empty, no binding is built and bind throws, naming the
 * first id it could not find.
 */
package au.com.branetro.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import au.com.branetro.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Implements ViewBinding so code written against that interface can reach the root through
 * getRoot; the class is final and its only constructor is private, so bind is the only way to
 * obtain an instance.
 */
public final class FragmentMemberEditBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is the view passed to bind, cast to ScrollView,
   * and the same object the public scrollView field holds.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout ageProfileContainer;

  @NonNull
  public final TextView ageProfileType;

  @NonNull
  public final TextView borrowLabel;

  /**
   * Typed as the Material switch so its checked state can be read without a cast; bind assigns the
   * result of findViewById straight to this type, so a view of another class under this id fails
   * there with a ClassCastException rather than a missing-view error.
   */
  @NonNull
  public final SwitchMaterial borrowWithPin;

  @NonNull
  public final RelativeLayout borrowWithPinContainer;

  @NonNull
  public final TextView borrowWithPinDescription;

  @NonNull
  public final MaterialButton buttonInviteParent;

  @NonNull
  public final FrameLayout containerButtonInvite;

  @NonNull
  public final TextView dateOfBirth;

  @NonNull
  public final RelativeLayout dateOfBirthContainer;

  @NonNull
  public final TextView dateOfBirthError;

  @NonNull
  public final TextView dateOfBirthLabel;

  /**
   * Declared as EditText, as are firstName and lastName, while dateOfBirth, sleepTime and timeZone
   * are plain TextViews; changing the widget class for any of them means changing the type here,
   * in the constructor and in bind together.
   */
  @NonNull
  public final EditText emailAddress;

  @NonNull
  public final RelativeLayout emailAddressContainer;

  @NonNull
  public final TextView emailAddressError;

  @NonNull
  public final TextView emailAddressLabel;

  @NonNull
  public final EditText firstName;

  @NonNull
  public final TextView firstNameError;

  @NonNull
  public final TextView firstNameLabel;

  @NonNull
  public final LinearLayout focusableContainer;

  @NonNull
  public final EditText lastName;

  @NonNull
  public final TextView lastNameError;

  @NonNull
  public final TextView lastNameLabel;

  @NonNull
  public final LinearLayout layoutSettings;

  @NonNull
  public final ProgressBar loadingSpinner;

  /**
   * Not a view but a nested binding: bind finds the included section's root under
   * R.id.profilePhotoContainer and hands it to IncludeEditableProfilePhotoBinding.bind, so the
   * photo section's own views are reached through this object.
   */
  @NonNull
  public final IncludeEditableProfilePhotoBinding profilePhotoContainer;

  /**
   * A plain Button, while buttonInviteParent is a MaterialButton; each field's type must match the
   * widget the layout places under that id, for the same cast reason as borrowWithPin.
   */
  @NonNull
  public final Button remove;

  @NonNull
  public final LinearLayout schoolContainer;

  @NonNull
  public final LinearLayout schoolItemsContainer;

  /**
   * Refers to the same object as rootView, because bind casts the root itself instead of looking
   * up a child, so scrollView and getRoot() can be used interchangeably.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final LinearLayout sharedParentingContainer;

  @NonNull
  public final LinearLayout sharedParentingItemsContainer;

  @NonNull
  public final TextView sleepTime;

  @NonNull
  public final RelativeLayout sleepTimeContainer;

  @NonNull
  public final TextView sleepTimeError;

  @NonNull
  public final TextView sleepTimeLabel;

  /**
   * TextInputEditText is a subclass of EditText, so the same text calls used on firstName work
   * here too.
   */
  @NonNull
  public final TextInputEditText textFieldSharedParent;

  @NonNull
  public final TextView textSharedParentInfo;

  @NonNull
  public final TextView timeZone;

  @NonNull
  public final RelativeLayout timeZoneContainer;

  @NonNull
  public final TextView timeZoneLabel;

  private FragmentMemberEditBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout ageProfileContainer, @NonNull TextView ageProfileType,
      @NonNull TextView borrowLabel, @NonNull SwitchMaterial borrowWithPin,
      @NonNull RelativeLayout borrowWithPinContainer, @NonNull TextView borrowWithPinDescription,
      @NonNull MaterialButton buttonInviteParent, @NonNull FrameLayout containerButtonInvite,
      @NonNull TextView dateOfBirth, @NonNull RelativeLayout dateOfBirthContainer,
      @NonNull TextView dateOfBirthError, @NonNull TextView dateOfBirthLabel,
      @NonNull EditText emailAddress, @NonNull RelativeLayout emailAddressContainer,
      @NonNull TextView emailAddressError, @NonNull TextView emailAddressLabel,
      @NonNull EditText firstName, @NonNull TextView firstNameError,
      @NonNull TextView firstNameLabel, @NonNull LinearLayout focusableContainer,
      @NonNull EditText lastName, @NonNull TextView lastNameError,
      @NonNull TextView lastNameLabel, @NonNull LinearLayout layoutSettings,
      @NonNull ProgressBar loadingSpinner,
      @NonNull IncludeEditableProfilePhotoBinding profilePhotoContainer, @NonNull Button remove,
      @NonNull LinearLayout schoolContainer, @NonNull LinearLayout schoolItemsContainer,
      @NonNull ScrollView scrollView, @NonNull LinearLayout sharedParentingContainer,
      @NonNull LinearLayout sharedParentingItemsContainer, @NonNull TextView sleepTime,
      @NonNull RelativeLayout sleepTimeContainer, @NonNull TextView sleepTimeError,
      @NonNull TextView sleepTimeLabel, @NonNull TextInputEditText textFieldSharedParent,
      @NonNull TextView textSharedParentInfo, @NonNull TextView timeZone,
      @NonNull RelativeLayout timeZoneContainer, @NonNull TextView timeZoneLabel) {
    // Stores references only; no listener, text or visibility is set, so the views keep whatever
    // state the layout gave them.
    this.rootView = rootView;
    this.ageProfileContainer = ageProfileContainer;
    this.ageProfileType = ageProfileType;
    this.borrowLabel = borrowLabel;
    this.borrowWithPin = borrowWithPin;
    this.borrowWithPinContainer = borrowWithPinContainer;
    this.borrowWithPinDescription = borrowWithPinDescription;
    this.buttonInviteParent = buttonInviteParent;
    this.containerButtonInvite = containerButtonInvite;
    this.dateOfBirth = dateOfBirth;
    this.dateOfBirthContainer = dateOfBirthContainer;
    this.dateOfBirthError = dateOfBirthError;
    this.dateOfBirthLabel = dateOfBirthLabel;
    this.emailAddress = emailAddress;
    this.emailAddressContainer = emailAddressContainer;
    this.emailAddressError = emailAddressError;
    this.emailAddressLabel = emailAddressLabel;
    this.firstName = firstName;
    this.firstNameError = firstNameError;
    this.firstNameLabel = firstNameLabel;
    this.focusableContainer = focusableContainer;
    this.lastName = lastName;
    this.lastNameError = lastNameError;
    this.lastNameLabel = lastNameLabel;
    this.layoutSettings = layoutSettings;
    this.loadingSpinner = loadingSpinner;
    this.profilePhotoContainer = profilePhotoContainer;
    this.remove = remove;
    this.schoolContainer = schoolContainer;
    this.schoolItemsContainer = schoolItemsContainer;
    this.scrollView = scrollView;
    this.sharedParentingContainer = sharedParentingContainer;
    this.sharedParentingItemsContainer = sharedParentingItemsContainer;
    this.sleepTime = sleepTime;
    this.sleepTimeContainer = sleepTimeContainer;
    this.sleepTimeError = sleepTimeError;
    this.sleepTimeLabel = sleepTimeLabel;
    this.textFieldSharedParent = textFieldSharedParent;
    this.textSharedParentInfo = textSharedParentInfo;
    this.timeZone = timeZone;
    this.timeZoneContainer = timeZoneContainer;
    this.timeZoneLabel = timeZoneLabel;
  }

  /**
   * Overrides ViewBinding.getRoot with the narrower ScrollView return type, so callers get the
   * scrolling root without casting; it returns the stored reference and allocates nothing.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Requires a view that is itself a ScrollView and whose tree contains every listed id; it
   * inflates nothing and only searches. findViewById checks the view itself and then its
   * descendants, so each id may sit at any depth below the root.
   */
  @NonNull
  public static FragmentMemberEditBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that the first missing view can be reported by name.
    int id;
    // The labeled block lets every failed lookup jump to one shared error path with break; the
    // return at its end is the only normal way out, so reaching the code after the block always
    // means some lookup returned null.
    missingId: {
      id = R.id.ageProfileContainer;
      // Lookups run in declaration order and the first null ends the search, so only one missing
      // view is reported per call: if both sleepTime and timeZone were absent, the message would
      // name sleepTime, and timeZone would surface only once sleepTime exists.
      LinearLayout ageProfileContainer = rootView.findViewById(id);
      if (ageProfileContainer == null) {
        break missingId;
      }

      id = R.id.ageProfileType;
      TextView ageProfileType = rootView.findViewById(id);
      if (ageProfileType == null) {
        break missingId;
      }

      id = R.id.borrowLabel;
      TextView borrowLabel = rootView.findViewById(id);
      if (borrowLabel == null) {
        break missingId;
      }

      id = R.id.borrowWithPin;
      SwitchMaterial borrowWithPin = rootView.findViewById(id);
      if (borrowWithPin == null) {
        break missingId;
      }

      id = R.id.borrowWithPinContainer;
      RelativeLayout borrowWithPinContainer = rootView.findViewById(id);
      if (borrowWithPinContainer == null) {
        break missingId;
      }

      id = R.id.borrowWithPinDescription;
      TextView borrowWithPinDescription = rootView.findViewById(id);
      if (borrowWithPinDescription == null) {
        break missingId;
      }

      id = R.id.buttonInviteParent;
      MaterialButton buttonInviteParent = rootView.findViewById(id);
      if (buttonInviteParent == null) {
        break missingId;
      }

      id = R.id.containerButtonInvite;
      FrameLayout containerButtonInvite = rootView.findViewById(id);
      if (containerButtonInvite == null) {
        break missingId;
      }

      id = R.id.dateOfBirth;
      TextView dateOfBirth = rootView.findViewById(id);
      if (dateOfBirth == null) {
        break missingId;
      }

      id = R.id.dateOfBirthContainer;
      RelativeLayout dateOfBirthContainer = rootView.findViewById(id);
      if (dateOfBirthContainer == null) {
        break missingId;
      }

      id = R.id.dateOfBirthError;
      TextView dateOfBirthError = rootView.findViewById(id);
      if (dateOfBirthError == null) {
        break missingId;
      }

      id = R.id.dateOfBirthLabel;
      TextView dateOfBirthLabel = rootView.findViewById(id);
      if (dateOfBirthLabel == null) {
        break missingId;
      }

      id = R.id.emailAddress;
      EditText emailAddress = rootView.findViewById(id);
      if (emailAddress == null) {
        break missingId;
      }

      id = R.id.emailAddressContainer;
      RelativeLayout emailAddressContainer = rootView.findViewById(id);
      if (emailAddressContainer == null) {
        break missingId;
      }

      id = R.id.emailAddressError;
      TextView emailAddressError = rootView.findViewById(id);
      if (emailAddressError == null) {
        break missingId;
      }

      id = R.id.emailAddressLabel;
      TextView emailAddressLabel = rootView.findViewById(id);
      if (emailAddressLabel == null) {
        break missingId;
      }

      id = R.id.firstName;
      EditText firstName = rootView.findViewById(id);
      if (firstName == null) {
        break missingId;
      }

      id = R.id.firstNameError;
      TextView firstNameError = rootView.findViewById(id);
      if (firstNameError == null) {
        break missingId;
      }

      id = R.id.firstNameLabel;
      TextView firstNameLabel = rootView.findViewById(id);
      if (firstNameLabel == null) {
        break missingId;
      }

      id = R.id.focusableContainer;
      LinearLayout focusableContainer = rootView.findViewById(id);
      if (focusableContainer == null) {
        break missingId;
      }

      id = R.id.lastName;
      EditText lastName = rootView.findViewById(id);
      if (lastName == null) {
        break missingId;
      }

      id = R.id.lastNameError;
      TextView lastNameError = rootView.findViewById(id);
      if (lastNameError == null) {
        break missingId;
      }

      id = R.id.lastNameLabel;
      TextView lastNameLabel = rootView.findViewById(id);
      if (lastNameLabel == null) {
        break missingId;
      }

      id = R.id.layoutSettings;
      LinearLayout layoutSettings = rootView.findViewById(id);
      if (layoutSettings == null) {
        break missingId;
      }

      id = R.id.loadingSpinner;
      ProgressBar loadingSpinner = rootView.findViewById(id);
      if (loadingSpinner == null) {
        break missingId;
      }

      // Fetched as a plain View because only its presence is checked here; its typed children are
      // resolved by the nested binding on the next line.
      id = R.id.profilePhotoContainer;
      View profilePhotoContainer = rootView.findViewById(id);
      if (profilePhotoContainer == null) {
        break missingId;
      }
      // Any exception thrown by the nested bind propagates from here unchanged, before remove and
      // the later ids are checked, and does not go through the missingId path.
      IncludeEditableProfilePhotoBinding binding_profilePhotoContainer = IncludeEditableProfilePhotoBinding.bind(profilePhotoContainer);

      id = R.id.remove;
      Button remove = rootView.findViewById(id);
      if (remove == null) {
        break missingId;
      }

      id = R.id.schoolContainer;
      LinearLayout schoolContainer = rootView.findViewById(id);
      if (schoolContainer == null) {
        break missingId;
      }

      id = R.id.schoolItemsContainer;
      LinearLayout schoolItemsContainer = rootView.findViewById(id);
      if (schoolItemsContainer == null) {
        break missingId;
      }

      // The root itself becomes scrollView, so no id lookup is needed; since this cast sits
      // midway, a root that is not a ScrollView fails with a ClassCastException only after every
      // earlier id has been found.
      ScrollView scrollView = (ScrollView) rootView;

      id = R.id.sharedParentingContainer;
      LinearLayout sharedParentingContainer = rootView.findViewById(id);
      if (sharedParentingContainer == null) {
        break missingId;
      }

      id = R.id.sharedParentingItemsContainer;
      LinearLayout sharedParentingItemsContainer = rootView.findViewById(id);
      if (sharedParentingItemsContainer == null) {
        break missingId;
      }

      id = R.id.sleepTime;
      TextView sleepTime = rootView.findViewById(id);
      if (sleepTime == null) {
        break missingId;
      }

      id = R.id.sleepTimeContainer;
      RelativeLayout sleepTimeContainer = rootView.findViewById(id);
      if (sleepTimeContainer == null) {
        break missingId;
      }

      id = R.id.sleepTimeError;
      TextView sleepTimeError = rootView.findViewById(id);
      if (sleepTimeError == null) {
        break missingId;
      }

      id = R.id.sleepTimeLabel;
      TextView sleepTimeLabel = rootView.findViewById(id);
      if (sleepTimeLabel == null) {
        break missingId;
      }

      id = R.id.textFieldSharedParent;
      TextInputEditText textFieldSharedParent = rootView.findViewById(id);
      if (textFieldSharedParent == null) {
        break missingId;
      }

      id = R.id.textSharedParentInfo;
      TextView textSharedParentInfo = rootView.findViewById(id);
      if (textSharedParentInfo == null) {
        break missingId;
      }

      id = R.id.timeZone;
      TextView timeZone = rootView.findViewById(id);
      if (timeZone == null) {
        break missingId;
      }

      id = R.id.timeZoneContainer;
      RelativeLayout timeZoneContainer = rootView.findViewById(id);
      if (timeZoneContainer == null) {
        break missingId;
      }

      id = R.id.timeZoneLabel;
      TextView timeZoneLabel = rootView.findViewById(id);
      if (timeZoneLabel == null) {
        break missingId;
      }

      // The root is cast again for the rootView parameter, which gives rootView and scrollView the
      // same reference; the nested binding, not the raw included view, goes into the
      // profilePhotoContainer slot.
      return new FragmentMemberEditBinding((ScrollView) rootView, ageProfileContainer,
          ageProfileType, borrowLabel, borrowWithPin, borrowWithPinContainer,
          borrowWithPinDescription, buttonInviteParent, containerButtonInvite, dateOfBirth,
          dateOfBirthContainer, dateOfBirthError, dateOfBirthLabel, emailAddress,
          emailAddressContainer, emailAddressError, emailAddressLabel, firstName, firstNameError,
          firstNameLabel, focusableContainer, lastName, lastNameError, lastNameLabel,
          layoutSettings, loadingSpinner, binding_profilePhotoContainer, remove, schoolContainer,
          schoolItemsContainer, scrollView, sharedParentingContainer, sharedParentingItemsContainer,
          sleepTime, sleepTimeContainer, sleepTimeError, sleepTimeLabel, textFieldSharedParent,
          textSharedParentInfo, timeZone, timeZoneContainer, timeZoneLabel);
    }
    // Because id is assigned just before each lookup and the break follows at once, this resolves
    // the name of the failing view, e.g. "au.com.branetro:id/sleepTime".
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException for any missing view, so a caller catching failures of bind
    // sees one exception type, with the resolved id name as the only detail that tells the cases
    // apart.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
