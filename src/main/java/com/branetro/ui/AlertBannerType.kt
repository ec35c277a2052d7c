/*
 * Five alert banner kinds, including NONE, with no data attached.
 */
package com.branetro.ui

enum class AlertBannerType {
    NONE,
    REQUIRED_PERMISSION,
    RECOMMENDED_PERMISSION,
    APP_UPDATE,
    RESTRICTIONS_DISABLED
}
