@file:JvmName("UiKt")

package com.branetro.helper

import android.view.inputmethod.EditorInfo
import android.widget.EditText

// Runs block when the keyboard's Next or Done action is pressed
infix fun EditText.doOnSubmit(block: () -> Unit) {
    setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            block()
        }
        // Every editor action is consumed, even when block does not run.
        true
    }
}
