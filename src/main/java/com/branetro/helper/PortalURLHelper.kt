/*
 * Validates portal URL parameters and turns them into a map keyed by PortalURLParameter.
 * buildUrlParameters merges explicit arguments into an optional string-keyed map, then passes
 * every entry through isValid on the shared helper instance, keeping only entries whose key is
 * known and whose value passes that key's rule.
 */
package com.branetro.helper

import android.util.Log

class PortalURLHelper {

    companion object {
        val helper = PortalURLHelper()

        fun buildUrlParameters(
            params: HashMap<String, String>? = null,
            pageName: String? = null,
            userId: String? = null,
            profileId: String? = null,
            periodId: String? = null,
            compactMode: Boolean? = null
        ): HashMap<PortalURLParameter, String> {

            // A supplied map is written into directly, so the caller's map also gains the accepted
            // explicit arguments.
            val mapOfParameters = params ?: HashMap()

            // An explicit argument replaces an existing entry only when valid; an invalid one
            // leaves any earlier entry in place for the final pass to judge.
            pageName?.let { value ->
                val valid = helper.isValid(PortalURLParameter.pageName.value, value)
                if (valid != null) {
                    mapOfParameters[PortalURLParameter.pageName.value] = value
                }
            }

            userId?.let { value ->
                val valid = helper.isValid(PortalURLParameter.userId.value, value)
                if (valid != null) {
                    mapOfParameters[PortalURLParameter.userId.value] = value
                }
            }

            profileId?.let { value ->
                val valid = helper.isValid(PortalURLParameter.profileId.value, value)
                if (valid != null) {
                    mapOfParameters[PortalURLParameter.profileId.value] = value
                }
            }

            periodId?.let { value ->
                val valid = helper.isValid(PortalURLParameter.periodId.value, value)
                if (valid != null) {
                    mapOfParameters[PortalURLParameter.periodId.value] = value
                }
            }

            compactMode?.let { value ->
                val valid = helper.isValid(PortalURLParameter.compactMode.value, value.toString())
                if (valid != null) {
                    mapOfParameters[PortalURLParameter.compactMode.value] = value.toString()
                }
            }

            val mapOfValidatedParameters = HashMap<PortalURLParameter, String>()

            // The final pass also covers caller-supplied entries: for example {"pageName":
            // "admin", "foo": "x"} yields an empty map, since admin fails the page rule and foo is
            // no known key.
            mapOfParameters.entries.forEach {

                val valid = helper.isValid(it.key, it.value)
                if (valid != null) {
                    mapOfValidatedParameters[valid] = it.value
                }

            }

            return mapOfValidatedParameters

        }

    }

    /**
     * Returns the matching enum constant when the value fits the key's rule (pageName: user or
     * school; compactMode: true or false; the three ids: non-empty), else null. valueOf works
     * because constant names equal their string values; unknown keys return null without logging.
     */
    fun isValid(parameter: String, value: String): PortalURLParameter? {
        try {
            if (parameter == PortalURLParameter.pageName.value) {
                if (value == "user" || value == "school") return PortalURLParameter.valueOf(parameter)
            } else if (parameter == PortalURLParameter.compactMode.value) {
                if (value == "true" || value == "false") return PortalURLParameter.valueOf(parameter)
            } else if (parameter == PortalURLParameter.userId.value ||
                parameter == PortalURLParameter.profileId.value ||
                parameter == PortalURLParameter.periodId.value) {
                if (value.isNotEmpty()) return PortalURLParameter.valueOf(parameter)
            }
        } catch (e: IllegalArgumentException) {
            Log.w("PortalURLHelper", "No value for the key $parameter")
        }
        return null
    }

}
