package com.branetro.ui.todo

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import au.com.branetro.R
import com.branetro.analytics.AnalyticsScreen
import com.branetro.helper.TodoItemHelper
import com.branetro.helper.Ui
import com.branetro.helper.ViewHolder
import com.branetro.helper.applyDiff
import com.branetro.model.TodoItem
import com.branetro.network.Result
import com.branetro.network.model.BorrowDeviceRequest
import com.branetro.network.model.DurationType
import com.branetro.network.model.NotificationDetailsDto
import com.branetro.network.model.NotificationStatusDto
import com.branetro.network.model.NotificationTypeDto
import com.branetro.ui.singlechoice.SingleChoiceFragment
import com.branetro.view.ChildFragment
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.apache.commons.lang3.StringUtils

class TodoListFragment : ChildFragment(R.layout.fragment_todo_list), SingleChoiceFragment.OnItemClickListener {

    private val factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override  fun <T : ViewModel> create(modelClass: Class<T>): T =
            TodoListViewModel(todoItemManager, time) as T
    }

    private val viewModel: TodoListViewModel by viewModels { factory }

    private var cells: List<CellType> = listOf()

    /**
     * The layout resource id doubles as the RecyclerView view type, so onCreateViewHolder can
     * inflate the view type as is.
     */
    sealed class CellType(@field:LayoutRes val layoutResId: Int) {
        class EmptyView: CellType(R.layout.listview_item_todo_placeholder) {
            /**
             * All placeholders are equal, and the constant hash code keeps that consistent, so the
             * diff treats the placeholder as unchanged across updates.
             */
            override fun equals(other: Any?) = other is EmptyView

            override fun hashCode(): Int {
                return 0
            }
        }

        class Todo(val todo: TodoItem): CellType(R.layout.listview_item_todo) {
            override fun equals(other: Any?) = other is Todo && todo == other.todo

            override fun hashCode(): Int {
                return todo.hashCode()
            }
        }
    }

    private inner class Adapter(): RecyclerView.Adapter<ViewHolder>() {
        override fun getItemCount() = cells.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // viewType is the layout id returned by getItemViewType.
            val view = layoutInflater.inflate(viewType, parent, false)
            return ViewHolder(view)
        }

        override fun getItemViewType(position: Int) = cells[position].layoutResId

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val cell = cells[position]

            when (cell) {
                is CellType.EmptyView -> {
                    // Before any to-do has ever been listed, the placeholder explains the feature
                    // with an example icon. Once the observer has set the flag, it shows "nothing
                    // to do" with a grey tick.
                    val titleId = if (parentRepository.userHasSeenAnyToDo()) R.string.nothing_todo else R.string.todo_explanation
                    holder.containerView.findViewById<TextView>(R.id.todo_title).setText(titleId)
                    val iconId = if (parentRepository.userHasSeenAnyToDo()) R.drawable.circle_icon_grey_tick else R.drawable.icon_todo_example
                    holder.containerView.findViewById<ImageView>(R.id.todo_icon).setImageResource(iconId)
                }
                is CellType.Todo -> {
                    val todo = cell.todo

                    with (holder.containerView) {
                        // Every bind resets the indicator, so a reused view never keeps a state
                        // from another item.
                        findViewById<ImageView>(R.id.todo_alert_indicator).visibility = View.GONE
                        findViewById<TextView>(R.id.todo_title).text = TodoItemHelper.getDescription(requireContext(), todo)
                        findViewById<ImageView>(R.id.todo_icon).setImageResource(TodoItemHelper.getIconResourceId(todo.type, todo.displayType))

                        when (todo.type) {
                            NotificationTypeDto.DEVICE_BORROW_REQUEST -> findViewById<Button>(R.id.todo_action).setText(R.string.allow)
                            else -> findViewById<Button>(R.id.todo_action).setText(R.string.options)
                        }
                        // The whole row and the action button trigger the same default action. The
                        // ignore button removes the item with ignore set to true instead.
                        setOnClickListener {
                            performDefaultAction(todo)
                        }
                        findViewById<Button>(R.id.todo_action).setOnClickListener {
                            performDefaultAction(todo)
                        }
                        findViewById<Button>(R.id.todo_ignore).setOnClickListener {
                            viewModel.removeTodoItem(todo, ignore = true)
                        }
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            viewModel.refresh()
        }

        with (requireView().findViewById<RecyclerView>(R.id.recyclerView)) {
            adapter = Adapter()
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        viewModel.todoItems.observe(viewLifecycleOwner) { todoItems ->
            val previousCells = cells
            // Items are sorted ascending by createdTime, so the oldest appears at the top.
            cells = todoItems.sortedBy { it.createdTime }.map {
                CellType.Todo(it)
            }

            if (cells.isEmpty()) {
                cells = listOf(CellType.EmptyView())
            } else {
                // Setting the flag here makes later empty lists show the "nothing to do"
                // placeholder rather than the explanation.
                parentRepository.setUserHasSeenAnyToDo(true)
            }

            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.apply {
                // Two to-dos count as the same item when their ids match, so an edited to-do is an
                // update rather than a remove plus insert. Other pairs fall back to equals:
                // placeholder matches placeholder, and a placeholder never matches a to-do.
                applyDiff(previousCells, cells) { old, new ->
                    if (old is CellType.Todo && new is CellType.Todo) {
                        old.todo.id == new.todo.id
                    } else {
                        old == new
                    }
                }
            }

            // The action button label depends on the item count through getActionName, so it is
            // refreshed after every list change.
            navigationLayout?.updateActionButton()
        }

        viewModel.isRefreshing.observe(viewLifecycleOwner) { isRefreshing ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = isRefreshing
        }

        viewModel.operationInProgress.observe(viewLifecycleOwner) { operationInProgress ->
            if (operationInProgress) {
                showProgressDialog(R.string.updating, R.string.please_wait)
            } else {
                dismissProgressDialog()
            }
        }

        viewModel.lastError.observe(viewLifecycleOwner) { lastError ->
            if (lastError != null) {
                lastError.showAsAlertDialog(requireContext())
                // Clearing the error stops the dialog from reappearing when LiveData redelivers
                // its last value to a new observer. The resulting null delivery is skipped by the
                // check above.
                viewModel.lastError.value = null
            }
        }
    }

    override fun getAnalyticsScreen() = AnalyticsScreen.TO_DO

    /**
     * Becoming unhidden triggers the same conditional auto-update as onVisible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            viewModel.autoUpdateTodoItemsIfNecessary()
        }
    }

    override fun getTitle(context: Context) = context.getString(R.string.todo)

    /**
     * "Ignore all" is offered only for more than one item: with 2 items the label is shown, with 1
     * the label is empty. The label is also empty while the fragment is not added.
     */
    override fun getActionName(context: Context) = if (isAdded)
            if ((viewModel.todoItems.value?.size ?: 0) > 1) context.getString(R.string.ignore_all) else ""
        else
            ""

    override fun onVisible() {
        viewModel.autoUpdateTodoItemsIfNecessary()
    }

    override fun onActionClick() {
        val todoItems = viewModel.todoItems.value

        // With no items there is nothing to ignore, so no confirmation is shown.
        if (todoItems == null || todoItems.isEmpty()) {
            return
        }

        // Confirm before ignoring all.
        val alertDialog = AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)
            .setTitle(R.string.ignore_all_question)
            .setMessage(R.string.ignore_all_confirmation)
            .setNegativeButton(R.string.no, null)
            .setPositiveButton(R.string.yes) { dialogInterface: DialogInterface, i: Int ->
                viewModel.ignoreAllTodoItems()
            }
            .create()
        alertDialog.show()
    }

    /**
     * Set when the duration picker opens and cleared once a choice is handled. The fetched details
     * are paired with this item.
     */
    private var pendingTodoItem: TodoItem? = null
    private var pendingTodoItemDetails: NotificationDetailsDto.Default? = null

    fun performDefaultAction(todoItem: TodoItem) {
        if (todoItem.type == NotificationTypeDto.DEVICE_BORROW_REQUEST) {
            pendingTodoItem = todoItem
            // Old details are cleared first so that a previous request's details can never be used
            // for this item.
            pendingTodoItemDetails = null
            retrieveDefaultDetails(todoItem)

            SingleChoiceFragment.show(
                this,
                TodoListFragment.REQUEST_CODE_SET_DURATION,
                SingleChoiceFragment.makeDurationOptions(requireContext()),
                R.drawable.circle_icon_device_phone,
                getString(R.string.loan_device)
            )
        } else {
            showTodoDetailFragment(todoItem)
        }
    }

    private fun retrieveDefaultDetails(todoItem: TodoItem) {
        lifecycleScope.launch {
            // Only a Success result is acted on. On failure the pending details stay null, and the
            // later selection shows the retrieval error dialog.
            val response = parentRepository.api.getDefaultNotification(todoItem.id)

            if (response is Result.Success) {
                val todoItemDetails = response.value

                if (checkNotificationStatus(activity, todoItemDetails.status)) {
                    // The details are stored only if this item is still the pending one, since the
                    // user may have tapped another borrow request while the fetch ran.
                    if (pendingTodoItem?.id == todoItem.id) {
                        pendingTodoItemDetails = todoItemDetails
                    }
                } else {
                    // A status other than CURRENT means the to-do is stale.
                    // checkNotificationStatus has already told the user, and the list is reloaded.
                    viewModel.refresh()
                }
            }
        }
    }

    private fun showTodoDetailFragment(item: TodoItem) {
        pushFragment(TodoDetailFragment().apply {
            arguments = TodoDetailFragment.makeArgs(item)
        })
    }

    override fun onSingleChoiceSelected(
        fragment: SingleChoiceFragment,
        requestCode: Int,
        number: Int,
        option: SingleChoiceFragment.Option
    ) {
        // A selection with no pending borrow request is ignored.
        val pendingTodoItem = this.pendingTodoItem ?: return

        // Positive option values are minutes converted to seconds, for example 30 becomes 1800.
        // Zero and negative values pass through unchanged.
        var durationInSeconds =  option.getValue<Int>()
        if (durationInSeconds > 0) {
            durationInSeconds = TimeUnit.MINUTES.toSeconds(durationInSeconds.toLong()).toInt()
        }

        performBorrowDevice(pendingTodoItem, pendingTodoItemDetails, durationInSeconds)

        this.pendingTodoItem = null
        this.pendingTodoItemDetails = null
    }

    private fun performBorrowDevice(item: TodoItem, details: NotificationDetailsDto.Default?, timePeriod: Int) {
        // The call needs fetched details that contain a requesting user id and a device id. If the
        // fetch has not finished or returned incomplete data, only an error dialog is shown.
        if (details == null || details.requestingUser == null || StringUtils.isEmpty(
                details.requestingUser!!.id
            )
            || details.device == null || StringUtils.isEmpty(details.device!!.id)
        ) {
            Ui.showMessageDialog(
                requireActivity(),
                R.string.error_retrieving_todo_item,
                R.string.please_try_again_later
            )
            return
        }

        lifecycleScope.launch {
            showProgressDialog(R.string.granting_borrow, R.string.please_wait)

            // A non-negative period is sent as a duration in seconds, so 0 is sent as 0 seconds. A
            // negative period requests the remaining day with no duration value.
            val result = if (timePeriod >= 0) {
                parentRepository.api.borrowDevice(
                    details.device!!.id!!,
                    BorrowDeviceRequest(details.requestingUser!!.id, null, DurationType.SECONDS, timePeriod)
                )
            } else {
                parentRepository.api.borrowDevice(
                    details.device!!.id!!,
                    BorrowDeviceRequest(details.requestingUser!!.id, null, DurationType.REMAINING_DAY, null)
                )
            }

            // The progress dialog is dismissed before either outcome is handled.
            dismissProgressDialog()

            if (result is Result.Error) {
                result.error.showAsAlertDialog(requireContext())
            }

            if (result is Result.Success) {
                // Only a successful borrow marks the to-do as completed.
                todoItemManager.completeTodoItem(item.id)
            }
        }
    }

    companion object {
        /**
         * Passed to the picker; onSingleChoiceSelected does not compare it, so any selection is
         * treated as a duration choice.
         */
        private const val REQUEST_CODE_SET_DURATION = 0

        /**
         * Returns true only for CURRENT. A null status shows an unexpected-error dialog, and
         * ACTIONED, IGNORED or EXPIRED show "no action required" with the matching reason. Dialogs
         * are skipped when the activity is null or finishing, but the return value is the same
         * either way.
         */
        fun checkNotificationStatus(activity: Activity?, status: NotificationStatusDto?): Boolean {
            if (status == null) {
                if (activity != null && !activity.isFinishing()) {
                    val title = activity.getString(R.string.error_retrieving_todo_item)
                    val message = activity.getString(R.string.unexpected_error_contact_support)
                    Ui.showMessageDialog(activity, title, message)
                }
                return false
            }

            @StringRes var reasonId = R.string.todo_has_expired
            when (status) {
                NotificationStatusDto.ACTIONED -> reasonId = R.string.todo_has_already_been_actioned
                NotificationStatusDto.IGNORED -> reasonId = R.string.todo_has_already_been_ignored
                NotificationStatusDto.EXPIRED -> reasonId = R.string.todo_has_expired
                NotificationStatusDto.CURRENT -> return true
            }

            if (activity != null && !activity.isFinishing()) {
                val title = activity.getString(R.string.no_action_required)
                val message = activity.getString(reasonId)
                Ui.showMessageDialog(activity, title, message)
            }
            return false
        }
    }
}
