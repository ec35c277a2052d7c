/*
 * Custom bar view that shows a label, a status icon, an arrows icon and an optional status line,
 * all drawn from a ControlBarState pulled from a ControlBarStateProvider. Two XML attributes fixed
 * at construction, isCompact and isStatusBarVisible, choose the bar height, the label style and
 * whether the status line is used. setProvider swaps the source and draws at once, while refresh
 * reads the provider's current state, caches it and passes it to updateState. While that state
 * carries a quick time change end time, a main-thread coroutine calls refresh once a second. It is
 * cancelled when the end time clears, when a new provider is set or when the view leaves the
 * window.
 */
package com.branetro.view.controlbar

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import au.com.branetro.R

import com.branetro.helper.Ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ControlBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private var isCompact: Boolean = false
    private var isStatusBarVisible: Boolean = false
    private var provider: ControlBarStateProvider? = null
    private var state: ControlBarState? = null
    /**
     * Handle to the one-second refresh loop; it is null when no loop is running, and updateState
     * keeps at most one.
     */
    private var timerJob: Job? = null

    init {
        // The attributes are read before inflation because both flags drive the layout changes
        // below, and recycle in finally releases the TypedArray even if a read throws.
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.ControlBar, 0, 0)
        try {
            isCompact = a.getBoolean(R.styleable.ControlBar_isCompact, false)
            isStatusBarVisible = a.getBoolean(R.styleable.ControlBar_isStatusBarVisible, false)
        } finally {
            a.recycle()
        }

        val root = LayoutInflater.from(context).inflate(R.layout.view_control_bar, this, true)

        root.findViewById<ConstraintLayout>(R.id.layout_control_bar).let { layout ->
            val height = Ui.toPx(if (isCompact) 40 else 56)
            // Compact bars pass 40 and regular bars 56 to Ui.toPx, and the new LayoutParams
            // replace the inflated height while keeping its width.
            val params = LayoutParams(layout.layoutParams.width, height)
            layout.layoutParams = params
        }

        root.findViewById<AppCompatTextView>(R.id.text_status).visibility =
            if (isStatusBarVisible) VISIBLE else GONE

        // The size is applied after the appearance, so the explicit dip size overrides any size
        // the style brings.
        val (appearance, textSize) = if (isCompact) {
            R.style.TextAppearance_MaterialComponents_Caption to 12f
        } else {
            R.style.TextAppearance_MaterialComponents_Subtitle2 to 14f
        }

        root.findViewById<TextView>(R.id.label).apply {
            setTextAppearance(appearance)
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)
        }
    }

    internal fun setProvider(provider: ControlBarStateProvider) {
        this.provider = provider
        // Cancelling the old loop first stops it from polling the previous provider; refresh then
        // starts a new one if the new state needs it.
        stopTimer()
        refresh()
    }

    fun refresh() {
        // Without a provider nothing is drawn. A changed state logs at debug and an equal one at
        // verbose, which keeps the per-second timer refreshes out of debug logs.
        val s = provider?.state ?: return
        if (s != state) {
            Log.d(TAG, s.toString())
        } else {
            Log.v(TAG, s.toString())
        }
        state = s
        updateState(s)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The loop runs in GlobalScope, which is not tied to this view, so it is cancelled here to
        // stop it refreshing a detached view.
        stopTimer()
    }

    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
    }

    // Refreshes every second for as long as a quick time change is running
    private suspend fun runTimer() {
        // The loop reads the cached state field, which every refresh rewrites, so it ends on the
        // first refresh whose state has no end time.
        while (state?.qtcEndTime != null) {
            delay(1000)
            refresh()
        }
    }

    private fun updateState(state: ControlBarState) {
        val qtcEnd = state.qtcEndTime
        if (qtcEnd == null) {
            // When refresh is called from inside the loop, this cancels the loop's own job, and
            // the cancellation takes effect at its next delay.
            stopTimer()
            findViewById<TextView>(R.id.label).text =
                (if (isCompact) state.textCompact else state.text) ?: state.text
        } else {
            // A finished or cancelled job reports isActive false, so it is dropped and a fresh
            // loop is launched; a live job is reused, so only one loop runs.
            if (timerJob?.isActive == false) timerJob = null
            timerJob = timerJob ?: GlobalScope.launch(Dispatchers.Main) {
                runTimer()
            }
        }

        findViewById<TextView>(R.id.label).run {
            text = (if (isCompact) state.textCompact else null) ?: state.text
        }

        val drawable = state.icon?.let {
            // mutate gives this view its own drawable state, so the isSelected change below does
            // not spread to other users of the same vector.
            VectorDrawableCompat.create(resources, it, null)?.mutate()
        }

        findViewById<AppCompatImageView>(R.id.icon_status).setImageDrawable(drawable)
        findViewById<AppCompatImageView>(R.id.icon_status).visibility =
                if (drawable != null) VISIBLE else GONE


        // The arrows and the selected state of the status icon both follow isInteractive.
        findViewById<ImageView>(R.id.icon_arrows).run {
            visibility = if (state.isInteractive) VISIBLE else GONE
        }

        findViewById<AppCompatImageView>(R.id.icon_status).run {
            isSelected = state.isInteractive
        }

        if (isStatusBarVisible) {
            val statusText = state.textStatus
            // Up-next text is the capitalised display name of the next type in bold, followed by
            // access_type_starts_at formatted with an empty first argument and the next time. The
            // bold span covers only the name.
            val styledCharSequence = if (statusText is ControlBarStatusText.UpNextText) {
                SpannableStringBuilder().run {
                    val boldSpan = StyleSpan(Typeface.BOLD)
                    val start = length
                    append(statusText.nextType.getDisplayNameCapitalised(context))
                    setSpan(boldSpan, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    append(context.getString(R.string.access_type_starts_at, "", statusText.nextTime))
                    SpannableString.valueOf(this)
                }
            } else if (statusText is ControlBarStatusText.SimpleString) {
                SpannableString(statusText.text)
            }
            else null

            // Any other status type gives null text, yet visibility depends only on whether
            // textStatus is null.
            findViewById<TextView>(R.id.text_status).text = styledCharSequence
            findViewById<TextView>(R.id.text_status).visibility =
                    if (state.textStatus == null) GONE else VISIBLE
        }
    }

    companion object {
        private val TAG = ControlBar::class.java.simpleName
    }
}
