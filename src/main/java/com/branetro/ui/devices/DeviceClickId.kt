/*
 * Each constant names a tappable device action and carries its analytics event name; the edit
 * screen logs these through logClickEvent and routes owner and type edits by them.
 */
package com.branetro.ui.devices

enum class DeviceClickId(val eventName: String) {
    WARNING_BANNER("user_action_warning_banner_click"),
    ACTIVATE_PROTECTION("user_action_activate_protection_click"),
    DEACTIVATE_PROTECTION("user_action_deactivate_protection_click"),
    REMOVE_DEVICE("user_action_remove_device"),
    CANCEL_BORROW("user_action_cancel_borrow"),
    SHOW_TROUBLESHOOTING("user_action_show_troubleshooting"),

    DEVICE_EDIT_OWNER("user_action_edit_owner"),
    DEVICE_EDIT_TYPE("user_action_edit_type"),
    DEVICE_EDIT_TYPE_PROTECTED("user_action_edit_type_blocked_because_protected")
}
