/*
 * Serializable holder for sign-up settings: username type, minimum password length, phone prefix
 * and default country.
 */
package com.branetro.app

import java.io.Serializable

/**
 * Config data holder class.
 */
class AppConfig : Serializable {
    @JvmField
    var usernameIsPhoneNumber = false
    @JvmField
    val minPasswordLength = 8
    @JvmField
    var phoneNumberPrefix: String = ""
    @JvmField
    var defaultCountry = "Australia"
}
