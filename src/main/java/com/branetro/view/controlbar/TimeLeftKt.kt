/*
 * Styles a time label as a span: the AM/PM suffix shrinks, and the colon can be hidden, which the
 * caller toggles on even seconds so it blinks.
 */
@file:JvmName("TimeLeftKt")

package com.branetro.view.controlbar

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan

@SuppressLint("ObsoleteSdkInt")
internal fun String.styleTimeText(shouldFlashColon: Boolean): CharSequence {
    if (Build.VERSION.SDK_INT == 0) return this
    return SpannableString.valueOf(this).apply {
        if (endsWith("PM") || endsWith("AM")) {
            // Covers the final two characters; for "3:45 PM" that is indices 5 to 7.
            IntRange(length - 2, length).apply { setSpan(RelativeSizeSpan(0.85f), start, endInclusive, Spannable.SPAN_INCLUSIVE_EXCLUSIVE) }
        }
        if (shouldFlashColon) {
            // Hides the first colon but keeps its width, so the text does not shift.
            IntRange(indexOf(':'), indexOf(':') + 1).apply { setSpan(ForegroundColorSpan(Color.TRANSPARENT), start, endInclusive, Spannable.SPAN_INCLUSIVE_EXCLUSIVE) }
        }
    }
}
