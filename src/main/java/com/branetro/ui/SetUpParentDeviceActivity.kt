/*
 * Tells the parent how to install the manager app on their own device and offers a link that
 * shares the store URLs as plain text. Done and the finish button only close the activity. The
 * share text follows the child fragment's rule: an Android-only template when the iOS URL resource
 * is empty, and otherwise a template that lists Android first and then iOS, using the parent
 * templates.
 */
package com.branetro.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import au.com.branetro.R

import com.branetro.analytics.AnalyticsScreen
import com.branetro.helper.Ui

class SetUpParentDeviceActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_parent_device)

        // Both buttons do the same thing: they finish and return to whatever started this screen.
        findViewById<Button>(R.id.done).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.finish_button).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.install_manager_app_step_1)
            .text = getString(R.string.setup_parent_step_1, "Sample Guard App")
        findViewById<TextView>(R.id.install_manager_app_step_2)
            .text = getString(R.string.setup_parent_step_2)

        val fullString = getString(R.string.setup_parent_send_link)
        // The activity itself is the context for the chooser title, and the chooser is rebuilt on
        // each tap.
        Ui.linkify(findViewById<TextView>(R.id.share), fullString, fullString, false, true) {
            startActivity(createShareIntent(this))
        }
    }

    private fun createShareIntent(context: Context): Intent {
        val title = context.getString(R.string.share_to_child_device)
        // Reads the getter below, so the URL resources are fetched again for every share.
        val content = deviceAdditionShareContent
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, content)
        return Intent.createChooser(sendIntent, title)
    }

    private val deviceAdditionShareContent: String
        get() {
            val androidUrl = getString(R.string.app_android_url)
            val iOSUrl = getString(R.string.app_ios_url)
            // An empty iOS URL selects the two-argument template; otherwise the three-argument
            // template receives the Android URL before the iOS URL.
            return if (iOSUrl.isEmpty()) {
                getString(R.string.parent_app_share_content_android,
                    "Sample Guard App",
                    androidUrl)
            } else {
                getString(R.string.parent_app_share_content_android_first,
                    "Sample Guard App",
                    androidUrl,
                    iOSUrl)
            }
        }

    /**
     * Returns null, whereas the child set-up fragment returns ADD_DEVICE.
     */
    override fun getAnalyticsScreen(): AnalyticsScreen? =
        null
}
