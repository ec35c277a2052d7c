/*
 * Shows a dialog that dims its area except for a circle around a chosen view, with an icon,
 * content and a button. Callers chain follow, withContent and then before showing it. Once the
 * view exists, it listens to layout passes of the followed view's parent and re-centres the circle
 * on each pass. A tap anywhere or on the button dismisses it, and the then block runs afterwards.
 */
package com.branetro.ui.showcase

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment

import au.com.branetro.R

import java.util.Objects

class ShowCaseFragment : DialogFragment(), ViewTreeObserver.OnGlobalLayoutListener {
    private var parent: ViewGroup? = null
    private var following: View? = null
    /**
     * Taken lazily from the fragment's root view, so the inflated layout's root must be a
     * ShowCaseBackgroundView; reading it while view is null throws.
     */
    private val background: ShowCaseBackgroundView by lazy {
        Objects.requireNonNull(view) as ShowCaseBackgroundView
    }
    private var runAfterwards: (()->Unit)? = null
    private var iconRes = 0
    private var contentLayout = 0
    private var contentView: View? = null
    private var buttonLabelRes = 0

    fun follow(view: View): ShowCaseFragment {
        // Throws if the view has no parent or its parent is not a ViewGroup; that parent's tree
        // observer drives the circle updates.
        parent = view.parent as ViewGroup
        following = view
        return this
    }

    fun withContent(@DrawableRes iconRes: Int, contentView: View, @StringRes buttonLabelRes: Int): ShowCaseFragment {
        this.iconRes = iconRes
        this.contentView = contentView
        this.buttonLabelRes = buttonLabelRes
        return this
    }

    fun withContent(@DrawableRes iconRes: Int, @LayoutRes contentLayout: Int, @StringRes buttonLabelRes: Int = R.string.done): ShowCaseFragment {
        this.iconRes = iconRes
        this.contentLayout = contentLayout
        this.buttonLabelRes = buttonLabelRes
        return this
    }

    fun then(block: () -> Unit): ShowCaseFragment {
        this.runAfterwards = block
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_showcase, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setOnClickListener { dismiss() }
        parent?.viewTreeObserver?.addOnGlobalLayoutListener(this)
        // Dispatches a layout pass at once, so the circle is placed before any real layout change
        // happens.
        parent?.viewTreeObserver?.dispatchOnGlobalLayout()
        if (contentLayout != 0) {
            requireView().findViewById<ViewStub>(R.id.content_stub).layoutResource = contentLayout
            requireView().findViewById<ViewStub>(R.id.content_stub).inflate()
        }
        // Index 0 puts the supplied view before the content container's existing children.
        contentView?.let { requireView().findViewById<LinearLayout>(R.id.content).addView(it, 0) }
        requireView().findViewById<ImageView>(R.id.icon).setImageResource(iconRes)
        requireView().findViewById<Button>(R.id.done_button).setText(buttonLabelRes)
        requireView().findViewById<Button>(R.id.done_button).setOnClickListener { dismiss() }
    }

    override fun onDestroyView() {
        parent?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        super.onDestroyView()
    }

    override fun onGlobalLayout() {
        // Rebuilds the circle from the followed view's current window position and size on every
        // layout pass.
        following?.let { background.setCircle(Circle.of(it)) }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Detaches the content views, so the same contentView instance can be added again later
        // without still having a parent.
        view?.findViewById<LinearLayout>(R.id.content)?.removeAllViews()
        runAfterwards?.invoke()
    }

    override fun getTheme(): Int {
        return R.style.dialog_showcase
    }
}
