/*
 * Hosts SetUpChildDeviceFragment as the whole content view, passing the intent extras as its
 * arguments, and finishes with RESULT_OK when the fragment reports the next step.
 */
package com.branetro.ui

import android.os.Bundle
import com.branetro.analytics.AnalyticsScreen

class SetUpChildDeviceActivity : BaseActivity(), SetUpChildDeviceFragment.SetUpChildDeviceListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the existing fragment, so adding another
        // would duplicate it.
        if (savedInstanceState == null) {
            val fragment = SetUpChildDeviceFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        }
    }

    override fun getAnalyticsScreen(): AnalyticsScreen {
        return AnalyticsScreen.ADD_DEVICE
    }

    override fun onDeviceAdditionNext(fragment: SetUpChildDeviceFragment) {
        setResult(RESULT_OK)
        finish()
    }
}
