/*
 * Help screen that sets its nav bar title to the change-PIN text and makes part of an instruction
 * sentence a tappable link that opens a web page. It also shows a back button that closes the
 * screen. It reports itself to analytics as NO_PARENT_PIN_HELP.
 */
package com.branetro.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import au.com.branetro.R

import com.branetro.analytics.AnalyticsScreen
import com.branetro.helper.Ui

class NoParentPinHelpActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_parent_pin_help)

        val navBarTitle = findViewById<TextView>(R.id.nav_bar_title)
        navBarTitle.text = getText(R.string.change_pin)

        val textView = findViewById<TextView>(R.id.create_parent_pin_instruction_part4)
        val fullText = getString(R.string.create_parent_pin_instruction_part4)
        val linkText = getString(R.string.create_parent_pin_instruction_part4_link)
        // The lambda given to Ui.linkify starts an ACTION_VIEW intent for the web address, which
        // the system hands to an app able to open it.
        Ui.linkify(textView, fullText, linkText) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example")))
        }

        val backButton = findViewById<ImageButton>(R.id.nav_bar_back)
        backButton.visibility = View.VISIBLE
        // Back only finishes this activity, returning to whichever screen started it.
        backButton.setOnClickListener { finish() }
    }

    override fun getAnalyticsScreen(): AnalyticsScreen {
        return AnalyticsScreen.NO_PARENT_PIN_HELP
    }
}
