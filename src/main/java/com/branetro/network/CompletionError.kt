/*
 * Carries an error's optional title and its message, and shows them as a toast or a one-button
 * dialog; showAsAlertDialog uses an FzDialogFragment when the context is a FragmentActivity and a
 * platform AlertDialog for any other context.
 */
package com.branetro.network

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import au.com.branetro.R

import com.branetro.ui.FzDialogFragment

import java.util.Locale

open class CompletionError(val title: String?, val message: String) {
    override fun toString(): String = String.format(Locale.ENGLISH, "CompletionError(%s, %s)", title, message)


    /**
     * Shows only the message; the title is dropped.
     */
    fun showAsToast(context: Context) = Toast.makeText(context, message, Toast.LENGTH_LONG).show()


    fun showAsAlertDialog(context: Context) {
            when (context) {
                is FragmentActivity -> {
                    FzDialogFragment.Builder {
                        // The qualified this is needed because, inside the builder lambda, a bare
                        // title or message would name the builder's own property.
                        title = this@CompletionError.title
                        message = this@CompletionError.message
                        icon = R.drawable.circle_icon_exclamation_red
                        positiveButton(context.getString(R.string.ok))
                    }.show(context.supportFragmentManager, FzDialogFragment.TAG)
                }
                else -> {
                    AlertDialog.Builder(context)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, null)
                            .setCancelable(true)
                            .show()
                }
            }
    }
}
