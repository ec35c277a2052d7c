/*
 * Animates a circle view into place and offers a link to the parent-device set-up screen. That
 * link starts SetUpParentDeviceActivity and finishes this activity, so leaving the set-up screen
 * does not come back here; the finish button only closes. A second paragraph gets part of its text
 * bolded through Ui.setBoldSpan.
 */
package com.branetro.ui

import android.content.Intent
import android.os.Bundle
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import au.com.branetro.R

import com.branetro.analytics.AnalyticsScreen
import com.branetro.helper.Ui

class ThisDeviceIsNowProtectedActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_this_device_is_now_protected)

        // Scale is zeroed first so the circle stays invisible through the 500 ms start delay. It
        // then grows to full size over 500 ms, and the overshoot interpolator carries it briefly
        // past 1 before it settles.
        findViewById<FrameLayout>(R.id.user_circle).apply {
            scaleX = 0f
            scaleY = 0f
            this
                .animate()
                .setStartDelay(500L)
                .setInterpolator(OvershootInterpolator())
                .setDuration(500L)
                .scaleX(1f)
                .scaleY(1f)
                .start()
        }

        findViewById<Button>(R.id.finish_button).setOnClickListener {
            finish()
        }

        val fullString = getString(R.string.setup_parent_device)
        // finish() follows startActivity, so this screen leaves the back stack while the parent
        // set-up opens.
        Ui.linkify(findViewById<TextView>(R.id.setup_parent_device), fullString, fullString, false, true) {
            startActivity(Intent(this, SetUpParentDeviceActivity::class.java))
            finish()
        }

        // This fullString shadows the link string above; only this paragraph's text and its bold
        // part are passed to setBoldSpan.
        findViewById<TextView>(R.id.activate_parent_device_text).apply {
            val fullString = getString(R.string.you_can_also_activate_a_parent_device)
            val boldText = getString(R.string.you_can_also_activate_a_parent_device_bold)
            Ui.setBoldSpan(this, fullString, boldText)
        }
    }

    override fun getAnalyticsScreen(): AnalyticsScreen? =
        null
}
