/*
 * The contract every control bar provider fulfils; the default state getter reads each property
 * again on every access and packs the results into a ControlBarState, with the label pair becoming
 * the full and compact text.
 */
package com.branetro.view.controlbar

internal interface ControlBarStateProvider {
    val state: ControlBarState
        get() =
            labelText.let { label ->
                ControlBarState(
                    label.first,
                    label.second,
                    statusText,
                    iconResource,
                    isInteractive,
                    qtcEndTime,
                )
            }
    val isInteractive: Boolean
    val statusText: ControlBarStatusText?
    val labelText: Pair<CharSequence, CharSequence?>
    val iconResource: Int?
    val qtcEndTime: Long?
}
