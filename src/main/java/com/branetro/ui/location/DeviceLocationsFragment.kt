package com.branetro.ui.location

/**
 * Log tag for this file, taken from the fragment's simple class name.
 */
private val TAG = DeviceLocationsFragment::class.java.simpleName
