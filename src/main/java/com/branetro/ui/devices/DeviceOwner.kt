/*
 * Plain data naming a device's owner and its protection and guest flags.
 */
package com.branetro.ui.devices

data class DeviceOwner(
        val id: String,
        val isParent: Boolean,
        val displayName: String,
        val isProtected: Boolean,
        val isGuest: Boolean
)
