package com.branetro.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import au.com.branetro.R

import com.branetro.analytics.AnalyticsScreen
import com.branetro.ui.signin.SignInActivity

/**
 * Shown by SplashActivity when a legacy (MDM device id) enrolment could not be migrated silently:
 * explains that a parent has to sign in once to move the device over, then opens sign-in with the
 * legacy id (EXTRA_MDM_DEVICEID), where the migration runs after the parent signs in.
 */
class MigrationInformationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_migration_information)

        findViewById<Button>(R.id.button_continue).setOnClickListener {
            val intent = Intent(this, SignInActivity::class.java)
            intent.putExtra(EXTRA_MDM_DEVICEID, getIntent().getIntExtra(EXTRA_MDM_DEVICEID, 0))
            startActivity(intent)
            finish()
        }
    }

    override fun getAnalyticsScreen(): AnalyticsScreen? = null

    companion object {
        private const val EXTRA_MDM_DEVICEID = "EXTRA_MDM_DEVICEID"
    }
}
