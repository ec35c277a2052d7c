/*
 * Carries a single read-only Boolean flag named on.
 */
package com.branetro.model.events

class ScreenEvent(val on: Boolean)
