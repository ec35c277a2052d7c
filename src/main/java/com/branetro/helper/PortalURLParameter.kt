/*
 * Lists accepted portal parameter keys; each constant's name matches its string value.
 */
package com.branetro.helper

enum class PortalURLParameter(val value: String) {

    pageName(value = "pageName"),
    userId(value = "userId"),
    profileId(value = "profileId"),
    periodId(value = "periodId"),
    compactMode(value = "compactMode")

}
