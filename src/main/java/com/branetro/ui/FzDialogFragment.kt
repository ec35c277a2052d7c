/*
 * Shows a full-width dialog. Its title, message, icon, background and button labels travel in the
 * fragment arguments bundle, and its click callbacks are set as plain properties on the instance.
 * The nested Builder collects values through a DSL block, writes them into that bundle under the
 * private ARG_ keys, and copies its callbacks onto the new fragment. onCreateView then inflates
 * the layout, and initViews reads each key back to fill each view and to show or hide it. A button
 * click runs its callback first and then dismisses the dialog.
 */
package com.branetro.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.fragment.app.DialogFragment

import au.com.branetro.R

class FzDialogFragment : DialogFragment() {

    /**
     * Builder.build sets this callback, and a positive button click runs it before dismissing.
     */
    var onPositiveClick: () -> Unit = {}
    var onNegativeClick: () -> Unit = {}

    override fun getTheme(): Int {
        return R.style.FzDialogTheme
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_fz_dialog, container, false).apply { initViews(this) }
    }

    override fun onStart() {
        super.onStart()
        // This runs in onStart because the dialog window exists by then; it stretches the dialog
        // to the screen width and lets its height follow the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onStop() {
        super.onStop()
        // The dialog is dismissed whenever the fragment stops, for example when the app goes to
        // the background, so it does not reappear on return; state loss is allowed because onStop
        // can come after state has been saved.
        dismissAllowingStateLoss()
    }

    private fun initViews(view: View) {
        arguments?.getInt(ARG_ICON)?.let {
            view.findViewById<ImageView>(R.id.icon).setImageResource(it)
        }

        arguments?.getInt(ARG_APPEARANCE)?.let {
            view.findViewById<ViewGroup>(R.id.container).setBackgroundResource(it)
        }

        // Each text view and button is hidden when its argument is null or empty, so a builder
        // that sets only message and positiveButton shows just those two views.
        view.findViewById<TextView>(R.id.title)?.apply {
            text = arguments?.getString(ARG_TITLE)
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        view.findViewById<TextView>(R.id.message).apply {
            text = arguments?.getString(ARG_MESSAGE)
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        view.findViewById<Button>(R.id.positive)?.apply {
            text = arguments?.getString(ARG_POSITIVE_TEXT)
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            setOnClickListener {
                onPositiveClick()
                // The qualified this points at the fragment, because inside apply the plain this
                // is the Button.
                this@FzDialogFragment.dismiss()
            }
        }

        view.findViewById<Button>(R.id.negative)?.apply {
            text = arguments?.getString(ARG_NEGATIVE_TEXT)
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            setOnClickListener {
                onNegativeClick()
                this@FzDialogFragment.dismiss()
            }
        }
    }

    companion object {
        /**
         * This is the simple class name, "FzDialogFragment".
         */
        val TAG: String = FzDialogFragment::class.java.simpleName

        private const val ARG_TITLE = "arg_title"
        private const val ARG_MESSAGE = "arg_message"
        private const val ARG_POSITIVE_TEXT = "arg_positive_text"
        private const val ARG_NEGATIVE_TEXT = "arg_negative_text"
        private const val ARG_APPEARANCE = "arg_appearance"
        private const val ARG_ICON = "arg_icon"
    }

    /**
     * Each value carries the drawable that initViews sets as the background of the container view.
     */
    enum class Appearance(@DrawableRes val background: Int) {
        KEY_HEADER(R.drawable.key_header_background),
        PLAIN_HEADER(R.drawable.plain_header_background)
    }

    class Builder {
        var title: String? = null
        var message: String? = null
        @DrawableRes var icon: Int? = null
        var appearance: Appearance = Appearance.KEY_HEADER
        val negativeButtonText: String? = null
        var positiveButtonText: String? = null
        var onPositiveClick: () -> Unit = {}
            /**
             * The setter is private, so positiveButton is the only outside way to set this
             * callback.
             */
            private set
        var onNegativeClick: () -> Unit = {}
            private set

        /**
         * This sets the label and the click callback together, and the callback defaults to doing
         * nothing.
         */
        fun positiveButton(text: String, onClick: () -> Unit = {}) {
            positiveButtonText = text
            onPositiveClick = onClick
        }

        fun build(): FzDialogFragment {
            val bundle = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_MESSAGE, message)
                putString(ARG_NEGATIVE_TEXT, negativeButtonText)
                putString(ARG_POSITIVE_TEXT, positiveButtonText)
                putInt(ARG_APPEARANCE, appearance.background)
                // The icon is stored only when set, while the appearance is always stored and
                // defaults to KEY_HEADER.
                icon?.let { putInt(ARG_ICON, it) }
            }

            return FzDialogFragment().apply {
                arguments = bundle
                onPositiveClick = this@Builder.onPositiveClick
                onNegativeClick = this@Builder.onNegativeClick
            }
        }

        companion object {
            /**
             * A call such as Builder { title = "T"; positiveButton("OK") } applies the block to a
             * new Builder and returns the built fragment directly.
             */
            operator fun invoke(init: Builder.() -> Unit) = Builder().apply(init).build()
        }
    }
}
