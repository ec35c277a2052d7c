/*
 * Describes a country by its ISO-style code, a fixed English name and a localised display name,
 * and picks a default one from the device locale.
 */
package com.branetro.ui.signin.fragments

import android.content.Context
import au.com.branetro.R
import com.branetro.helper.DeviceInfo

data class Country(
        val code: String,
        val name: String,
        val displayName: String
) {
    companion object {

        fun getSupportedCountries(context: Context): List<Country> {
            return listOf(
                    Country("AU", "Australia", context.getString(R.string.country_display_name_au)),
                    Country("NZ", "New Zealand", context.getString(R.string.country_display_name_nz)),
                    Country("US", "United States", context.getString(R.string.country_display_name_us))
            )
        }

        fun findMostSuitableCountry(countries: List<Country>, deviceInfo: DeviceInfo): Country {
            val countryCode = deviceInfo.getDeviceLocale().country
            // Matches exactly on the locale's country. A locale country of "NZ" gives New Zealand,
            // and "GB" falls back to the first entry. An empty list makes first() throw.
            return countries.firstOrNull { it.code == countryCode } ?: countries.first()
        }
    }
}
