package com.branetro.ui.todo

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import au.com.branetro.R
import com.branetro.helper.Event
import com.branetro.helper.ResourceProvider
import com.branetro.helper.TodoItemHelper
import com.branetro.model.TodoItem
import com.branetro.network.CompletionError
import com.branetro.network.Result
import com.branetro.network.model.AccessTypeDto
import com.branetro.network.model.AppPlatformDto
import com.branetro.network.model.CreateNotificationSettingRequest
import com.branetro.network.model.MemberGuestDto
import com.branetro.network.model.NotificationDetailsDto
import com.branetro.network.model.NotificationSettingOptionsResponse
import com.branetro.network.model.NotificationTypeDto
import com.branetro.network.model.SettingsItem
import com.branetro.network.model.UrlAccessRequest
import com.branetro.repository.ParentRepository
import com.branetro.repository.TodoItemManager
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class TodoDetailViewModel(
    private val parentRepository: ParentRepository,
    private val todoItemManager: TodoItemManager,
    private  val provider: ResourceProvider
) : ViewModel() {

    /**
     * The API client is read from the repository once at construction, so every call in this class
     * uses that instance.
     */
    private val api = parentRepository.api

    /**
     * Set by setTodoItem and awaited both by the cell-building coroutine and by
     * addRoutineOverride, so the details are fetched once and shared; stays null until an item is
     * set.
     */
    private var details: Deferred<NotificationDetailsDto?>? = null
    /**
     * Null until a cell builder sees hasSettingOptions and calls fetchSettingsAsync; a failed
     * fetch leaves a Deferred that resolves to null, because getOrNull drops the error.
     */
    private var settingOptions: Deferred<NotificationSettingOptionsResponse?>? = null
    /**
     * Holds the first item passed to setTodoItem; later calls are ignored, so it never changes
     * once set.
     */
    private var todoItem: TodoItem? = null
    /**
     * Starts as a summary plus spinner, then is replaced by the full cell list or, if details
     * failed to load, the summary alone.
     */
    val cells = MutableLiveData<List<TodoDetailCellType>>()

    /**
     * Pair of string resource ids shown while work runs; null hides the dialog.
     */
    val progressDialog = MutableLiveData<Pair<Int, Int>?>(null)
    /**
     * Receives the CompletionError of failed Results from detail loading and actions; the settings
     * prefetch does not report here.
     */
    val lastError = MutableLiveData<CompletionError?>(null)
    val toast = MutableLiveData<Event<String>>()
    /**
     * Emitted only after a successful complete, ignore, override, mute, block or guest action.
     */
    val popFragment = MutableLiveData<Event<Unit>>()

    fun getTodoItem(): TodoItem? = todoItem

    fun getDetails(): Deferred<NotificationDetailsDto?>? = details

    fun getSettingOptions(): Deferred<NotificationSettingOptionsResponse?>? = settingOptions

    /**
     * Chooses the endpoint by item type: routine override requests and any unlisted type both use
     * the default notification endpoint, and both access point types share one. On failure the
     * error goes to lastError and null is returned, which makes setTodoItem fall back to the
     * summary cell.
     */
    private suspend fun fetchDetails(item: TodoItem) : NotificationDetailsDto? {
        val ret = when (item.type) {
            NotificationTypeDto.ROUTINE_OVERRIDE_REQUEST ->
                api.getDefaultNotification(item.id)

            NotificationTypeDto.URL_ACCESS_REQUEST ->
                api.getUrlAccessRequest(item.id)

            NotificationTypeDto.HAZARD_APP_INSTALLED ->
                api.getHazardAppInstalled(item.id)

            NotificationTypeDto.NEW_DEVICE_CONNECTED_NETWORK,
            NotificationTypeDto.NEW_USER_CONNECTED_NETWORK ->
                api.getAccessPointNotification(item.id)

            else ->
                api.getDefaultNotification(item.id)
        }
        if (ret is Result.Error) {
            lastError.value = ret.error
        }
        return ret.getOrNull()
    }
    suspend fun getMuteSettingOption(): NotificationSettingOptionsResponse.NotificationSettingOptions? = getSettingOption(SettingsItem.Type.MUTE)
    /**
     * Waits for the prefetched options under a please-wait dialog, then picks the first option of
     * the given type. Returns null if options were never prefetched, if the fetch failed, or if no
     * option matches; for example a response holding only a non-mute option makes
     * getMuteSettingOption return null.
     */
    suspend fun getSettingOption(type: SettingsItem.Type): NotificationSettingOptionsResponse.NotificationSettingOptions? {
        progressDialog.value =  R.string.please_wait to R.string.please_wait
        val maybeSettings = settingOptions?.await()
        progressDialog.value = null;
        return maybeSettings?.settingOptions?.firstOrNull { it.type == type }
    }
    /**
     * Only the first call has effect. It publishes a summary and spinner at once, starts the
     * details fetch as a shared Deferred, then launches a second coroutine that awaits it and
     * swaps in the full cells. Because getCells runs inside that coroutine, the settings prefetch
     * also starts only after the details arrive.
     */
    fun setTodoItem(todoItem: TodoItem) {
        if (this.todoItem != null) return
        this.todoItem = todoItem
            cells.value = listOf(
                TodoDetailCellType.Summary(
                    todoItem.title,
                    TodoItemHelper.getIconResourceId(todoItem.type, todoItem.displayType)
                ),
                TodoDetailCellType.ProgressSpinner
            )
            details = viewModelScope.async { fetchDetails(todoItem) }
            viewModelScope.launch {
                val d = details?.await()
                // If the details are null because the fetch failed, the spinner is removed and
                // only the summary stays.
                cells.value =
                    if (d != null)
                        getCells(todoItem.type, d)
                    else
                        listOf(
                            TodoDetailCellType.Summary(
                                todoItem.title,
                                TodoItemHelper.getIconResourceId(todoItem.type, todoItem.displayType)
                            )
                        )
            }

    }
    /**
     * Replaces any earlier settings Deferred with a new background fetch, and does nothing when no
     * item is set. Errors are dropped by getOrNull, so the Deferred then yields null. Called by
     * the cell builders and again by muteTodoItem when options are missing.
     */
    private fun fetchSettingsAsync() {
        todoItem?.id?.let { n ->
            settingOptions = viewModelScope.async {  // prefetch settings now in background
                api.getSettingsOptions(n).getOrNull()
            }
        }
    }

    /**
     * Branches mirror fetchDetails, so each cast expects the subtype from the endpoint used for
     * the same type; ROUTINE_OVERRIDE_REQUEST and the else branch both expect Default.
     */
    private fun getCells(notificationType: NotificationTypeDto, d: NotificationDetailsDto): List<TodoDetailCellType> =
        when (notificationType) {

        NotificationTypeDto.ROUTINE_OVERRIDE_REQUEST ->
            getRoutineOverrideCells(d as NotificationDetailsDto.Default)

        NotificationTypeDto.URL_ACCESS_REQUEST ->
            getUrlAccessRequestCells(d as NotificationDetailsDto.UrlAccessRequestNotificationDto)

        NotificationTypeDto.HAZARD_APP_INSTALLED ->
            getHazardAppInstalledCells(d as NotificationDetailsDto.HazardousAppNotificationDto)

        NotificationTypeDto.NEW_USER_CONNECTED_NETWORK,
        NotificationTypeDto.NEW_DEVICE_CONNECTED_NETWORK ->
            getAccessPointCells(d as NotificationDetailsDto.AccessPointNetworkNotificationDetailsDto)

        else ->
            getDefaultCells(d as NotificationDetailsDto.Default)
        }


    /**
     * Device and user lines are added only when their names are present, and the description only
     * when it is non-blank after trimming. The Ignore row is always added; the Mute row and the
     * settings prefetch happen only when hasSettingOptions is set.
     */
    private fun getDefaultCells(d: NotificationDetailsDto.Default) = mutableListOf<TodoDetailCellType>().apply {
        add(TodoDetailCellType.Summary(d.title, TodoItemHelper.getIconResourceId(d.type, d.displayType)))
        add(TodoDetailCellType.Heading (R.string.info))
        add(d.createdTime.getCreatedTimeCell(false))
        d.device?.name?.let { add(TodoDetailCellType.Text(getString(R.string.device_colon_name, it), true))}
        d.requestingUser?.name?.getDisplayName()?.let {  add(TodoDetailCellType.Text(getString(R.string.user_colon_name, it)))}
        d.description?.trim().orEmpty().let { if (it.isNotBlank()) add(TodoDetailCellType.Text(it)) }

        // Options Section
        add(TodoDetailCellType.Heading( R.string.options))
        add(TodoDetailCellType.Ignore(false))
        if (d.hasSettingOptions) {
            fetchSettingsAsync()
            add(TodoDetailCellType.Mute(deviceId = d.device?.id))
        }
    }
    private fun getAccessPointCells(d: NotificationDetailsDto.AccessPointNetworkNotificationDetailsDto) = mutableListOf<TodoDetailCellType>().apply {
        val user = d.requestingUser
        val deviceId = d.device?.id
        val userId = user?.id

        // For example a requesting user with a display name fills the box_alert_title format; with
        // no user or no display name the notification title is used.
        val title = user?.displayName
            ?.let{ getString(R.string.box_alert_title, it)}
            ?: d.title

        add(TodoDetailCellType.Summary(title, TodoItemHelper.getIconResourceId(d.type, d.displayType)))
        add(TodoDetailCellType.Heading(R.string.info))

        add(d.createdTime.getCreatedTimeCell())
        user?.name?.getDisplayName()?.let { add(TodoDetailCellType.Text(getString(R.string.user_colon_name, it)))}
        d.device?.name?.let { add(TodoDetailCellType.Text(getString(R.string.device_colon_name, it), true))}
        d.device?.id?.let {add(TodoDetailCellType.Text("${getString(R.string.device_id)}: $it", true))}

        // Options section
        when(d.type) {
            // The guest row needs canAssignGuest plus both device and user ids; a missing id drops
            // that row, though the explanatory text still shows.
            NotificationTypeDto.NEW_USER_CONNECTED_NETWORK -> {
                // GUEST
                add(TodoDetailCellType.BoldText(getString(R.string.box_alert_info)))
                if (d.canAssignGuest) {
                    add(TodoDetailCellType.Text(getString(R.string.box_alert_info_2)))
                }
                // Options section
                add(TodoDetailCellType.Heading(R.string.options))
                if (d.canAssignGuest && deviceId != null && userId != null) {
                    add(TodoDetailCellType.AddGuest( deviceId = deviceId, requestingUserId = userId))
                }
            }
            // Assigning a device needs its id and at least one of the guest or family flags.
            NotificationTypeDto.NEW_DEVICE_CONNECTED_NETWORK -> {
                // DEVICE
                add(TodoDetailCellType.BoldText(getString(R.string.box_alert_info_3)))
                add(TodoDetailCellType.Heading(R.string.options))
                if (deviceId != null && (d.canAssignGuest || d.canAssignFamily))
                    add(TodoDetailCellType.AssignDevice( deviceId = deviceId))
            }
            else -> {}
        }

        // Block and Ignore rows follow the type-specific options, and each is gated by its own
        // flag.
        if (d.canBlockDevice && deviceId != null) {
            add(TodoDetailCellType.BlockDevice(deviceId))
        }
        if (d.canIgnore) {
            add(TodoDetailCellType.Ignore(false))
        }
        if (d.hasSettingOptions) {
            fetchSettingsAsync()
            add(TodoDetailCellType.Mute(deviceId = d.device?.id ))
        }
    }

    /**
     * Uses the same info layout as the default builder, plus an app row and an optional help link.
     */
    private fun getHazardAppInstalledCells(d: NotificationDetailsDto.HazardousAppNotificationDto) = mutableListOf<TodoDetailCellType>().apply {
        add(TodoDetailCellType.Summary(d.title, TodoItemHelper.getIconResourceId(NotificationTypeDto.HAZARD_APP_INSTALLED, d.displayType)))
        add(TodoDetailCellType.Heading(R.string.info))
        add(d.createdTime.getCreatedTimeCell())
        d.device?.name?.let { add(TodoDetailCellType.Text(getString(R.string.device_colon_name, it), true))}
        d.requestingUser?.name?.getDisplayName()?.let {  add(TodoDetailCellType.Text(getString(R.string.user_colon_name, it)))}
        d.description?.trim().orEmpty().let { if (it.isNotBlank()) add(TodoDetailCellType.Text(it)) }
        // The app row needs both a non-blank name and store URL; null fields become empty strings
        // so they fail this check. Android apps get the Google Play icon, and any other or null
        // platform gets the App Store icon.
        d.app?.let { app ->
            val name = app.name ?: ""; val url = app.appStoreUrl ?: ""
            if (name.isNotBlank() && url.isNotBlank()) {
                val image = app.iconUrl
                val resource = when(app.platform) {
                    AppPlatformDto.ANDROID -> R.drawable.icon_google_play
                    else -> R.drawable.icon_app_store
                }
                add(TodoDetailCellType.Disclosure(text=name, url=url, imageRes = resource, imageUrl = image))
            }
        }
        if (!d.helpUrl.isNullOrBlank())
            add(TodoDetailCellType.Disclosure(getString(R.string.more_info), d.helpUrl))

        // Options Section
        add(TodoDetailCellType.Heading(R.string.options))
        add(TodoDetailCellType.Ignore(false))
        if (d.hasSettingOptions) {
            fetchSettingsAsync()
            add(TodoDetailCellType.Mute(d.device?.id))
        }
    }
    /**
     * The member's message is always shown, falling back to the no_message string. The
     * AllowWebsite row carries the host and the requesting user's group profile, which
     * allowWebsite later sends; Mute is offered without a device id.
     */
    private fun getUrlAccessRequestCells(d: NotificationDetailsDto.UrlAccessRequestNotificationDto) = mutableListOf<TodoDetailCellType>().apply {
        add(TodoDetailCellType.Summary(d.title, TodoItemHelper.getIconResourceId(NotificationTypeDto.URL_ACCESS_REQUEST, d.displayType)))
        add(TodoDetailCellType.MemberRequestText(d.userMessage ?: getString(R.string.no_message) ))
        add(TodoDetailCellType.Heading(R.string.info))
        add(d.createdTime.getCreatedTimeCell())
        add(TodoDetailCellType.Disclosure(d.url, d.url))

        // Options Section
        add(TodoDetailCellType.Heading( R.string.options))
        add(TodoDetailCellType.AllowWebsite(d.host, d.requestingUser.groupProfile.name, d.requestingUser.groupProfile.id))
        add(TodoDetailCellType.Ignore(true))
        if (d.hasSettingOptions) {
            fetchSettingsAsync()
            add(TodoDetailCellType.Mute(deviceId=  null))
        }
    }

    /**
     * The override and Ignore rows appear only when the requesting user resolves to a known member
     * via findMember; a null or unknown id leaves only the Mute row, and only if setting options
     * exist.
     */
    private fun getRoutineOverrideCells(d: NotificationDetailsDto.Default) = mutableListOf<TodoDetailCellType>().apply {
        val memberId = d.requestingUser?.id
        val memberMessage = d.userMessage?.trim().orEmpty()
        add(TodoDetailCellType.Summary(d.title, TodoItemHelper.getIconResourceId(d.type, d.displayType)))
        if (memberMessage.isNotBlank())
            add(TodoDetailCellType.MemberRequestText(memberMessage))

        add(TodoDetailCellType.Heading (R.string.info))
        val description = d.description?.trim().orEmpty()
        add(d.createdTime.getCreatedTimeCell())
        if (description.isNotBlank())
            add(TodoDetailCellType.Text(description))

        // Options Section
        add(TodoDetailCellType.Heading(R.string.options))
        val member = parentRepository.findMember(memberId)
        member?.let {
            add(TodoDetailCellType.RoutineOverride(it))
            add(TodoDetailCellType.Ignore(true))
        }
        if (d.hasSettingOptions) {
            fetchSettingsAsync()
            add(TodoDetailCellType.Mute(deviceId=  d.device?.id))
        }
    }


   private fun DateTime.getCreatedTimeCell(
        isError: Boolean = false
    ) : TodoDetailCellType {
        val time = toString(DateTimeFormat.shortTime())
        val date = toString(getString(R.string.todo_detail_date_format)) ?: ""
        val fullText = getString(R.string.todo_detail_date_time_format, date, time)
        return TodoDetailCellType.Text(text=fullText)
    }

    /**
     * The spread operator forwards each vararg as a separate format argument, not as one array.
     */
    private fun getString(id: Int, vararg params: Any?) = provider.getString(id, *params)

    /**
     * ignore chooses between ignoring and completing the item. The dialog is cleared before the
     * result is checked; success pops the screen and an error goes to lastError. Nothing happens
     * if no item is set.
     */
    fun removeTodoItem(ignore: Boolean) {
        val todoItemId = todoItem?.id  ?: return
        viewModelScope.launch {
            progressDialog.value = R.string.updating to R.string.please_wait
            val result  = if (!ignore) {
                todoItemManager.completeTodoItem(todoItemId)
            } else {
                todoItemManager.ignoreTodoItem(todoItemId)
            }

            progressDialog.value = null

            if (result is Result.Success) {
                popFragment.value = Event(Unit)
            }
            if (result is Result.Error) {
                lastError.value = result.error
            }
        }
    }

    /**
     * Steps run in order: find the requesting member from the already fetched details, apply the
     * override for the given duration, then complete the to-do. Each step runs only if the
     * previous one succeeded, so a failed override never completes the item. If the details are
     * not Default or the member is unknown, the dialog just closes with no error.
     */
    fun addRoutineOverride(accessType: AccessTypeDto, duration: Int) {
        val todoItemId = todoItem?.id ?: return
        viewModelScope.launch {
            progressDialog.value = R.string.performing_quick_time_change to R.string.please_wait
            val memberId = (details?.await() as? NotificationDetailsDto.Default)?.requestingUser?.id
            val member = parentRepository.findMember(memberId)
            if (member == null) {
                progressDialog.value = null
                return@launch
            }
            val result = parentRepository.routineOverrides(member.id, accessType, duration)
            if (result is Result.Error) {
                progressDialog.value = null
                lastError.value = result.error
            }
            if (result !is Result.Success) {
                return@launch
            }

            val result2 = todoItemManager.completeTodoItem(todoItemId)
            if (result2 is Result.Error) {
                lastError.value = result2.error
            }
            if (result2 is Result.Success) {
                popFragment.value = Event(Unit)
            }
            progressDialog.value = null; // hide spinner
        }
    }

    /**
     * Creates a mute notification setting from the fetched setting options.
     * If applyToCurrent is set, the todo items are retrieved again afterwards.
     */
    fun muteTodoItem(deviceId: String?, duration: String, applyToCurrent: Boolean = true) {
        val zoneId = parentRepository.zoneId
        viewModelScope.launch {
            progressDialog.value = R.string.muting to R.string.please_wait

            // Missing options start a fresh prefetch and end here with no error shown, so a later
            // attempt can find them.
            val options = settingOptions?.await()?.settingOptions?.firstOrNull { it.type == SettingsItem.Type.MUTE }
            if (options == null) {
                progressDialog.value = null
                fetchSettingsAsync()
                return@launch
            }

            // The option decides which ids the request carries; for example includeDeviceId false
            // sends null even when a deviceId was passed, and includeUserId true sends the zone
            // owner's id.
            val deviceIdToUse = if (options.includeDeviceId) deviceId else null
            val userId = if (options.includeUserId) parentRepository.zoneOwner?.id else null
            val request = CreateNotificationSettingRequest( options.notificationType, options.type, userId, deviceIdToUse,  duration )
            val ret = api.createNotificationSetting(zoneId, applyToCurrent, request)

            if (ret is Result.Success) {
                // With applyToCurrent the to-do list is refreshed before the screen is popped.
                if (applyToCurrent) {
                    todoItemManager.retrieveTodoItems();
                }
                progressDialog.value = null;
                popFragment.value = Event(Unit)
            } else if (ret is Result.Error) {
                progressDialog.value = null;
                lastError.value = ret.error
            }
        }
    }

    /**
     * The four flags become a map keyed by access type; for example play true and the rest false
     * gives PLAY to true and SCHOOL, STUDY and SLEEP to false. A null group profile id is sent as
     * an empty string.
     */
    fun allowWebsite(host: String, groupProfileId: String?, play: Boolean, school: Boolean, study: Boolean, sleep: Boolean) {
        val mapping = listOf(
            AccessTypeDto.PLAY to  play,
            AccessTypeDto.SCHOOL to school,
            AccessTypeDto.STUDY to  study,
            AccessTypeDto.SLEEP to sleep
        ).toMap()

        viewModelScope.launch {
            progressDialog.value = R.string.granting_url_access_request to R.string.please_wait
            val zoneId = parentRepository.zoneId
            val request = UrlAccessRequest(host, groupProfileId ?: "", mapping)
            val result = api.urlAccess(zoneId, request)

            // removeTodoItem launches its own coroutine, which sets and clears the dialog and pops
            // the screen itself.
            if (result is Result.Success) {
                // Complete Todo and remove it
                removeTodoItem(false)
            }
            if (result is Result.Error) {
                lastError.value = result.error
            }

            progressDialog.value = null
        }
    }

    /**
     * Blocks the device with the flag set to true; success shows the device_blocked toast and pops
     * the screen.
     */
    fun blockDeviceFromWifi(deviceId: String) {
        viewModelScope.launch {
            progressDialog.value = R.string.updating to R.string.please_wait
            val zoneId = parentRepository.zoneId

            val result = api.blockDeviceFromNetwork(zoneId, deviceId, true)
            progressDialog.value = null

            if (result is Result.Success) {
                toast.value = Event(getString(R.string.device_blocked))
                popFragment.value = Event(Unit)

            }
            if (result is Result.Error) {
                lastError.value = result.error
            }
        }
    }

    /**
     * Adds the device and requesting user as a guest in the current zone; success shows a toast
     * and pops the screen.
     */
    fun onAddGuestClick(deviceId: String, requestingUserId: String) {
        val content = MemberGuestDto(deviceId, requestingUserId)
        viewModelScope.launch {
            progressDialog.value = R.string.updating to R.string.please_wait
            val zoneId = parentRepository.zoneId
            val result = api.addMemberGuestToZone(zoneId, content)
            progressDialog.value = null;
            if (result is Result.Success) {
                toast.value = Event(getString(R.string.new_guest_added))
                popFragment.value = Event(Unit)
            }
            if (result is Result.Error) {
                lastError.value = result.error
            }
        }
    }
}
