@file:JvmName("SystemBars")

package com.branetro.helper

import android.animation.ValueAnimator
import android.app.Activity
import android.view.View
import android.view.Window
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

// Colours the status bar of the window showing this fragment (its dialog's, for a shown DialogFragment).
// lightStatusBar draws the bar's icons dark, for a light colour; animate fades from the current colour.
fun Fragment.setStatusBarColor(@ColorRes color: Int, lightStatusBar: Boolean = true, animate: Boolean = false) =
    shownWindow().setBarColor(ContextCompat.getColor(requireContext(), color), lightStatusBar, animate, statusBar = true)

// Colours the navigation bar of the window showing this fragment; lightNavigationBar draws its buttons dark.
fun Fragment.setNavigationBarColor(@ColorRes color: Int, lightNavigationBar: Boolean = true, animate: Boolean = false) =
    shownWindow().setBarColor(ContextCompat.getColor(requireContext(), color), lightNavigationBar, animate, statusBar = false)

fun setStatusBarColor(activity: Activity, @ColorRes color: Int, lightStatusBar: Boolean) =
    activity.window.setBarColor(ContextCompat.getColor(activity, color), lightStatusBar, animate = false, statusBar = true)

fun setNavigationBarColor(activity: Activity, @ColorRes color: Int, lightNavigationBar: Boolean) =
    activity.window.setBarColor(ContextCompat.getColor(activity, color), lightNavigationBar, animate = false, statusBar = false)

private fun Fragment.shownWindow(): Window =
    (this as? DialogFragment)?.takeIf { it.showsDialog }?.dialog?.window ?: requireActivity().window

private fun Window.setBarColor(colorValue: Int, light: Boolean, animate: Boolean, statusBar: Boolean) {
    val lightFlag = if (statusBar) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
    decorView.systemUiVisibility =
        if (light) decorView.systemUiVisibility or lightFlag else decorView.systemUiVisibility and lightFlag.inv()

    val setColor = { value: Int -> if (statusBar) statusBarColor = value else navigationBarColor = value }
    if (animate) {
        ValueAnimator.ofArgb(if (statusBar) statusBarColor else navigationBarColor, colorValue).apply {
            addUpdateListener { setColor(it.animatedValue as Int) }
            start()
        }
    } else {
        setColor(colorValue)
    }
}
