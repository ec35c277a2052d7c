/*
 * Holds a settings item Type enum whose only value is MUTE.
 */
package com.branetro.network.model

class SettingsItem {

    enum class Type {
        MUTE
    }
}
