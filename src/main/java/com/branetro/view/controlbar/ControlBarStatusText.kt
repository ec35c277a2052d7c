/*
 * Status line variants: either a fixed string, or the next access type with its preformatted
 * switch time.
 */
package com.branetro.view.controlbar

import com.branetro.network.model.AccessTypeDto

internal sealed class ControlBarStatusText {
    data class SimpleString(val text: String) : ControlBarStatusText()
    data class UpNextText(val nextType: AccessTypeDto, val nextTime: String) : ControlBarStatusText()
}
