/*
 * Shows a form that either creates a new family member or edits an existing one, and sends every
 * change through MemberEditFragmentViewModel. onCreate picks the member and mode, then
 * onViewCreated fills the form from that member and observes view-model LiveData to update
 * pickers, photo, PIN, shared-parent rows and progress. Pickers and sub-screens write their
 * results back into the view model, either directly or through onActivityResult. The form controls
 * are built from the options the view model publishes. onActionClick runs the validators those
 * options set up and then calls create or update.
 */
package com.branetro.ui.memberedit

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Spannable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import au.com.branetro.R
import au.com.branetro.databinding.FragmentMemberEditBinding

import com.branetro.analytics.AnalyticsScreen
import com.branetro.app.App
import com.branetro.helper.ProfilePhotoHelper
import com.branetro.helper.Ui
import com.branetro.helper.Validations.FieldValidator
import com.branetro.helper.Validations.UpdatingErrorUiFieldValidator
import com.branetro.helper.Validations.ValueRetriever
import com.branetro.helper.Validations.createEmailValidator
import com.branetro.helper.Validations.createErrorUiUpdater
import com.branetro.helper.Validations.createNonEmptyValidator
import com.branetro.helper.Validations.createNonNullValidationFunc
import com.branetro.helper.Validations.emailIsValid
import com.branetro.helper.Validations.validateAll
import com.branetro.helper.ViewModelFactory
import com.branetro.model.School
import com.branetro.model.SharedParentInvitation
import com.branetro.model.ZoneMember
import com.branetro.network.Result
import com.branetro.network.model.ZoneAgeGroupProfileDto
import com.branetro.ui.BaseFragment
import com.branetro.ui.OptionSelectorActivity
import com.branetro.ui.PinCreationActivity
import com.branetro.ui.ProfileSelectorFragment
import com.branetro.view.ChildFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics

import javax.inject.Inject

import kotlinx.coroutines.launch

import org.apache.commons.lang3.StringUtils
import org.joda.time.DurationFieldType
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.RuntimePermissions

/**
 * PermissionsDispatcher generates the showCameraWithPermissionCheck and
 * showGalleryWithPermissionCheck calls from the annotated methods below, and it generates the
 * two-argument onRequestPermissionsResult that the override at the end of the class forwards to.
 */
@RuntimePermissions
class MemberEditFragment : ChildFragment(R.layout.fragment_member_edit),
    ProfileSelectorFragment.OnProfileSelectedListener {

    @Inject
    lateinit var factory: ViewModelFactory<MemberEditFragmentViewModel>
    /**
     * Built lazily by the injected factory, so it may only be touched after
     * App.injector().inject(this) in onCreate.
     */
    private val viewModel: MemberEditFragmentViewModel by viewModels { factory }
    /**
     * Kept apart from the list so the date-picker listener can revalidate the date at once after a
     * pick, without running every validator. It stays null when the options hide the date of
     * birth.
     */
    private var dateOfBirthValidator: FieldValidator? = null
    /**
     * Filled by initValidators and checked all together in onActionClick; the form is accepted
     * only when validateAll passes for every entry.
     */
    private val validators = ArrayList<FieldValidator>()
    private var _binding: FragmentMemberEditBinding? = null
    /**
     * Throws if used before onViewCreated or after onDestroyView, because _binding is null outside
     * that window.
     */
    private val binding get() = _binding!!
    /**
     * Set once in onCreate, to either the stored member or the view model's fresh one. The click
     * handlers, the analytics screen and doCreateMember all read it.
     */
    private lateinit var member: ZoneMember
    private var titleString = ""


    /**
     * Chooses the mode: a member id that the repository resolves means edit, anything else means
     * create. It also sets the title before the navigation layout is told to refresh it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.injector().inject(this)
        // A missing id gives null, so findMember decides the mode.
        val memberId = requireArguments().getString(EXTRA_MEMBER_ID, null)
        val member = parentRepository.findMember(memberId)

        if (member != null) {
            viewModel.initialiseForEdit(member)
            titleString = member.displayName
            this.member = member
        } else {
            // Only read in create mode; it decides whether the new member is a parent or a child.
            val isParent = requireArguments().getBoolean(EXTRA_CREATE_PARENT, false)
            viewModel.initialiseForNewMember(isParent)
            titleString = requireContext().getString(
                if (isParent) R.string.new_parent else R.string.new_child
            )
            // In create mode the fragment edits the view model's own member object, and
            // doCreateMember later passes that same object back.
            this.member = viewModel.member
        }

        if (requireArguments().getBoolean(ADD_PHOTO_ON_STARTUP, false)) {
            // Deferred until the fragment is resumed, when the view and its click listeners exist;
            // the simulated click opens the same photo dialog a tap would.
            lifecycleScope.launchWhenResumed {
                binding.profilePhotoContainer.root.callOnClick()
            }
        }

        navigationLayout?.updateTitle()
    }

    /**
     * Reached only after camera permission is granted; the result comes back to onActivityResult
     * under REQUEST_PHOTO_CAMERA.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    fun showCamera() {
        // No output URI is supplied, so the camera returns its picture as a bitmap in the result
        // extras rather than as data.
        val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(takePhotoIntent, REQUEST_PHOTO_CAMERA)
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    fun showNeverAskForCamera() {
        ProfilePhotoHelper.handleBlockedPermission(activity)
    }

    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    fun showGallery() {
        // The picked image comes back as a content URI in the result data, which onActivityResult
        // imports through the view model.
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(
            Intent.createChooser(pickIntent, "Choose a photo for ${member.firstName}"),
            REQUEST_PHOTO_GALLERY
        )
    }

    @OnNeverAskAgain(Manifest.permission.READ_EXTERNAL_STORAGE)
    fun showNeverAskForGallery() {
        ProfilePhotoHelper.handleBlockedPermission(activity)
    }

    /**
     * Wires the clicks, fills the static fields, then subscribes to view-model state. Every
     * observer is tied to viewLifecycleOwner, so none of them outlives the binding.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        _binding = FragmentMemberEditBinding.bind(view)

        binding.profilePhotoContainer.root.setOnClickListener { onProfilePhotoClick() }
        binding.buttonInviteParent.setOnClickListener { onInviteParentClick() }
        binding.dateOfBirthContainer.setOnClickListener { onDateOfBirthClick() }
        binding.remove.setOnClickListener { onRemoveClick() }
        // Passes the switch state as it was at the tap; onBorrowWithPinClick reads unchecked as
        // "turn on" and checked as "turn off".
        binding.borrowWithPinContainer.setOnClickListener {
            onBorrowWithPinClick(
                binding.borrowWithPin.isChecked
            )
        }
        binding.ageProfileContainer.setOnClickListener { onAgeProfileClick() }
        binding.sleepTimeContainer.setOnClickListener { onSleepTimeClick() }
        binding.timeZoneContainer.setOnClickListener { onTimeZoneClick() }

        populateValues()

        // Each options emission changes which sections are shown and adds validators for the
        // visible fields.
        viewModel.availableOptions.observe(viewLifecycleOwner, {
            updateAvailableOptions(it)
            initValidators(it)
        })

        viewModel.groupProfile.observe(viewLifecycleOwner, {
            // A null profile means no explicit choice, so the label reads that one is picked from
            // the age.
            binding.ageProfileType.text =
                it?.name ?: getString(R.string.auto_select_based_on_age)
        })

        viewModel.profileImage.observe(viewLifecycleOwner, { updateProfileImage(it) })

        viewModel.pin.observe(viewLifecycleOwner, {
            // A non-null PIN means borrowing with a PIN is on. The switch is driven only from
            // here, and the PIN is passed as a format argument to the description string.
            val isBorrowWithPinEnabled = it != null
            binding.borrowWithPin.isChecked =
                isBorrowWithPinEnabled

            val description = getString(
                if (isBorrowWithPinEnabled) R.string.borrow_on else R.string.borrow_off, it
            )
            binding.borrowWithPinDescription.text = description
        })

        viewModel.sharedParentInvitations.observe(viewLifecycleOwner, {
            updateSharedParents(binding.sharedParentingItemsContainer, it)
        })

        viewModel.sleepTime.observe(viewLifecycleOwner, {
            if (it != null) {
                // Shown in the locale's short time format, for example 8:00 PM for 20:00 in a
                // 12-hour locale.
                binding.sleepTime.text = it.toString(DateTimeFormat.shortTime())
            } else {
                binding.sleepTime.setText(R.string.enter_sleep_time)
            }
        })

        viewModel.inProgress.observe(viewLifecycleOwner, {
            // A non-null pair opens the progress dialog with its two values; null closes it.
            when (it) {
                null -> dismissProgressDialog()
                else -> showProgressDialog(it.first, it.second)
            }
        })

        viewModel.dateOfBirth.observe(viewLifecycleOwner, {
            binding.dateOfBirth.text = it?.toString(DateTimeFormat.mediumDate()) ?: ""
        })

        // The dialog opens only when consume yields an error; a null skips it.
        viewModel.lastError.observe(viewLifecycleOwner, { event ->
            event.consume()?.showAsAlertDialog(requireContext())
        })

        viewModel.snackBarMessage.observe(viewLifecycleOwner, { event ->
            event.consume()?.let {
                showSnackbarMessage(getString(it), BaseFragment.Message.POSITIVE)
            }
        })

        // The consumed value is used as the activity result code before the activity finishes.
        viewModel.finishActivity.observe(viewLifecycleOwner, { event ->
            event.consume()?.let {
                activity?.setResult(it)
                activity?.finish()
            }
        })
    }

    override fun onDestroyView() {
        // Cleared before super so nothing uses the old views once the view is gone.
        _binding = null
        super.onDestroyView()
    }

    /**
     * Each flag shows or hides its section. The settings group stays visible while at least one of
     * its four rows (age profile, PIN, sleep time, remove) is allowed.
     */
    private fun updateAvailableOptions(it: AvailableOptions) {
        binding.dateOfBirthContainer.isVisible = it.dateOfBirth
        binding.timeZoneContainer.isVisible = it.timeZone
        binding.emailAddressContainer.isVisible = it.email
        binding.ageProfileContainer.isVisible = it.ageProfile
        binding.borrowWithPinContainer.isVisible = it.borrowWithPin
        binding.sleepTimeContainer.isVisible = it.sleepTime
        binding.schoolContainer.isVisible = it.school
        binding.sharedParentingContainer.isVisible = it.sharedParents
        binding.layoutSettings.isVisible =
            it.ageProfile || it.borrowWithPin || it.sleepTime || it.removeFromFamily
        binding.remove.isVisible = it.removeFromFamily
    }

    override fun getAnalyticsScreen(): AnalyticsScreen {
        return if (member.isParent) AnalyticsScreen.ADD_USER_PARENT else AnalyticsScreen.ADD_USER_CHILD
    }

    /**
     * Rebuilds the shared-parent rows from scratch on each emission. The user's own accepted entry
     * is placed first and has no remove action. Accepted entries show a remove action, and pending
     * entries show their email and a cancel-invite action.
     */
    private fun updateSharedParents(group: ViewGroup, list: List<SharedParentInvitation>) {
        // Returns quietly when the fragment is detached, before any rows are cleared.
        val context: Context = context ?: return
        group.removeAllViews()

        for (it in list) {
            val row = layoutInflater.inflate(R.layout.item_member_edit_single_line, group, false)
            val textView = row.findViewById<TextView>(R.id.text_name)
            val action = row.findViewById<TextView>(R.id.text_status)

            val isAccepted = it is SharedParentInvitation.Accepted
            // Only an accepted invitation whose zone matches the repository's current zone counts
            // as the user's own.
            val isOwnZone =
                isAccepted && (it as SharedParentInvitation.Accepted).zoneId == parentRepository.zoneId

            // The current user's own entry is hidden when it is the only one
            if (isOwnZone && list.size <= 1) {
                continue
            }

            when {
                // Both branches capture the invitation in their click handlers; the remove action
                // also uses the edited member's id and name for the request and the dialog text.
                it is SharedParentInvitation.Accepted -> {
                    textView.text = if (isOwnZone) {
                        "${it.name} (${getString(R.string.you)})"
                    } else {
                        it.name
                    }
                    action.text = getString(R.string.remove)
                    action.setTextColor(ContextCompat.getColor(context, R.color.danger))
                    action.isVisible = isOwnZone.not()

                    action.setOnClickListener { _ ->
                        showRemoveSharedParentConfirmationDialog(
                            it.zoneId, member.id, member.displayName
                        )
                    }
                }
                it is SharedParentInvitation.Pending -> {
                    textView.text = it.email
                    action.text = getString(R.string.cancel_invite)
                    action.setTextColor(ContextCompat.getColor(context, R.color.action_primary))
                    action.isVisible = true
                    action.setOnClickListener { _ ->
                        showCancelSharedParentConfirmationDialog(member.id, it.invitationId)
                    }
                }
            }

            // Inserting at index 0 keeps the user's own row on top whatever its place in the list;
            // for example [pending, own] shows own first, then pending.
            if (isOwnZone) {
                group.addView(row, 0)
            } else {
                group.addView(row)
            }
        }
    }

    /**
     * A delete option is offered only when a profile image is set; choosing it clears the image,
     * and the observer then shows the letter avatar.
     */
    private fun onProfilePhotoClick() {
        val deleteCallback: Runnable? = if (viewModel.profileImage.value != null) {
            Runnable { viewModel.setNewProfileImage(null) }
        } else {
            null
        }

        // The camera and gallery choices go through the generated permission checks rather than
        // calling showCamera or showGallery directly.
        ProfilePhotoHelper.showProfilePhotoDialog(
            activity,
            { this@MemberEditFragment.showCameraWithPermissionCheck() },
            { this@MemberEditFragment.showGalleryWithPermissionCheck() },
            deleteCallback
        )
    }

    @Suppress("DEPRECATION")
    private fun populateValues(): Spannable {
        binding.emailAddress.setText(member.email)
        binding.firstName.setText(member.firstName)
        binding.lastName.setText(member.lastName)
        // The repository turns the member's stored time-zone value into the display name;
        // onTimeZoneClick later matches that name against the picker's list.
        binding.timeZone.text = parentRepository.getTimeZoneName(member.timeZone)
        updateSchools(binding.schoolItemsContainer, member.getSchools())

        val appendText = getString(R.string.member_edit_shared_parent_info)
        val linkText = getString(R.string.find_out_more)

        return Ui.linkify(
            binding.textSharedParentInfo,
            appendText,
            linkText,
            underline = false,
            isBold = true,
            ContextCompat.getColor(requireContext(), R.color.action_secondary),
            {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse(
                            "https://help.example/en/support/solutions/articles/5000711377"
                        )
                    )
                )
            }
        )
    }

    /**
     * Schools are only shown, not editable here; rows are inflated first and then added in list
     * order.
     */
    private fun updateSchools(group: ViewGroup, list: List<School>) {
        group.removeAllViews()

        val views = ArrayList<View>(list.size)
        for (it in list) {
            val row = layoutInflater.inflate(R.layout.item_member_edit_single_line, group, false)
            val textView = row.findViewById<TextView>(R.id.text_name)
            textView.text = it.name
            views.add(row)
        }

        views.forEach { group.addView(it) }
    }

    /**
     * Withdrawing the invitation happens only after the user confirms; cancelling does nothing.
     */
    private fun showCancelSharedParentConfirmationDialog(userId: String, invitationId: String) {
        val context: Context = context ?: return
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.cancel_invite_confirmation)
            .setPositiveButton(R.string.remove) { _, _ ->
                viewModel.withdrawInvitation(userId, invitationId)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The confirmation names the member, and removal runs only from the positive button.
     */
    private fun showRemoveSharedParentConfirmationDialog(
        zoneId: String, userId: String, displayName: String
    ) {
        val context: Context = context ?: return
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.remove_shared_parent_title)
            .setMessage(getString(R.string.remove_shared_parent_body, displayName))
            .setPositiveButton(R.string.remove) { _, _ ->
                viewModel.removeSharedParent(zoneId, userId)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Turns the invite button into a spinner while the request runs, then restores it. The field
     * is cleared only when sending succeeds, and the button is restored either way.
     */
    private fun onInviteParentClick() {
        val view = view ?: return
        val email = binding.textFieldSharedParent.text.toString()
        val buttonContainer = view.findViewById<FrameLayout>(R.id.containerButtonInvite)
        // A new wrapper per tap, so its lazily recorded size is the button's size at the moment of
        // this tap.
        val button = AnimatedProgressButton(buttonContainer)

        lifecycleScope.launch {
            button.toggleAnimation(false)

            // Suspends until the view model returns a Result, so the revert below runs only after
            // the request finishes.
            val result = viewModel.sendParentInvitation(email)
            if (result is Result.Success) {
                binding.textFieldSharedParent.setText(null as String?)
            }

            button.toggleAnimation(true)
        }
    }

    /**
     * Turning the option on first needs a new PIN from PinCreationActivity, which comes back
     * through REQUEST_CREATE_PIN. Turning it off clears the PIN at once, and the observer then
     * unchecks the switch.
     */
    private fun onBorrowWithPinClick(isChecked: Boolean) {
        if (!isChecked) {
            val intent = Intent(activity, PinCreationActivity::class.java)
            intent.putExtra("CALLER_SCREEN_NAME", getAnalyticsScreen()?.name)
            startActivityForResult(intent, REQUEST_CREATE_PIN)
        } else {
            viewModel.setPin(null)
        }
    }

    /**
     * Adds a validator for the first name, plus date-of-birth and email validators when the
     * options show those fields. It also makes the invite button follow the shared-parent email
     * field, and returns the text watcher it installs.
     */
    private fun initValidators(options: AvailableOptions): TextWatcher {
        val binding = binding

        validators.add(
            createNonEmptyValidator(
                binding.firstName,
                binding.firstNameError
            )
        )

        if (options.dateOfBirth) {
            val dateOfBirthValidator = createDateOfBirthValidator(
                requireActivity(),
                binding.dateOfBirthError
            )
            validators.add(dateOfBirthValidator)
            this.dateOfBirthValidator = dateOfBirthValidator
        }

        if (options.email) {
            validators.add(
                createEmailValidator(
                    isEmailAddress = false,
                    binding.emailAddress,
                    binding.emailAddressError
                )
            )
        }

        // Starts disabled and faded at 38% opacity until the field holds a valid email.
        binding.buttonInviteParent.isEnabled = false
        binding.buttonInviteParent.alpha = 0.38f
        val watcher = binding.textFieldSharedParent.doAfterTextChanged { editable ->
            val enabled = emailIsValid(editable.toString())
            binding.buttonInviteParent.isEnabled = enabled
            binding.buttonInviteParent.alpha = if (enabled) 1.0f else 0.38f
        }

        return watcher
    }

    private fun createDateOfBirthValidator(
        context: Context, errorTextView: TextView
    ): FieldValidator {
        // Reads the date from the view model each time it validates, so a value picked after setup
        // is still checked; the check fails while no date is set.
        return UpdatingErrorUiFieldValidator(
            createNonNullValidationFunc(context),
            object : ValueRetriever<LocalDate?> { override fun retrieve() = viewModel.dateOfBirth.value },
            createErrorUiUpdater(errorTextView, null),
            false
        )
    }

    private fun onDateOfBirthClick() {
        Ui.dismissKeyboard(requireActivity(), binding.focusableContainer)

        // The picker reports months from 0 and Joda counts from 1, so a pick of month 2 is stored
        // as March.
        val listener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            val dob = LocalDate(year, month + 1, day)
            viewModel.dateOfBirth.value = dob
            dateOfBirthValidator?.validate()
        }

        val thisYear = LocalDate().year
        // With no stored date, the picker opens on 1 January, 30 years back for a parent or 10
        // years back for a child.
        val defaultYear = thisYear - if (member.isParent) 30 else 10
        val dateOfBirth = member.dateOfBirth
        val year = dateOfBirth?.year ?: defaultYear
        val month = dateOfBirth?.monthOfYear ?: 1
        val day = dateOfBirth?.dayOfMonth ?: 1
        val context = ContextThemeWrapper(activity, android.R.style.Theme_Material_Dialog_MinWidth)
        // The month is turned back to 0-based for the picker, so a stored March (3) opens at 2.
        val dialog = DatePickerDialog(context, listener, year, month - 1, day)

        // Set max date
        val yesterday = LocalDate().withFieldAdded(DurationFieldType.days(), -1)
        // Capped at yesterday, so today or any future date can't be chosen.
        dialog.datePicker.maxDate = yesterday.toDate().time

        dialog.show()
    }

    private fun onRemoveClick() {
        // The member is removed only on yes; the view model then reports through its events.
        val dialog =
            AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)
                .setTitle(R.string.remove_question)
                .setMessage(R.string.remove_member_confirmation)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes) { _, _ -> viewModel.removeMember() }
        dialog.create().show()
    }

    private fun onAgeProfileClick() {
        Ui.dismissKeyboard(requireActivity(), binding.focusableContainer)

        // The current profile and the new-or-edit flag go to the selector. The target fragment
        // lets it report back through onProfileSelected after it is pushed.
        val selector = ProfileSelectorFragment()
        selector.arguments = ProfileSelectorFragment.makeArgs(
            viewModel.isNew,
            viewModel.groupProfile.value
        )
        selector.setTargetFragment(this, 0)
        pushFragment(selector)
    }

    private fun onSleepTimeClick() {
        Ui.dismissKeyboard(requireActivity(), binding.focusableContainer)

        // With no stored sleep time, the picker opens at 22:00 for a parent or 20:00 for a child.
        // The last argument asks for a 12-hour picker.
        val defaultHours = if (member.isParent) 22 else 20
        val defaultMinutes = 0

        val sleepTime = member.sleepTime

        val hours = sleepTime?.hourOfDay ?: defaultHours
        val minutes = sleepTime?.minuteOfHour ?: defaultMinutes
        val dialog =
            TimePickerDialog(activity, createTimeSetListener(), hours, minutes, false)
        dialog.show()
    }

    /**
     * Opens a list of the repository's time-zone names, with the current one preselected; the
     * chosen index returns under REQUEST_TIME_ZONE.
     */
    private fun onTimeZoneClick() {
        Ui.dismissKeyboard(requireActivity(), binding.focusableContainer)

        val timeZoneNames = parentRepository.timeZones.map { it.name }

        val intent = Intent(activity, OptionSelectorActivity::class.java)
        intent.putExtra("TITLE", getString(R.string.time_zone))
        intent.putStringArrayListExtra(
            "OPTIONS",
            ArrayList(timeZoneNames)
        )
        // Found by matching the displayed name; indexOf gives -1 when the text matches no zone
        // name.
        intent.putExtra(
            "SELECTED_OPTION_INDEX",
            timeZoneNames.indexOf(binding.timeZone.text.toString())
        )

        startActivityForResult(intent, REQUEST_TIME_ZONE)
    }

    /**
     * Hands the picked hour and minute to the view model, whose sleepTime observer updates the
     * label.
     */
    private fun createTimeSetListener(): TimePickerDialog.OnTimeSetListener {
        return TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            viewModel.setSleepTime(hourOfDay, minute)
        }
    }

    override fun getTitle(context: Context): String {
        return titleString
    }

    override fun onProfileSelected(profile: ZoneAgeGroupProfileDto?) {
        viewModel.groupProfile.value = profile
    }

    /**
     * Returns false so the pop doesn't go ahead here; the screen closes only when the user
     * confirms and the activity finishes.
     */
    override fun requestPop(): Boolean {
        val dialog =
            AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)
                .setTitle(R.string.cancel_question)
                .setMessage(R.string.are_you_sure_cancel_task)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes) { _, _ -> activity?.finish() }
        dialog.create().show()
        return false
    }

    override fun getActionName(context: Context): String {
        return context.getString(R.string.done)
    }

    /**
     * Saving is blocked until every registered validator passes; otherwise an alert asks the user
     * to fix the fields. The view model's new-or-edit flag then picks create or update.
     */
    override fun onActionClick() {
        Ui.dismissKeyboard(requireActivity(), binding.focusableContainer)

        if (validateAll(validators)) {
            if (viewModel.isNew) {
                doCreateMember()
            } else {
                doUpdateMember()
            }
        } else {
            AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)
                .setTitle(R.string.please_fix)
                .setMessage(R.string.please_fix_fields)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that arrive while the activity is gone or finishing are dropped.
        val activity = activity
        if (activity == null || activity.isFinishing) {
            return
        }

        when (requestCode) {
            REQUEST_TIME_ZONE -> {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                // The default of 0 is used only when the extra is missing; a null intent returns.
                // An index outside the repository's list leaves the shown name unchanged.
                val tzIndex = data?.getIntExtra(
                    "SELECTED_OPTION_INDEX", 0
                ) ?: return
                try {
                    binding.timeZone.text = parentRepository.timeZones[tzIndex].name
                } catch (e: IndexOutOfBoundsException) {
                }
            }

            REQUEST_PHOTO_CAMERA,
            REQUEST_PHOTO_GALLERY -> {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }

                // A gallery pick gives a URI to import. Without one, the camera's thumbnail bitmap
                // is taken from the extras, and when neither is present the user sees an error
                // toast.
                val uri = data?.data
                if (uri != null) {
                    // Import runs in a coroutine; any failure shows a toast and is recorded in
                    // Crashlytics rather than crashing.
                    lifecycleScope.launch {
                        try {
                            viewModel.importProfileImage(uri)
                        } catch (e: Exception) {
                            Toast.makeText(
                                activity, getString(R.string.generic_error_title), Toast.LENGTH_LONG
                            ).show()
                            FirebaseCrashlytics.getInstance().recordException(e)
                        }
                    }
                } else {
                    val bitmap = data?.extras?.get("data") as? Bitmap
                    if (bitmap != null) {
                        viewModel.setNewProfileImage(bitmap)
                    } else {
                        Toast.makeText(
                            activity, getString(R.string.generic_error_title), Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            REQUEST_CREATE_PIN -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // An empty or missing PIN leaves the setting unchanged, so the switch stays
                    // off.
                    val pin = data.getStringExtra("EXTRA_PIN")
                    if (!StringUtils.isEmpty(pin)) {
                        viewModel.setPin(pin)
                    }
                }
            }
        }
    }

    /**
     * Copies the form into the member object and asks the view model to create it. It does nothing
     * until the options have been published. The email is copied only when that field is shown,
     * and a missing age profile becomes empty strings for both name and id.
     */
    private fun doCreateMember() {
        val availableOptions = viewModel.availableOptions.value ?: return
        member.firstName = binding.firstName.text.toString()
        member.lastName = binding.lastName.text.toString()
        if (availableOptions.email) {
            member.email = binding.emailAddress.text.toString()
        }
        member.dateOfBirth = viewModel.dateOfBirth.value
        member.sleepTime = viewModel.sleepTime.value
        member.groupProfileName = viewModel.groupProfile.value?.name ?: ""
        member.groupProfileId = viewModel.groupProfile.value?.id ?: ""
        viewModel.createMember(member)
    }

    /**
     * Sends the edited fields to the view model instead of changing member. The email loses its
     * leading and trailing spaces and control characters, so an input of spaces only is sent as
     * null.
     */
    private fun doUpdateMember() {
        val firstName = binding.firstName.text.toString()
        val lastName = binding.lastName.text.toString()
        val email = binding.emailAddress.text.toString().trim { it <= ' ' }
            .let { if (StringUtils.isEmpty(it)) null else it }
        val timeZoneName = binding.timeZone.text.toString()
        val groupProfileName = null

        viewModel.updateMember(firstName, lastName, email, groupProfileName, timeZoneName)
    }

    private fun updateProfileImage(profileImage: Bitmap?) {
        val profilePhotoContainer = binding.profilePhotoContainer

        // With no image, the member's letter drawable is shown and the label invites adding a
        // photo.
        if (profileImage == null) {
            val profileLetterDrawable = member.getProfileLetterDrawable(requireActivity())
            profilePhotoContainer.profilePhotoImage.setImageDrawable(profileLetterDrawable)
            profilePhotoContainer.profilePhotoLabel.setText(R.string.add_a_photo)
        } else {
            profilePhotoContainer.profilePhotoImage.setImageBitmap(profileImage)
            profilePhotoContainer.profilePhotoLabel.setText(R.string.change_photo)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Calls the generated two-argument extension, which sends the result to showCamera,
        // showGallery or their never-ask handlers.
        onRequestPermissionsResult(
            requestCode,
            grantResults
        )
    }

    /**
     * Flags published by the view model that decide which form sections appear and which fields
     * get validators.
     */
    data class AvailableOptions(
        val dateOfBirth: Boolean,
        val email: Boolean,
        val timeZone: Boolean,
        val school: Boolean,
        val ageProfile: Boolean,
        val borrowWithPin: Boolean,
        val sleepTime: Boolean,
        var sharedParents: Boolean,
        var removeFromFamily: Boolean,
    )

    /**
     * Shrinks the invite button into the spinner's size and shape and back, by animating the
     * button's width, height and corner radius together.
     */
    private class AnimatedProgressButton(container: FrameLayout) {

        private val button = container.findViewById<MaterialButton>(R.id.buttonInviteParent)
        private val loadingSpinner = container.findViewById<ProgressBar>(R.id.loadingSpinner)
        /**
         * Lazy, so the size is read on first use, which is the shrink step, and the full button
         * size is kept for the revert.
         */
        private val inviteButtonHeight by lazy { button.height }
        private val inviteButtonWidth by lazy { button.width }

        fun toggleAnimation(revert: Boolean) {
            val startWidth: Int
            val endWidth: Int
            val startHeight: Int
            val endHeight: Int
            val startRadius: Int
            val endRadius: Int

            // Revert grows from the current size back to the recorded size, with the corners going
            // from half the width to the Ui.toPx(10) value. The shrink step does the reverse,
            // ending with a radius of half the spinner width, so a 48-pixel spinner gives 24 and a
            // round button.
            if (revert) {
                startWidth = button.width
                endWidth = inviteButtonWidth
                startHeight = button.height
                endHeight = inviteButtonHeight
                startRadius = startWidth / 2
                endRadius = Ui.toPx(10)
            } else {
                startWidth = inviteButtonWidth
                endWidth = loadingSpinner.width
                startHeight = inviteButtonHeight
                endHeight = loadingSpinner.height
                startRadius = Ui.toPx(10)
                endRadius = endWidth / 2
            }

            val cornerAnimation = ValueAnimator.ofInt(startRadius, endRadius).apply {
                addUpdateListener {
                    val newRadius = it.animatedValue as Int
                    button.cornerRadius = newRadius
                }
            }

            val widthAnimation = ValueAnimator.ofInt(startWidth, endWidth).apply {
                addUpdateListener {
                    val newRadius = it.animatedValue as Int
                    button.updateLayoutParams { width = newRadius }
                }
            }

            val heightAnimation = ValueAnimator.ofInt(startHeight, endHeight).apply {
                addUpdateListener {
                    val newRadius = it.animatedValue as Int
                    button.updateLayoutParams { height = newRadius }
                }
            }

            AnimatorSet().apply {
                interpolator = DecelerateInterpolator()
                duration = 350L

                // On start the button stops taking taps and loses its text, and the spinner is
                // hidden during the motion.
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}

                    override fun onAnimationEnd(animation: Animator) {
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationStart(animation: Animator) {
                        button.isClickable = false
                        button.text = null
                        loadingSpinner.isVisible = false
                    }
                })

                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}

                    // After the animation the spinner shows only in the shrunk state; reverting
                    // restores the label and the button's clicks.
                    override fun onAnimationEnd(animation: Animator) {
                        button.isClickable = revert
                        loadingSpinner.isVisible = revert.not()
                        button.text = if (revert) {
                            button.context.getString(R.string.send_an_invite)
                        } else {
                            null
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationStart(animation: Animator) {}
                })

                playTogether(cornerAnimation, widthAnimation, heightAnimation)
            }.apply {
                start()
            }
        }
    }

    companion object {
        /**
         * Argument keys read in onCreate.
         */
        const val EXTRA_MEMBER_ID = "EXTRA_MEMBER_ID"
        const val EXTRA_CREATE_PARENT = "EXTRA_CREATE_PARENT"
        const val ADD_PHOTO_ON_STARTUP = "ADD_PHOTO_ON_STARTUP"

        // camera/gallery processed together
        private const val REQUEST_PHOTO_CAMERA = 107
        private const val REQUEST_PHOTO_GALLERY = 108

        /**
         * Request codes for the PIN and time-zone screens; each has its own branch in
         * onActivityResult.
         */
        private const val REQUEST_CREATE_PIN = 10001
        private const val REQUEST_TIME_ZONE = 10002
    }
}
