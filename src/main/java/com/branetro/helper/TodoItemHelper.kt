/*
 * Picks display resources for to-do items by notification type and builds their description text.
 * getIconResourceId gives the listed types a fixed icon and sends every other type, null included,
 * to an icon chosen by the ALERT or INFO display type. getNiceNameResourceId has a name for each
 * type, with the two invitation types sharing one.
 */
package com.branetro.helper

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import au.com.branetro.R
import com.branetro.model.TodoItem
import com.branetro.network.model.NotificationSummaryDto
import com.branetro.network.model.NotificationTypeDto
import org.joda.time.format.DateTimeFormat

/**
 * Text, icon and name of a to-do item by its notification type.
 */
object TodoItemHelper {

    /**
     * The item's title, then the time it was created in the format of the to-do detail screen.
     */
    fun getDescription(context: Context, todoItem: TodoItem): String {
        // shortTime() follows the short time style of the default locale, while the date pattern
        // comes from a string resource, so both adapt to the current locale and translation.
        val time = todoItem.createdTime.toString(DateTimeFormat.shortTime())
        val date = todoItem.createdTime.toString(context.getString(R.string.todo_detail_date_format))
        // The combined resource receives the date first and the time second; the title sits on the
        // line above.
        return todoItem.title + "\n" + context.getString(R.string.todo_detail_date_time_format, date, time)
    }

    /**
     * Types without an icon of their own, and a missing type, take one by display type.
     */
    @DrawableRes
    fun getIconResourceId(type: NotificationTypeDto?, displayType: NotificationSummaryDto.DisplayType): Int =
        when (type) {
            // Types that have a name but no branch here, such as HAZARD_APP_INSTALLED,
            // DEVICE_STATUS_ALERT and UNKNOWN, use the display-type icon; HAZARD_APP_INSTALLED
            // with ALERT, for example, shows circle_icon_exclamation_red.
            NotificationTypeDto.ROUTINE_OVERRIDE_REQUEST -> R.drawable.circle_icon_clock
            NotificationTypeDto.URL_ACCESS_REQUEST -> R.drawable.circle_icon_globe_grey
            NotificationTypeDto.DEVICE_BORROW_REQUEST -> R.drawable.circle_icon_device_phone
            NotificationTypeDto.DEVICE_PERMISSION_REFUSED -> R.drawable.circle_icon_padlock
            NotificationTypeDto.NEW_DEVICE_CONNECTED_NETWORK,
            NotificationTypeDto.NEW_USER_CONNECTED_NETWORK -> R.drawable.circle_icon_wifi
            NotificationTypeDto.DEVICE_NOT_SEEN -> R.drawable.circle_icon_device_phone_off
            NotificationTypeDto.DEVICE_VPN_TAMPERED -> R.drawable.circle_icon_no_filter
            NotificationTypeDto.USER_MANAGEMENT_INVITATION,
            NotificationTypeDto.USER_OWNERSHIP_INVITATION -> R.drawable.circle_icon_user
            else -> when (displayType) {
                // This when has no else, so a new DisplayType constant must be given an icon here
                // before the code compiles.
                NotificationSummaryDto.DisplayType.ALERT -> R.drawable.circle_icon_exclamation_red
                NotificationSummaryDto.DisplayType.INFO -> R.drawable.circle_icon_bell
            }
        }

    @StringRes
    fun getNiceNameResourceId(todoItem: TodoItem): Int =
        when (todoItem.type) {
            // With no else, each NotificationTypeDto constant needs its own branch, so a new type
            // must be named here before this compiles.
            NotificationTypeDto.ROUTINE_OVERRIDE_REQUEST -> R.string.todo_name_routine_override_request
            NotificationTypeDto.URL_ACCESS_REQUEST -> R.string.todo_name_url_access_request
            NotificationTypeDto.DEVICE_BORROW_REQUEST -> R.string.todo_name_device_borrow_request
            NotificationTypeDto.DEVICE_STATUS_ALERT -> R.string.todo_name_device_status_alert
            NotificationTypeDto.DEVICE_PERMISSION_REFUSED -> R.string.todo_name_device_permission_refused
            NotificationTypeDto.NEW_DEVICE_CONNECTED_NETWORK -> R.string.todo_name_new_device_connected_network
            NotificationTypeDto.NEW_USER_CONNECTED_NETWORK -> R.string.todo_name_new_user_connected_network
            NotificationTypeDto.HAZARD_APP_INSTALLED -> R.string.todo_name_hazard_app_installed
            NotificationTypeDto.DEVICE_NOT_SEEN -> R.string.todo_name_device_not_seen
            NotificationTypeDto.DEVICE_VPN_TAMPERED -> R.string.todo_name_device_vpn_tampered
            NotificationTypeDto.USER_MANAGEMENT_INVITATION,
            NotificationTypeDto.USER_OWNERSHIP_INVITATION -> R.string.todo_name_invitation
            // UNKNOWN falls back to the generic to-do string.
            NotificationTypeDto.UNKNOWN -> R.string.todo
        }
}
