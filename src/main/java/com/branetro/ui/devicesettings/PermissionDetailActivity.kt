/*
 * Shows the details of a `Permission` passed as a serializable extra under the key "PERMISSION",
 * and `makeArgs` builds a Bundle with that same key. If the extra is missing, the activity logs a
 * warning and finishes before any layout is set. Each of the what, why and consequence sections is
 * hidden when its text is empty.
 */
package com.branetro.ui.devicesettings

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import au.com.branetro.R

import com.branetro.analytics.AnalyticsScreen
import com.branetro.model.Permission
import com.branetro.ui.BaseActivity

class PermissionDetailActivity : BaseActivity() {
    companion object {
        private val TAG = PermissionDetailActivity::class.java.simpleName

        /**
         * The caller must add this Bundle to the extras of the launching intent, because
         * `onCreate` reads it with `getSerializableExtra` under the same key.
         */
        fun makeArgs(permission: Permission) = Bundle().apply {
            this.putSerializable("PERMISSION", permission)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val permission = intent.getSerializableExtra("PERMISSION") as Permission?
        if (permission == null) {
            Log.w(TAG, "Attempted to show details of a permission but PERMISSION extra not found.")
            finish()
            // Returning here skips `setContentView`, so none of the `findViewById` calls below run
            // on a screen that is closing.
            return
        }

        setContentView(R.layout.activity_permission_detail)

        findViewById<TextView>(R.id.permission_detail_why_heading).text = getString(R.string.permission_detail_why_heading, "Family Zone Connect")
        findViewById<TextView>(R.id.nav_bar_title).text = permission.title

        val what = permission.detailsWhat
        // The section is hidden when the text is null, empty or only whitespace.
        findViewById<LinearLayout>(R.id.permission_detail_what_section).visibility = if (what.isNullOrBlank()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.permission_detail_what).text = what

        // The `trim` predicate removes spaces and every control character below the space
        // character from both ends, so text made only of such characters hides the section.
        val why = permission.detailsWhy.trim { it <= ' ' }
        findViewById<LinearLayout>(R.id.permission_detail_why_section).visibility = if (why.isBlank()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.permission_detail_why).text = why

        val consequence = permission.detailsConsequences
        // This check only tests for null or empty, so a string of spaces still shows the section.
        findViewById<LinearLayout>(R.id.permission_detail_consequence_section).visibility = if (consequence.isNullOrEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.permission_detail_consequence).text = consequence

        findViewById<ImageButton>(R.id.nav_bar_back).run {
            visibility = View.VISIBLE
            setOnClickListener { finish() }
        }
    }

    override fun getAnalyticsScreen(): AnalyticsScreen = AnalyticsScreen.PERMISSION_DETAIL
}
