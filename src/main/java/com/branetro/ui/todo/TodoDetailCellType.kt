package com.branetro.ui.todo

import au.com.branetro.R
import com.branetro.model.ZoneMember

/**
 * Every instance of one subtype shares the same layoutResId, so the id tells which row kind an
 * instance is.
 */
sealed class TodoDetailCellType(val layoutResId: Int) {
    data class Heading(val heading: Int) :
        TodoDetailCellType(R.layout.listview_item_todo_heading)

    /**
     * divider defaults to true, so Text("a") equals Text("a", true) but not Text("a", false).
     */
    data class Text(val text: String, val divider: Boolean = true) :
        TodoDetailCellType(R.layout.listview_item_todo_info_text)

    data class BoldText(val text: String) :
        TodoDetailCellType(R.layout.listview_item_todo_info_text_bold)

    data class Mute(val deviceId: String?) :
        TodoDetailCellType(R.layout.listview_item_todo_mute)

    data class Ignore(val showTitle: Boolean) :
        TodoDetailCellType(R.layout.listview_item_todo_ignore)

    data class RoutineOverride(val member: ZoneMember) :
        TodoDetailCellType(R.layout.listview_item_todo_routine_override_request)

    /**
     * profile may be null while profileId is always required.
     */
    data class AllowWebsite(val host: String, val profile: String?, val profileId: String) :
        TodoDetailCellType(R.layout.listview_item_todo_allow_website_request)

    data class AddGuest(val deviceId: String, val requestingUserId: String) :
        TodoDetailCellType(R.layout.listview_item_todo_add_guest)

    data class AssignDevice(val deviceId: String) :
        TodoDetailCellType(R.layout.listview_item_todo_assign_device)

    data class BlockDevice(val deviceId: String) :
        TodoDetailCellType(R.layout.listview_item_todo_block)

    /**
     * A single instance with no data, so every spinner row is the same object.
     */
    object ProgressSpinner :
        TodoDetailCellType(R.layout.list_item_progress_bar)

    /**
     * Only text and url are required; omitting the rest gives imageRes 0, imageUrl null and
     * divider true.
     */
    data class Disclosure(
        val text: String,
        val url: String,
        val imageRes: Int = 0,
        val imageUrl: String? = null,
        val divider: Boolean = true
    ) : TodoDetailCellType(R.layout.listview_item_todo_disclosure_text)

    data class MemberRequestText(val text: String) :
        TodoDetailCellType(R.layout.listview_item_todo_member_request)

    data class Summary(val title: String, val icon: Int) :
        TodoDetailCellType(R.layout.listview_item_todo_summary)
}
