/*
 * Receives each sign-in Step for an implementation to display.
 */
package com.branetro.ui.signin

interface Presenter {
    fun present(step: Step)
}
