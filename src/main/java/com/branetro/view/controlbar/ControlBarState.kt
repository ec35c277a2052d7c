/*
 * An immutable snapshot of everything the control bar renders, assembled by
 * ControlBarStateProvider.state.
 */
package com.branetro.view.controlbar

internal data class ControlBarState(
    val text: CharSequence,
    val textCompact: CharSequence?,
    val textStatus: ControlBarStatusText?,
    val icon: Int?,
    val isInteractive: Boolean,
    val qtcEndTime: Long?,
)
