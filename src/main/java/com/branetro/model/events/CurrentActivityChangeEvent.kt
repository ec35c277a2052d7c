/*
 * Wraps one CurrentActivity so instances compare by content.
 */
package com.branetro.model.events

data class CurrentActivityChangeEvent(val activity: CurrentActivity)
