/*
 * Shows a full-screen dialog that assigns one device, identified by the id in its arguments, to a
 * family member or a guest of the current zone. User input arrives through click, text and
 * popup-menu callbacks, and each one produces a new ViewState through reduce. Assigning that state
 * to viewState makes its setter redraw the screen with render. Guests are loaded into a cached
 * list when the fragment is created and reloaded after a guest is created. The action button sends
 * the current state to assignDeviceToUser and closes the dialog once the call succeeds.
 */
package com.branetro.ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import au.com.branetro.R

import com.branetro.app.App
import com.branetro.helper.Ui
import com.branetro.network.Result
import com.branetro.network.model.DeviceAssignmentRequestDto
import com.branetro.network.model.GuestDetails
import com.branetro.repository.ParentRepository

import javax.inject.Inject

class AssignDeviceFragment : DialogFragment() {

    private lateinit var deviceId: String

    companion object {
        private val TAG = AssignDeviceFragment::class.java.simpleName

        private const val KEY_DEVICE_ID = "KEY_DEVICE_ID"

        /**
         * Builds the arguments bundle this fragment expects; onCreate reads the id back under the
         * same key.
         */
        fun makeArgs(deviceId: String) = Bundle().apply {
            putString(KEY_DEVICE_ID, deviceId)
        }
    }

    @Inject
    lateinit var parentRepository: ParentRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // checkNotNull makes a missing device id fail here at creation rather than later, when the
        // request is built.
        deviceId = checkNotNull(requireArguments().getString(KEY_DEVICE_ID))
        // Injection has to run before fetchGuests, because fetchGuests reads the lateinit
        // parentRepository and would throw if it were not yet set.
        App.injector().inject(this)
        fetchGuests()
    }

    /**
     * Inflates the layout and turns on the back and action buttons that the shared nav bar layout
     * contains, then sets the title.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        parentView: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_assign_device, parentView, false).apply {
        findViewById<View>(R.id.layout_nav_bar)
            .findViewById<ImageButton>(R.id.nav_bar_back)
            .visibility = View.VISIBLE
        findViewById<View>(R.id.layout_nav_bar)
            .findViewById<Button>(R.id.nav_bar_action)
            .visibility = View.VISIBLE
        findViewById<View>(R.id.layout_nav_bar)
            .findViewById<TextView>(R.id.nav_bar_title).text = getString(R.string.assign_device)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<View>(R.id.layout_nav_bar)
            .findViewById<ImageButton>(R.id.nav_bar_back).setOnClickListener {
                dismiss()
            }
        requireView().findViewById<View>(R.id.layout_nav_bar)
            .findViewById<Button>(R.id.nav_bar_action).setOnClickListener {
                assign()
            }

        requireView().findViewById<TextView>(R.id.edit_text_device_name)
            .addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // viewState is still null until the end of onViewCreated, so reduce calls made
                    // before then are skipped by the safe call.
                    viewState = viewState?.reduce(ViewState.Change.DeviceName(s.toString()))
                }
            })

        requireView().findViewById<TextView>(R.id.text_member_type_guest).setOnClickListener {
            viewState =
                viewState?.reduce(ViewState.Change.MemberType(ViewState.MemberType.GUEST))
        }

        requireView().findViewById<TextView>(R.id.text_member_type_family).setOnClickListener {
            viewState =
                viewState?.reduce(ViewState.Change.MemberType(ViewState.MemberType.FAMILY))
        }

        // Tapping anywhere on the name row focuses the edit text and opens the keyboard.
        requireView().findViewById<View>(R.id.layout_item_device_name).setOnClickListener {
            Ui.displayKeyboard(
                requireView().findViewById<EditText>(R.id.edit_text_device_name),
                requireContext()
            )
        }

        requireView().findViewById<View>(R.id.layout_item_device_type).setOnClickListener {
            showDevices()
        }

        requireView().findViewById<View>(R.id.layout_item_assignee).setOnClickListener {
            showUsers()
        }

        // Set last so that the first render happens only after every listener above is attached;
        // the setter draws it because the fragment is added by now.
        viewState = ViewState()
    }

    /**
     * A null device type or assignee shows a prompt string instead of a value.
     */
    private fun render(state: ViewState) {
        requireView().findViewById<TextView>(R.id.text_device_type).text =
            state.deviceType ?: getString(R.string.select_device_type)
        requireView().findViewById<TextView>(R.id.text_assignee).text =
            state.assignee ?: getString(R.string.select_user_profile)

        // When the state is invalid the action button is disabled and drawn at 38% opacity, so
        // assign can only be triggered from a valid state.
        if (state.isValid) {
            requireView().findViewById<View>(R.id.layout_nav_bar)
                .findViewById<Button>(R.id.nav_bar_action).isEnabled = true
            requireView().findViewById<View>(R.id.layout_nav_bar)
                .findViewById<Button>(R.id.nav_bar_action).alpha = 1F
        } else {
            requireView().findViewById<View>(R.id.layout_nav_bar)
                .findViewById<Button>(R.id.nav_bar_action).isEnabled = false
            requireView().findViewById<View>(R.id.layout_nav_bar)
                .findViewById<Button>(R.id.nav_bar_action).alpha = 0.38F
        }

        updateMemberType(state.memberType)
    }

    /**
     * Highlights the chosen member type with the brand color fill and white text, and resets the
     * other option to no tint with brand-colored text.
     */
    private fun updateMemberType(type: ViewState.MemberType) {
        val color = ContextCompat.getColor(requireContext(), R.color.brand_secondary)
        when (type) {
            ViewState.MemberType.GUEST -> {
                requireView().findViewById<TextView>(R.id.text_member_type_guest)
                    .backgroundTintList = ColorStateList.valueOf(color)
                requireView().findViewById<TextView>(R.id.text_member_type_guest)
                    .setTextColor(Color.WHITE)
                requireView().findViewById<TextView>(R.id.text_member_type_family)
                    .backgroundTintList = null
                requireView().findViewById<TextView>(R.id.text_member_type_family)
                    .setTextColor(color)
            }
            ViewState.MemberType.FAMILY -> {
                requireView().findViewById<TextView>(R.id.text_member_type_family)
                    .backgroundTintList = ColorStateList.valueOf(color)
                requireView().findViewById<TextView>(R.id.text_member_type_family)
                    .setTextColor(Color.WHITE)
                requireView().findViewById<TextView>(R.id.text_member_type_guest)
                    .backgroundTintList = null
                requireView().findViewById<TextView>(R.id.text_member_type_guest)
                    .setTextColor(color)
            }
        }
    }

    private fun showDevices() {
        val popup =
            PopupMenu(
                activity as AppCompatActivity,
                requireView().findViewById(R.id.layout_item_device_type),
                Gravity.END
            )

        // Each menu item's id is the enum ordinal. For example, the third constant gets id 2 and
        // the click handler maps it back with values()[2].
        DeviceAssignmentRequestDto.Type.values().forEach { type ->
            popup.menu.add(0, type.ordinal, type.ordinal, type.value)
        }

        popup.setOnMenuItemClickListener { menuItem ->
            val type = DeviceAssignmentRequestDto.Type.values()[menuItem.itemId]
            viewState = viewState?.reduce(ViewState.Change.DeviceType(type))
            true
        }
        popup.show()
    }

    private fun showUsers() {
        // Both lists are captured when the menu opens, so item indices still point into the same
        // lists even if fetchGuests replaces guests before the user taps.
        val children = parentRepository.children
        val guests = this.guests
        val popup =
            PopupMenu(
                activity as AppCompatActivity,
                requireView().findViewById(R.id.layout_item_assignee),
                Gravity.END
            )

        // The menu lists children in FAMILY mode and guests in GUEST mode. A null state leaves the
        // menu empty.
        when (viewState?.memberType) {
            ViewState.MemberType.FAMILY -> {
                children.forEachIndexed { i, child ->
                    var addition = ""
                    if (child.isParent) {
                        addition += " (${getString(R.string.parent)})"
                    }
                    popup.menu.add(0, i, i, child.displayName + addition)
                }
            }
            ViewState.MemberType.GUEST -> {
                guests.forEachIndexed { i, guest ->
                    popup.menu.add(0, i, i, "${guest.name?.firstName} ${guest.name?.lastName}")
                }
                // Extra last entry that opens guest creation
                popup.menu.add(0, guests.size, guests.size, "- ${getString(R.string.add_guest)} -")
            }
            null -> {}
        }

        popup.setOnMenuItemClickListener { menuItem ->
            if (menuItem.itemId == guests.size && viewState?.memberType == ViewState.MemberType.GUEST)  {
                val manager = activity?.supportFragmentManager ?: return@setOnMenuItemClickListener true
                val trans = manager.beginTransaction() ?: return@setOnMenuItemClickListener true
                // When a guest is created, the callback reloads the guest list so the next menu
                // shows the new entry.
                val fragment = CreateGuestFragment.newInstance {
                    fetchGuests()
                }
                trans.add(fragment, CreateGuestFragment.TAG)
                trans.commit()
                return@setOnMenuItemClickListener true
            }

            // The item id is used as an index into the list that was captured for the current
            // member type.
            if (viewState?.memberType == ViewState.MemberType.FAMILY) {
                val child = children[menuItem.itemId]
                viewState =
                    viewState?.reduce(ViewState.Change.Assignee(child.displayName, child.id))
            } else if (viewState?.memberType == ViewState.MemberType.GUEST) {
                val guest = guests[menuItem.itemId]
                val name = "${guest.name?.firstName} ${guest.name?.lastName}"
                viewState =
                    viewState?.reduce(ViewState.Change.Assignee(name, guest.id!!))
            }
            true
        }
        popup.show()
    }

    /**
     * Cached guests for the zone. The list stays empty until the first successful fetch, and a
     * null guests field in the response is stored as an empty list.
     */
    private var guests: List<GuestDetails.Guest> = listOf()
    /**
     * This is called from onCreate and from the guest-creation callback. On an error, the alert is
     * shown only if the fragment still has a context.
     */
    internal fun fetchGuests() {
        parentRepository.proxy.getZoneGuests(parentRepository.zoneId) { response ->
            when (response) {
                is Result.Success -> {
                    guests = response.value.guests ?: listOf()
                }
                is Result.Error -> context?.let { response.error.showAsAlertDialog(it) }
            }
        }
    }

    /**
     * Every new state is drawn by render as it is stored, except when the state is null or the
     * fragment is not added, since render needs requireView.
     */
    private var viewState: ViewState? = null
        set(value) {
            if (value != null && isAdded) {
                render(value)
            }
            field = value
        }

    /**
     * The state is sent as the request body. The local activity is cast with as? so that a host
     * which is not a BaseActivity skips the progress dialog instead of crashing.
     */
    private fun assign() {
        val viewState = viewState ?: return
        val activity = activity as? BaseActivity
        activity?.showProgressDialog()
        parentRepository.proxy.assignDeviceToUser(
            parentRepository.zoneId,
            deviceId,
            viewState.toDeviceAssignmentRequestDto()
        ) { response ->
            activity?.dismissProgressDialog()
            // The progress dialog is dismissed before this check, so it is closed even when the
            // fragment has already been removed. The rest of the callback needs a live fragment
            // for getString, dismiss and requireContext.
            if (!isAdded) return@assignDeviceToUser
            when (response) {
                is Result.Success -> {
                    Toast.makeText(
                        context,
                        getString(R.string.device_assigned),
                        Toast.LENGTH_LONG
                    ).show()
                    dismiss()
                }
                is Result.Error -> response.error.showAsAlertDialog(requireContext())
            }
        }
    }

    /**
     * Uses a full-screen dialog style instead of the default window.
     */
    override fun getTheme() = R.style.DialogThemeFullscreen
}
