/*
 * Shows a dialog for viewing and changing how one zone member's internet access is controlled.
 * Callers open it through show, which stores only the member id in the arguments, and onCreate
 * hands that id to the view model. onViewCreated observes four view model streams: the enabled
 * flag drives the switch, inProgress locks the controls and runs the shimmer, displayState
 * rebuilds the dialog for one of several states, and action shows an error or closes the dialog.
 * Taps call view model methods directly, except access-type buttons without their own handler,
 * which open a SingleChoiceFragment whose choice comes back through onSingleChoiceSelected.
 */
package com.branetro.ui.changecontrol

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels

import au.com.branetro.R

import com.facebook.shimmer.ShimmerFrameLayout
import com.branetro.app.App
import com.branetro.helper.FormatUtils
import com.branetro.helper.ViewModelFactory
import com.branetro.model.AccessType
import com.branetro.model.AccessTypeSettings
import com.branetro.model.ZoneMember
import com.branetro.ui.singlechoice.SingleChoiceFragment
import com.google.android.material.snackbar.Snackbar

import javax.inject.Inject

import org.joda.time.DateTime
import org.joda.time.LocalTime
import org.joda.time.Minutes

class ChangeControlFragment : DialogFragment(), SingleChoiceFragment.OnItemClickListener {

    /**
     * Set by App.injector() in onCreate. Being lateinit, reading it before then throws, and the
     * viewModel delegate below reads it.
     */
    @Inject
    lateinit var factory: ViewModelFactory<ChangeControlViewModel>

    /**
     * Created lazily on first access using the injected factory, so nothing may touch viewModel
     * before injection has run.
     */
    private val viewModel: ChangeControlViewModel by viewModels { factory }

    companion object {
        private const val KEY_MEMBER_ID = "KEY_MEMBER_ID"
        /**
         * Substituted into several string resources as the product name shown in titles and
         * descriptions.
         */
        private const val MANAGED_APP_NAME = "Harbor Guard"

        /**
         * Only the member id goes into the arguments; the view model is left to resolve the member
         * from it in initialise.
         */
        fun makeArgs(member: ZoneMember) = Bundle().apply {
            putString(KEY_MEMBER_ID, member.id)
        }

        fun show(fragmentManager: FragmentManager, member: ZoneMember) {
            val fragment = ChangeControlFragment()
            fragment.arguments = makeArgs(member)

            fragment.show(fragmentManager, null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the viewModel access two lines down, because the lazy delegate builds
        // the view model from factory.
        App.injector().inject(this)

        // Null if the fragment was created without makeArgs; the value is passed on to initialise
        // unchanged.
        val memberId = arguments?.getString(KEY_MEMBER_ID)

        viewModel.initialise(memberId)
    }

    /**
     * Called only from an observer bound to viewLifecycleOwner, so requireView() has a view to
     * return here.
     */
    private fun onInProgressChanged(inProgress: Boolean) {
        // Enable/disable the UI controls
        val enabled = !inProgress

        requireView().findViewById<ConstraintLayout>(R.id.branetroEnableContainer).isEnabled = enabled

        val access = requireView().findViewById<ViewGroup>(R.id.accessTypesContainer)

        // Disabling a ViewGroup does not disable its children, so each access-type button added by
        // onUpdateDisplayState is switched individually.
        for (i in 0 until access.childCount) {
            access.getChildAt(i).isEnabled = enabled
        }

        requireView().findViewById<Button>(R.id.revertButton).isEnabled = enabled
        requireView().findViewById<Button>(R.id.actionButton).isEnabled = enabled

        // Show or hide the loading animation
        val shimmerView = requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout)

        if (inProgress) {
            shimmerView.showShimmer(true)
        }
        else {
            shimmerView.hideShimmer()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_change_control, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Cancel only closes the dialog and calls nothing on the view model.
        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
            dismiss()
        }

        // Bind to the viewmodel
        viewModel.braneTroEnabled.observe(viewLifecycleOwner) { enabled ->
            // The text of the switch changes depending on status
            val enabledText = if (enabled == true) R.string.managed_app_enabled else R.string.managed_app_disabled

            // Null is treated as disabled for both the title text and the switch.
            requireView().findViewById<TextView>(R.id.enabledTitle).text = getString(enabledText, MANAGED_APP_NAME)
            requireView().findViewById<Switch>(R.id.enabledSwitch).isChecked = enabled == true
        }

        viewModel.inProgress.observe(viewLifecycleOwner) { inProgress ->
            onInProgressChanged(inProgress)
        }

        viewModel.displayState.observe(viewLifecycleOwner) { displayState ->
            onUpdateDisplayState(displayState)
        }

        // The consumed event is matched once; any result other than the two handled actions falls
        // through to the empty else branch.
        viewModel.action.observe(viewLifecycleOwner) { eventAction ->
            when (val action = eventAction.consume()) {
                is ChangeControlViewModel.Action.ShowError -> {
                    Snackbar.make(view, action.error.message, Snackbar.LENGTH_LONG).show()
                }
                is ChangeControlViewModel.Action.DismissDialog -> {
                    dismiss()
                }
                else -> {
                }
            }
        }
    }

    /**
     * Every branch except Gone sets the visibility of the enable container, description, override,
     * action button and access-type views, because the same layout is reused across states and an
     * earlier state's visibility would otherwise persist. Click listeners are replaced on each
     * emission so they capture the member from the latest state.
     */
    private fun onUpdateDisplayState(displayState: ChangeControlViewModel.DisplayState) {
        when (displayState) {
            is ChangeControlViewModel.DisplayState.ControlledBy -> {
                // The second argument becomes the header icon's selected state, which a
                // state-aware drawable can use to pick its look.
                setHeaderIcon(R.drawable.circle_icon_padlock, true)

                requireView().findViewById<View>(R.id.branetroEnableContainer).visibility = View.GONE

                requireView().findViewById<TextView>(R.id.mainTitle).text = getString(R.string.currently_managed_by, displayState.member.firstName, displayState.zoneName)
                requireView().findViewById<View>(R.id.description).visibility = View.GONE
                requireView().findViewById<View>(R.id.overrideContainer).visibility = View.GONE
                requireView().findViewById<View>(R.id.actionButton).visibility = View.VISIBLE

                requireView().findViewById<View>(R.id.accessTypesContainer).visibility = View.GONE

                requireView().findViewById<Button>(R.id.actionButton).setText(R.string.take_back_control)
                // Captures this state's member; a later emission installs a new listener with the
                // new member.
                requireView().findViewById<Button>(R.id.actionButton).setOnClickListener {
                    viewModel.takeBackControl(displayState.member)
                }
            }
            is ChangeControlViewModel.DisplayState.Default -> {
                setHeaderIcon(R.drawable.circle_icon_globe_grey, false)

                requireView().findViewById<TextView>(R.id.mainTitle).setText(R.string.swap_internet_access_to)
                requireView().findViewById<View>(R.id.branetroEnableContainer).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.actionButton).visibility = View.GONE
                requireView().findViewById<View>(R.id.description).visibility = View.GONE

                requireView().findViewById<ConstraintLayout>(R.id.branetroEnableContainer).setOnClickListener {
                    // Requests the opposite of the switch's current state. The switch itself only
                    // changes when braneTroEnabled emits, in the observer above.
                    viewModel.toggleBraneTroEnabled(displayState.member, !requireView().findViewById<Switch>(R.id.enabledSwitch).isChecked)
                }

                // The override row appears only when the state carries an override.
                requireView().findViewById<View>(R.id.overrideContainer).visibility = if (displayState.override != null) View.VISIBLE else View.GONE

                // The remaining time is the whole minutes from now until endTime, with
                // part-minutes dropped: an end 90.5 minutes away gives 90, and an end already
                // passed gives a negative number.
                displayState.override?.let { override ->
                    requireView().findViewById<TextView>(R.id.overrideTitle).text = getString(
                        R.string.in_override_since,
                        override.accessType.getDisplayNameCapitalised(requireContext()),
                        FormatUtils.formatDuration(
                            requireContext(),
                            Minutes.minutesBetween(
                                DateTime.now(),
                                override.endTime
                            ).minutes
                        ))

                    // Set only when an override exists; the revert button sits in the override row
                    // hidden above otherwise.
                    requireView().findViewById<Button>(R.id.revertButton).setOnClickListener {
                        viewModel.revertNow(displayState.member)
                    }
                }

                // An empty list hides the container entirely instead of showing an empty row.
                requireView().findViewById<View>(R.id.accessTypesContainer).visibility = if (displayState.accessTypes.isNotEmpty()) View.VISIBLE else View.GONE

                // Cleared first so that a repeated Default emission replaces the buttons instead
                // of adding a second set.
                requireView().findViewById<LinearLayout>(R.id.accessTypesContainer).removeAllViews()

                // No click handler is passed, so each of these buttons opens the duration picker
                // from createAccessTypeButton.
                for (accessType in displayState.accessTypes) {
                    requireView().findViewById<LinearLayout>(R.id.accessTypesContainer).addView(
                        createAccessTypeButton(accessType)
                    )
                }
            }
            is ChangeControlViewModel.DisplayState.ActiveMinimal -> {
                // In this state only the enable toggle is actionable; the action button and access
                // types stay hidden.
                setHeaderIcon(R.drawable.circle_icon_branetro, true)

                requireView().findViewById<TextView>(R.id.mainTitle).text = getString(R.string.managed_app_is_active, MANAGED_APP_NAME)
                requireView().findViewById<TextView>(R.id.description).text = getString(R.string.managed_app_is_active_across_devices, MANAGED_APP_NAME)
                requireView().findViewById<View>(R.id.description).visibility = View.VISIBLE

                requireView().findViewById<View>(R.id.actionButton).visibility = View.GONE
                requireView().findViewById<View>(R.id.overrideContainer).visibility = View.GONE
                requireView().findViewById<View>(R.id.accessTypesContainer).visibility = View.GONE

                requireView().findViewById<View>(R.id.branetroEnableContainer).visibility = View.VISIBLE

                requireView().findViewById<ConstraintLayout>(R.id.branetroEnableContainer).setOnClickListener {
                    viewModel.toggleBraneTroEnabled(displayState.member, !requireView().findViewById<Switch>(R.id.enabledSwitch).isChecked)
                }
            }
            is ChangeControlViewModel.DisplayState.Reactivate -> {
                // Same layout as ActiveMinimal but with the inactive wording; only the enable
                // toggle remains usable.
                setHeaderIcon(R.drawable.circle_icon_branetro, true)

                requireView().findViewById<TextView>(R.id.mainTitle).text = getString(R.string.managed_app_is_inactive, MANAGED_APP_NAME)
                requireView().findViewById<TextView>(R.id.description).text = getString(R.string.managed_app_is_inactive_across_devices, MANAGED_APP_NAME)
                requireView().findViewById<View>(R.id.description).visibility = View.VISIBLE

                requireView().findViewById<View>(R.id.overrideContainer).visibility = View.GONE
                requireView().findViewById<View>(R.id.accessTypesContainer).visibility = View.GONE

                requireView().findViewById<View>(R.id.branetroEnableContainer).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.actionButton).visibility = View.GONE

                requireView().findViewById<ConstraintLayout>(R.id.branetroEnableContainer).setOnClickListener {
                    viewModel.toggleBraneTroEnabled(displayState.member, !requireView().findViewById<Switch>(R.id.enabledSwitch).isChecked)
                }
            }
            is ChangeControlViewModel.DisplayState.SchoolManagedTime -> {
                setHeaderIcon(R.drawable.circle_icon_school, true)

                requireView().findViewById<TextView>(R.id.mainTitle).text = getString(R.string.not_at_school_today)

                // Falls back to 23:59 when the member has no upNextInfo or no switchOverTime.
                val endTime = displayState.member.upNextInfo?.switchOverTime?.toLocalTime() ?: LocalTime(23, 59)

                // A 24-hour time of 15:30 becomes "3:30 PM" in an English locale; the AM/PM text
                // follows the default locale.
                val endTimeStr = endTime.toString("h:mm a")

                // Builds styled text by appending plain and bold parts in order and then assigns
                // the result to the description.
                SpannableStringBuilder().apply {
                    append(getString(R.string.school_manages_access, displayState.schoolName, displayState.member.firstName))

                    if (displayState.isInsights) {
                        StyleSpan(Typeface.BOLD).apply {
                            // The start offset is taken before appending, so the span covers
                            // exactly the appended text: with 40 characters already present and 25
                            // appended, it spans 40 to 65.
                            val start = length
                            append(getString(R.string.taking_out_of_school, displayState.member.firstName))
                            setSpan(this, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                    }
                    else {
                        StyleSpan(Typeface.BOLD).apply {
                            val start = length
                            append(getString(R.string.premium_smst_warning))
                            setSpan(this, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        }

                        // Appended after the span's exclusive end, so this line is not bold.
                        append("\n\n" + getString(R.string.select_new_access_type, endTimeStr))
                    }

                    requireView().findViewById<TextView>(R.id.description).text = this
                }

                requireView().findViewById<View>(R.id.description).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.overrideContainer).visibility = View.GONE
                // The container shows only for two or more access types; with zero or one, the
                // Proceed action button is shown instead.
                requireView().findViewById<View>(R.id.accessTypesContainer).visibility = if (displayState.accessTypes.size > 1 ) View.VISIBLE else View.GONE

                if (displayState.accessTypes.size > 1) {
                    requireView().findViewById<View>(R.id.actionButton).visibility = View.GONE

                    requireView().findViewById<LinearLayout>(R.id.accessTypesContainer).removeAllViews()

                    for (accessType in displayState.accessTypes) {
                        requireView().findViewById<LinearLayout>(R.id.accessTypesContainer).addView(
                            createAccessTypeButton(accessType) {
                                // These buttons skip the duration picker and apply the chosen type
                                // until the end of the period.
                                viewModel.untilEndOfPeriod(displayState.member, accessType.type)
                            }
                        )
                    }
                }
                else {
                    requireView().findViewById<View>(R.id.actionButton).visibility = View.VISIBLE
                    requireView().findViewById<Button>(R.id.actionButton).text = getString(R.string.proceed)
                }

                // Set in both cases, but the action button is visible only when there is at most
                // one access type; this call passes no access type.
                requireView().findViewById<Button>(R.id.actionButton).setOnClickListener {
                    viewModel.untilEndOfPeriod(displayState.member)
                }

                requireView().findViewById<View>(R.id.branetroEnableContainer).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.branetroEnableContainer).setOnClickListener {
                    viewModel.toggleBraneTroEnabled(displayState.member, !requireView().findViewById<Switch>(R.id.enabledSwitch).isChecked)
                }
            }
            is ChangeControlViewModel.DisplayState.InsightsPutBackInSchool -> {
                setHeaderIcon(R.drawable.circle_icon_branetro, true)

                requireView().findViewById<TextView>(R.id.mainTitle).text = getString(R.string.return_to_school_title, displayState.member.firstName)
                requireView().findViewById<TextView>(R.id.description).text = getString(R.string.return_to_school_text)
                // Here the action button reverts the member rather than taking back control or
                // proceeding.
                requireView().findViewById<Button>(R.id.actionButton).text = getString(R.string.continue_capitalized)

                requireView().findViewById<View>(R.id.description).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.overrideContainer).visibility = View.GONE
                requireView().findViewById<View>(R.id.accessTypesContainer).visibility = View.GONE

                requireView().findViewById<View>(R.id.branetroEnableContainer).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.actionButton).visibility = View.VISIBLE

                requireView().findViewById<Button>(R.id.actionButton).setOnClickListener {
                    viewModel.revertNow(displayState.member)
                }

                requireView().findViewById<ConstraintLayout>(R.id.branetroEnableContainer).setOnClickListener {
                    viewModel.toggleBraneTroEnabled(displayState.member, !requireView().findViewById<Switch>(R.id.enabledSwitch).isChecked)
                }
            }
            // When the view model reports the state gone, the dialog closes itself.
            ChangeControlViewModel.DisplayState.Gone -> {
                dismiss()
            }
        }
    }

    /**
     * mutate() gives this ImageView a drawable whose state is not shared with other drawables
     * loaded from the same resource, so setting the selected state here does not carry over to
     * them.
     */
    private fun setHeaderIcon(drawableResId: Int, enabled: Boolean) {
        val drawable = AppCompatResources.getDrawable(requireContext(), drawableResId)
        requireView().findViewById<ImageView>(R.id.headerIcon).setImageDrawable(drawable?.mutate())
        requireView().findViewById<ImageView>(R.id.headerIcon).isSelected = enabled
    }

    private fun createAccessTypeButton(accessTypeSettings: AccessTypeSettings, onClickListener: (() -> Unit)? = null): View {
        // The container is passed only to give the inflated view correct layout params;
        // attachToRoot is false because the caller adds the view itself.
        val view = layoutInflater.inflate(R.layout.include_control_access_button, requireView().findViewById(R.id.accessTypesContainer), false)

        val label = view.findViewById<TextView>(R.id.label)

        label.text = accessTypeSettings.getDisplayNameCapitalised(view.context)
        // Always selected, so state-aware backgrounds show their selected look for every
        // access-type button.
        view.isSelected = true

        val icon = view.findViewById<ImageView>(R.id.icon)
        icon.setImageDrawable(accessTypeSettings.getCircleIconVector(view.context))

        // A supplied handler takes priority; otherwise the duration picker opens with the access
        // type's ordinal as its id, which onSingleChoiceSelected turns back into an AccessType.
        view.setOnClickListener {
            if (onClickListener != null) {
                onClickListener()
            }
            else {
                SingleChoiceFragment.show(
                    this,
                    accessTypeSettings.type.ordinal,
                    SingleChoiceFragment.makeDurationOptions(view.context),
                    accessTypeSettings.circleIconResource,
                    view.context.getString(R.string.change_access, accessTypeSettings.getDisplayName(view.context))
                )
            }
        }

        return view
    }

    /**
     * Receives the picker's result; the id is the ordinal passed to SingleChoiceFragment.show in
     * createAccessTypeButton.
     */
    override fun onSingleChoiceSelected(singleChoiceFragment: SingleChoiceFragment, id: Int, position: Int, option: SingleChoiceFragment.Option)
    {
        // If the view model has no member loaded yet, the choice is dropped.
        val member = viewModel.member.value ?: return

        // The option value is read as a Number and truncated: 30 gives 30 minutes, and 90.9 would
        // give 90.
        val minutes = Minutes.minutes(option.getValue<Number>().toInt())
        // Relies on AccessType keeping the same ordinal order as when the picker was opened; an id
        // outside the enum's range throws.
        val accessType = AccessType.values()[id]

        viewModel.changeAccessType(member, accessType, minutes)
    }

    /**
     * Overrides the dialog theme for this fragment with the overlay style defined in resources.
     */
    override fun getTheme(): Int {
        return R.style.Theme_OverlayDialog_MinWidth
    }
}
