/*
 * Hosts DeviceDetailEditFragment inside a NavigationLayout and passes the device id extra to it as
 * a fragment argument under the same key; a missing extra becomes a null argument.
 */
package com.branetro.ui.devices

import android.os.Bundle
import au.com.branetro.R
import com.branetro.analytics.AnalyticsScreen
import com.branetro.ui.BaseActivity
import com.branetro.view.NavigationLayout

class EditDeviceActivity: BaseActivity() {

    override fun getAnalyticsScreen(): AnalyticsScreen? = null

    companion object {}

    lateinit var navigationLayout: NavigationLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_member_creation)

        val fragment = DeviceDetailEditFragment()
        val arguments = Bundle()
        arguments.putString("EXTRA_DEVICE_ID", intent.getStringExtra("EXTRA_DEVICE_ID"))
        fragment.arguments = arguments

        navigationLayout = findViewById(R.id.navigationLayout)
        navigationLayout.initializeView(this, fragment, R.id.content_frame, true)
    }

    override fun onBackPressed() {
        // super is not called, so back presses are handled only by navigationLayout and do not
        // finish the activity directly.
        navigationLayout.requestPopChildFragment(null)
    }
}
