package com.branetro.ui.todo

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import au.com.branetro.R
import com.branetro.analytics.AnalyticsScreen
import com.branetro.app.App
import com.branetro.helper.TodoItemHelper
import com.branetro.helper.Ui
import com.branetro.helper.ViewHolder
import com.branetro.helper.applyDiff
import com.branetro.model.AccessType
import com.branetro.model.AccessTypeSettings
import com.branetro.model.TodoItem
import com.branetro.network.model.AccessTypeDto
import com.branetro.network.model.NotificationSettingOptionsResponse
import com.branetro.ui.AssignDeviceFragment
import com.branetro.ui.singlechoice.SingleChoiceFragment
import com.branetro.view.ChildFragment
import java.io.Serializable
import kotlinx.coroutines.launch

/**
 * Implements SingleChoiceFragment.OnItemClickListener so that pickers shown with
 * setTargetFragment(this, code) report the chosen option back to onSingleChoiceSelected.
 */
class TodoDetailFragment : ChildFragment(R.layout.fragment_todo_detail), SingleChoiceFragment.OnItemClickListener {
    /**
     * Last cell list delivered by the view model; the adapter reads it for count, view types and
     * binding, and it is replaced before applyDiff so the adapter already sees the new list when
     * the differences are dispatched.
     */
    private var cells: List<TodoDetailCellType> = emptyList()
    /**
     * Created on first access through the injector's factory and scoped to this fragment, so
     * setTodoItem in onCreate and the observers in onViewCreated use the same instance.
     */
    private val viewModel: TodoDetailViewModel by lazy {
        ViewModelProvider(this, App.injector().todoDetailViewModelFactory).get(TodoDetailViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val todoItem = arguments?.getString(KEY_TODO_ITEM_ID, null)?.let { todoItemManager.findTodoItem(it) }
        if (todoItem != null) {
            viewModel.setTodoItem(todoItem)
            // The title is refreshed only once the view model holds the item, because getTitle
            // falls back to the generic to-do string while getTodoItem returns null.
            navigationLayout?.updateTitle()
        } else {
            // Without an item there is nothing to show, so the fragment removes itself.
            popFragment()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The list starts empty, because cells is empty until the first value of viewModel.cells
        // arrives.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = Adapter()

        viewModel.cells.observe(viewLifecycleOwner, Observer { newCells ->
            val oldCells = this.cells
            this.cells = newCells
            // The adapter is fetched from the current view on each update, and applyDiff receives
            // both the previous and the new list so it can update rows from their differences.
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.let { adapter ->
                adapter.applyDiff(oldCells, newCells)
            }
        })

        viewModel.progressDialog.observe(viewLifecycleOwner, Observer {
            if (it == null) {
                dismissProgressDialog()
            } else {
                // A non-null pair opens the dialog, with its first value and its second converted
                // to an Int passed to showProgressDialog.
                showProgressDialog(it.first, it.second.toInt())
            }
        })

        viewModel.popFragment.observe(viewLifecycleOwner, Observer {
            // The value is read through consume(), and only a non-null result pops the fragment.
            if (it.consume() != null) {
                popFragment()
            }
        })

        viewModel.lastError.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                it.showAsAlertDialog(requireContext())
                // Clearing the error after showing it means a later delivery of the LiveData's
                // latest value, such as when the view is recreated, sees null and does not show
                // the dialog again.
                viewModel.lastError.value = null
            }
        })

        viewModel.toast.observe(viewLifecycleOwner, Observer {
            // The text is taken through consume(), so a toast appears only when that call returns
            // a value.
            it.consume()?.let { toast ->
                Toast.makeText(requireContext(), toast, Toast.LENGTH_SHORT).show()
            }
        })

    }

    override fun getAnalyticsScreen() = AnalyticsScreen.TO_DO_DETAILS

    /**
     * Fetches the mute options in a coroutine tied to the fragment's lifecycle; when the view
     * model returns null, no picker is shown.
     */
    private fun onMuteClick(deviceId: String?) {
        lifecycleScope.launch {
            val muteOption = viewModel.getMuteSettingOption()
            if (muteOption != null) {
                showSettingOptionsForTodoItem(deviceId, muteOption)
            }
        }
    }

    /**
     * Builds one picker option per option from the response, each holding a MuteOption; the device
     * id is kept only when includeDeviceId is set, and a null duration becomes an empty string.
     * For example, options with durations "1h" and null and includeDeviceId false give
     * MuteOption(null, "1h") and MuteOption(null, "").
     */
    private fun showSettingOptionsForTodoItem(deviceId: String?, muteOptions: NotificationSettingOptionsResponse.NotificationSettingOptions) {
        val singleChoiceFragment = SingleChoiceFragment()
        val options = muteOptions.options.map { muteOption ->
            SingleChoiceFragment.Option(muteOption.name, MuteOption(if (muteOptions.includeDeviceId) deviceId else null, muteOption.duration ?: ""))
        }
        // The title joins the localised prefix and the description from the response with a single
        // space.
        val title = "%s %s".format(getString(R.string.do_not_notify_me_when), muteOptions.description)
        singleChoiceFragment.arguments = SingleChoiceFragment.makeArgs(options, R.drawable.circle_icon_mute, title)
        // REQUEST_CODE_MUTE sends the choice to the mute branch of onSingleChoiceSelected.
        singleChoiceFragment.setTargetFragment(this, REQUEST_CODE_MUTE)
        singleChoiceFragment.show(parentFragmentManager, null)
    }

    /**
     * Uses the item's display-name string resource, or the generic to-do title when no item is set
     * yet.
     */
    override fun getTitle(context: Context): String = viewModel.getTodoItem()?.let { todoItem ->
        context.getString(TodoItemHelper.getNiceNameResourceId(todoItem))
    } ?: context.getString(R.string.todo)

    /**
     * Opens a duration picker for overriding the routine with the tapped access type; the request
     * code records which type it was, since onSingleChoiceSelected receives only the code and the
     * chosen option.
     */
    private fun onRoutineOverrideAccessTypeClick(accessTypeSettings: AccessTypeSettings, currentAccessTypeSettings: AccessTypeSettings?) {
        val singleChoiceFragment = SingleChoiceFragment()
        val options = SingleChoiceFragment.makeDurationOptions(requireContext())
        singleChoiceFragment.arguments = SingleChoiceFragment.makeArgs(options, accessTypeSettings.circleIconResource, getString(R.string.change_access, accessTypeSettings.getDisplayName(requireContext())))
        // Because this when is used as an expression, it must cover every AccessTypeDto value; a
        // new value also needs its own request code and a branch in onSingleChoiceSelected.
        val requestCode = when (accessTypeSettings.type.dto) {
            AccessTypeDto.PLAY -> REQUEST_CODE_ROUTINE_OVERRIDE_PLAY
            AccessTypeDto.SCHOOL -> REQUEST_CODE_ROUTINE_OVERRIDE_SCHOOL
            AccessTypeDto.STUDY -> REQUEST_CODE_ROUTINE_OVERRIDE_STUDY
            AccessTypeDto.SLEEP -> REQUEST_CODE_ROUTINE_OVERRIDE_SLEEP
        }
        singleChoiceFragment.setTargetFragment(this, requestCode)
        // When the member is currently in a managed SCHOOL access type, a dialog naming managedBy
        // is shown first; the picker opens only on OK, and Cancel does nothing.
        if (currentAccessTypeSettings?.isManaged == true && currentAccessTypeSettings.type == AccessType.SCHOOL) {
            // show message box
            val title = getString(R.string.message_about_school_time_title)
            val message = getString(R.string.message_about_school_time_message, currentAccessTypeSettings.managedBy)
            Ui.showOkCancelDialog(requireContext(), title, message, { _, _ -> singleChoiceFragment.show(parentFragmentManager, null) }, { _, _ -> })
        } else {
            singleChoiceFragment.show(parentFragmentManager, null)
        }
    }

    private fun onDisclosureClick(disclosure: TodoDetailCellType.Disclosure) {
        // Opens the cell's URL with any activity that handles ACTION_VIEW, then records the opened
        // URL with eventLogger.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(disclosure.url)))
        eventLogger.recordOpenURLTodo(disclosure.url)
    }

    private fun onAssignDeviceClick(deviceId: String) {
        val assignDeviceFragment = AssignDeviceFragment()
        assignDeviceFragment.arguments = AssignDeviceFragment.makeArgs(deviceId)
        // The fragment is added without a container view, and the transaction goes on the back
        // stack so Back removes it.
        parentFragmentManager.beginTransaction().add(assignDeviceFragment, null).addToBackStack(null).commit()
    }


    /**
     * Each cell's layout resource id serves as its view type, so onCreateViewHolder can inflate
     * viewType directly and a holder is reused only for cells with the same layout.
     */
    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        override fun getItemCount() = cells.size
        override fun getItemViewType(position: Int) = cells[position].layoutResId
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(layoutInflater.inflate(viewType, parent, false))
        override fun onBindViewHolder(holder: ViewHolder, position: Int) = with(holder) {
            // Each branch looks up its views by id in the inflated layout and sets its click
            // listeners again on every bind, so a recycled holder does not keep the previous
            // cell's handlers.
            when (val cell = cells[position]) {
                is TodoDetailCellType.Text -> {
                    containerView.findViewById<TextView>(R.id.todo_info_text).text = cell.text
                    containerView.findViewById<View>(R.id.todo_info_text_divider).visibility = if (cell.divider) View.VISIBLE else View.GONE
                }
                is TodoDetailCellType.Summary -> {
                    containerView.findViewById<TextView>(R.id.todo_summary).text = cell.title
                    containerView.findViewById<ImageView>(R.id.todo_summary_icon).setImageResource(cell.icon)
                }
                is TodoDetailCellType.ProgressSpinner -> {
                    // Spinner rows hide the divider included in their layout.
                    containerView.findViewById<View>(R.id.divider).visibility = View.GONE
                }
                is TodoDetailCellType.Heading -> {
                    containerView.findViewById<TextView>(R.id.todo_heading).setText(cell.heading)
                }
                is TodoDetailCellType.MemberRequestText -> {
                    containerView.findViewById<TextView>(R.id.todo_member_request).text = cell.text
                }
                is TodoDetailCellType.BoldText -> {
                    containerView.findViewById<TextView>(R.id.todo_info_text_bold).text = cell.text
                }
                is TodoDetailCellType.Mute -> {
                    containerView.findViewById<Button>(R.id.todo_detail_mute).setOnClickListener { onMuteClick(cell.deviceId) }
                }
                is TodoDetailCellType.Ignore -> {
                    containerView.findViewById<TextView>(R.id.todo_ignore_title).visibility = if (cell.showTitle) View.VISIBLE else View.GONE
                    containerView.findViewById<Button>(R.id.todo_detail_ignore).setOnClickListener { viewModel.removeTodoItem(true) }
                }
                is TodoDetailCellType.RoutineOverride -> {
                    // A member with no available access types gets no visible buttons.
                    val accessTypeSettings = cell.member.availableAccessTypeSettings ?: emptySet<AccessTypeSettings>()
                    val currentAccessType = cell.member.currentAccessType

                    // All four buttons are hidden first because the holder may be recycled; only
                    // types present in the set are made visible again below.
                    containerView.findViewById<Button>(R.id.todo_routine_override_access_play).visibility = View.GONE
                    containerView.findViewById<Button>(R.id.todo_routine_override_access_school).visibility = View.GONE
                    containerView.findViewById<Button>(R.id.todo_routine_override_access_study).visibility = View.GONE
                    containerView.findViewById<Button>(R.id.todo_routine_override_access_sleep).visibility = View.GONE

                    for (accessTypeSettings in accessTypeSettings) {
                        val button = when (accessTypeSettings.type) {
                            // MONITORED and PLAY share the play button; if both are in the set,
                            // whichever comes later in iteration sets that button's icon, tag,
                            // state and listener.
                            AccessType.MONITORED, AccessType.PLAY -> containerView.findViewById<Button>(R.id.todo_routine_override_access_play)
                            AccessType.SCHOOL -> containerView.findViewById<Button>(R.id.todo_routine_override_access_school)
                            AccessType.STUDY -> containerView.findViewById<Button>(R.id.todo_routine_override_access_study)
                            AccessType.SLEEP -> containerView.findViewById<Button>(R.id.todo_routine_override_access_sleep)
                        }

                        button.background = accessTypeSettings.getCircleIconVector(containerView.context)
                        // Managed types stay visible but disabled.
                        button.isEnabled = !accessTypeSettings.isManaged
                        button.tag = accessTypeSettings
                        button.visibility = View.VISIBLE
                        // A button is activated only when its type equals the member's current
                        // type; for example, a current SCHOOL type activates only the school
                        // button.
                        button.isActivated = currentAccessType != null && accessTypeSettings.type == currentAccessType.type
                        button.setOnClickListener { onRoutineOverrideAccessTypeClick(accessTypeSettings, currentAccessType) }
                    }
                }
                is TodoDetailCellType.Disclosure -> {
                    containerView.findViewById<TextView>(R.id.todo_disclosure_text).text = cell.text

                    val imageView = containerView.findViewById<ImageView>(R.id.todo_disclosure_image)
                    // The image is hidden only when there is neither a resource (0 means none) nor
                    // a URL.
                    imageView.visibility = if (cell.imageRes == 0 && cell.imageUrl == null) View.GONE else View.VISIBLE
                    // With a URL the loader is used, also given imageRes when it is set; without a
                    // URL a non-zero resource is set directly, and an image with neither stays
                    // hidden.
                    cell.imageUrl?.let { imageUrl ->
                        if (cell.imageRes == 0) {
                            imageLoader.load(imageUrl, imageView)
                        } else {
                            imageLoader.load(imageUrl, cell.imageRes, imageView)
                        }
                    } ?: run {
                        if (cell.imageRes != 0) {
                            imageView.setImageResource(cell.imageRes)
                        }
                    }

                    containerView.findViewById<View>(R.id.todo_disclosure_text_divider).visibility = if (cell.divider) View.VISIBLE else View.GONE
                    // The whole row, not just the text, opens the disclosure URL.
                    containerView.setOnClickListener { onDisclosureClick(cell) }
                }
                is TodoDetailCellType.AllowWebsite -> {
                    val checkBoxPlay = containerView.findViewById<CheckBox>(R.id.todo_allow_website_access_play)
                    val checkBoxSchool = containerView.findViewById<CheckBox>(R.id.todo_allow_website_access_school)
                    val checkBoxStudy = containerView.findViewById<CheckBox>(R.id.todo_allow_website_access_study)
                    val checkBoxSleep = containerView.findViewById<CheckBox>(R.id.todo_allow_website_access_sleep)
                    val allowButton = containerView.findViewById<Button>(R.id.todo_allow_website_allow)

                    containerView.findViewById<TextView>(R.id.todo_allow_access_website).text = getString(R.string.allow_access_website, cell.profile)

                    // Local function that closes over the four checkboxes, so Allow is enabled
                    // only while at least one is checked; it runs once here for the initial state
                    // and again on every toggle.
                    fun updateAllowButton() {
                        allowButton.isEnabled = checkBoxPlay.isChecked || checkBoxSchool.isChecked || checkBoxStudy.isChecked || checkBoxSleep.isChecked
                    }

                    updateAllowButton()
                    checkBoxPlay.setOnCheckedChangeListener { _, _ -> updateAllowButton() }
                    checkBoxSchool.setOnCheckedChangeListener { _, _ -> updateAllowButton() }
                    checkBoxStudy.setOnCheckedChangeListener { _, _ -> updateAllowButton() }
                    checkBoxSleep.setOnCheckedChangeListener { _, _ -> updateAllowButton() }

                    // The checkbox states are read when Allow is tapped, not when the row is
                    // bound.
                    allowButton.setOnClickListener { viewModel.allowWebsite(cell.host, cell.profileId, checkBoxPlay.isChecked, checkBoxSchool.isChecked, checkBoxStudy.isChecked, checkBoxSleep.isChecked) }
                }
                is TodoDetailCellType.AddGuest -> {
                    // Guest requests go straight to the view model with the cell's device and
                    // requesting user ids.
                    containerView.findViewById<Button>(R.id.button_add_guest).setOnClickListener { viewModel.onAddGuestClick(cell.deviceId, cell.requestingUserId) }
                }
                is TodoDetailCellType.AssignDevice -> {
                    // Unlike add-guest and block, assigning a device opens a separate fragment
                    // rather than calling the view model.
                    containerView.findViewById<Button>(R.id.button_assign_device).setOnClickListener { onAssignDeviceClick(cell.deviceId) }
                }
                is TodoDetailCellType.BlockDevice -> {
                    containerView.findViewById<Button>(R.id.button_block).setOnClickListener { viewModel.blockDeviceFromWifi(cell.deviceId) }
                }
            }
        }
    }

    /**
     * Results are routed by request code: each routine-override code maps back to its access type
     * and passes the chosen option's numeric value as an Int, while the mute code reads back the
     * MuteOption built in showSettingOptionsForTodoItem. Any other code is ignored.
     */
    override fun onSingleChoiceSelected(fragment: SingleChoiceFragment, requestCode: Int, position: Int, option: SingleChoiceFragment.Option) {
        when (requestCode) {
            REQUEST_CODE_ROUTINE_OVERRIDE_PLAY -> viewModel.addRoutineOverride(AccessTypeDto.PLAY, option.getValue<Number>().toInt())
            REQUEST_CODE_ROUTINE_OVERRIDE_SCHOOL -> viewModel.addRoutineOverride(AccessTypeDto.SCHOOL, option.getValue<Number>().toInt())
            REQUEST_CODE_ROUTINE_OVERRIDE_STUDY -> viewModel.addRoutineOverride(AccessTypeDto.STUDY, option.getValue<Number>().toInt())
            REQUEST_CODE_ROUTINE_OVERRIDE_SLEEP -> viewModel.addRoutineOverride(AccessTypeDto.SLEEP, option.getValue<Number>().toInt())
            REQUEST_CODE_MUTE -> {
                val muteOption = option.getValue<MuteOption>()
                viewModel.muteTodoItem(muteOption.deviceId, muteOption.duration)
            }
        }
    }

    /**
     * Implements Serializable so it can travel as an option value in the Bundle that
     * SingleChoiceFragment.makeArgs builds for the picker's arguments.
     */
    data class MuteOption(val deviceId: String?, val duration: String) : Serializable

    companion object {
        private const val KEY_TODO_ITEM_ID = "KEY_TODO_ITEM_ID"

        /**
         * Each picker shown by this fragment gets its own code, so these values need only differ
         * from one another.
         */
        private const val REQUEST_CODE_MUTE = 105
        private const val REQUEST_CODE_ROUTINE_OVERRIDE_PLAY = 106
        private const val REQUEST_CODE_ROUTINE_OVERRIDE_SCHOOL = 107
        private const val REQUEST_CODE_ROUTINE_OVERRIDE_STUDY = 108
        private const val REQUEST_CODE_ROUTINE_OVERRIDE_SLEEP = 109

        fun makeArgs(todoItem: TodoItem) = Bundle().apply {
            putString(KEY_TODO_ITEM_ID, todoItem.id)
        }
    }
}
