/*
 * Choice the device-user screen reports to its host activity.
 */
package com.branetro.ui.signin.fragments

enum class WhoIsUsingThisDeviceResponse {
    PROTECT_THIS_DEVICE,
    MANAGE_MY_FAMILY
}
