/*
 * Models each row of a device list screen as one variant of a sealed hierarchy, with every variant
 * fixing the layout resource its row is built from. Several variants share a layout and differ
 * only in the data they carry. Most variants are data classes, so two rows are equal when all
 * their constructor values match. TroubleShooting instead defines equality over only a few fields
 * of its device.
 */
package com.branetro.ui.devices

import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import au.com.branetro.R
import com.branetro.model.DeviceType
import com.branetro.model.ZoneDevice

/**
 * layoutResId is fixed by each subclass rather than by callers, so the layout a row uses follows
 * from its variant alone.
 */
sealed class DeviceCellType constructor(@LayoutRes val layoutResId: Int) {
    data class Header constructor(@StringRes val titleResId: Int) : DeviceCellType(R.layout.listview_item_section_header)

    /**
     * Shares the section header layout with Header but carries literal text instead of a string
     * resource id.
     */
    data class HeaderWithStringTitle constructor(val titleText: String) : DeviceCellType(R.layout.listview_item_section_header)

    /**
     * The selected flag takes part in equality, so toggling selection yields a row that is unequal
     * to the old one.
     */
    data class DeviceOwnerSelector constructor(val deviceOwner : DeviceOwner, val selected : Boolean) : DeviceCellType(
        R.layout.listview_item_group_profile)

    data class DeviceTypeSelector constructor(val data: DeviceType, val selected: Boolean) : DeviceCellType(
        R.layout.listview_item_group_profile
    )

    data class EditEntry constructor(@StringRes val titleResId: Int, val editText: String): DeviceCellType(R.layout.listview_item_edit_text)

    data class Button constructor(@StringRes val titleResId: Int,
                                  val subtitle : String?,
                                  val clickId: DeviceClickId) : DeviceCellType(R.layout.listview_item_settings_button)

    /**
     * Carries both a string resource title and a plain title string.
     */
    data class ButtonDisabled constructor(@StringRes val titleResId: Int,
                                          val subtitle : String?,
                                          val title : String,
                                          @DrawableRes val icon: Int) : DeviceCellType(R.layout.listview_item_settings_button_disabled)

    data class Banner constructor(val title : String,
                                  @DrawableRes val icon : Int) : DeviceCellType(R.layout.listview_item_device_banner)

    /**
     * Uses the same banner layout as Banner and adds a subtitle.
     */
    data class BannerWarning constructor(val title : String,
                                         val subtitle : String,
                                  @DrawableRes val icon : Int) : DeviceCellType(R.layout.listview_item_device_banner)

    data class Entry constructor(@StringRes val titleResId: Int,
                                 val subTitle : String,
                                 val showDivider : Boolean) : DeviceCellType(R.layout.listview_item_device_detail)

    /**
     * Because iconResId follows the defaulted subtitle, a caller that omits subtitle must pass the
     * later arguments by name.
     */
    data class ButtonWithIcon constructor(@StringRes val titleResId: Int,
                                          val subtitle : String? = null,
                                          @DrawableRes val iconResId: Int,
                                          val showDivider : Boolean,
                                          val clickId: DeviceClickId,
                                          val promptData : String? = null) : DeviceCellType(R.layout.listview_item_settings_button)

    /**
     * A plain class with hand-written equality, so only selected device fields decide whether two
     * rows match.
     */
    class TroubleShooting constructor(val showDivider : Boolean,
                                      val device: ZoneDevice) : DeviceCellType(R.layout.listview_item_settings_button) {

        // Devices are compared by their id and network identifiers only
        override fun equals(other: Any?): Boolean {
            // Two rows are equal when showDivider, id, vpnIp, mac and imei all match, even if
            // other ZoneDevice fields differ.
            if (other is TroubleShooting) {
                return showDivider == other.showDivider
                        && device.id == other.device.id
                        && device.vpnIp == other.device.vpnIp
                        && device.mac == other.device.mac
                        && device.imei == other.device.imei
            }
            // Any object that is not a TroubleShooting is unequal to this one.
            return this === other
        }

        override fun hashCode(): Int {
            // Combines the same five values that equals compares, with null fields counting as 0,
            // so rows that are equal always hash alike.
            var result = showDivider.hashCode()
            result = 31 * result + device.id.hashCode()
            result = 31 * result + (device.vpnIp?.hashCode() ?: 0)
            result = 31 * result + (device.mac?.hashCode() ?: 0)
            result = 31 * result + (device.imei?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            // Prints the whole device, including fields that equality ignores.
            return "TroubleShooting(showDivider=$showDivider, device=$device)"
        }
    }

    /**
     * Although private, showDivider and clickId are primary constructor values, so they still
     * count in equals, hashCode and toString.
     */
    data class RedButton constructor(val title : String,
                                     val userName : String,
                                     private val showDivider : Boolean,
                                     private val clickId: DeviceClickId) : DeviceCellType(R.layout.listview_item_red_button)

    data class BorrowInfo constructor(val text : String,
                                      val deviceOwner : String) : DeviceCellType(R.layout.listview_item_borrow_view)

    /**
     * Holds the whole ZoneDevice, so any change to the device makes the row unequal.
     */
    data class Device constructor(val title : String,
                                  @DrawableRes val icon : Int,
                                  val status : DeviceListViewModel.DeviceStatus,
                                  val showDivider : Boolean,
                                  val device: ZoneDevice) : DeviceCellType(R.layout.item_device)

    data class GuestDevice constructor(val title : String,
                                       @DrawableRes val icon : Int,
                                       val showDivider: Boolean=true) : DeviceCellType(R.layout.item_device)

    /**
     * A data class needs at least one constructor parameter, and with the default value every
     * NoDevices row is equal to every other.
     */
    data class NoDevices constructor(val dummyValue: Boolean=false) : DeviceCellType(R.layout.item_device)
}
