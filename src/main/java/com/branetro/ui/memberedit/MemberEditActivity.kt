/*
 * Hosts MemberEditFragment inside a NavigationLayout and passes along the intent's create-parent
 * flag, add-photo flag and member id as the fragment's arguments. The create-parent flag also
 * decides which analytics screen is reported.
 */
package com.branetro.ui.memberedit

import android.os.Bundle
import au.com.branetro.R
import butterknife.BindView
import butterknife.ButterKnife
import com.branetro.analytics.AnalyticsScreen
import com.branetro.ui.BaseActivity
import com.branetro.view.NavigationLayout

class MemberEditActivity : BaseActivity() {
    @BindView(R.id.navigationLayout)
    lateinit var navigationLayout: NavigationLayout
    private var isParent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag is read before super.onCreate, so any getAnalyticsScreen call from that point
        // on sees its final value.
        isParent = intent.getBooleanExtra("EXTRA_CREATE_PARENT", false)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_creation)
        ButterKnife.bind(this)
        val fragment = MemberEditFragment().apply {
            arguments = Bundle().apply {
                putBoolean("EXTRA_CREATE_PARENT", intent.getBooleanExtra("EXTRA_CREATE_PARENT", false))
                // The intent key EXTRA_ADD_PHOTO_ON_STARTUP becomes the argument key
                // ADD_PHOTO_ON_STARTUP. Missing flags default to false, and the member id may be
                // null.
                putBoolean("ADD_PHOTO_ON_STARTUP", intent.getBooleanExtra("EXTRA_ADD_PHOTO_ON_STARTUP", false))
                putString("EXTRA_MEMBER_ID", intent.getStringExtra("EXTRA_MEMBER_ID"))
            }
        }
        navigationLayout.initializeView(this, fragment, R.id.activity_fragment_layout, true)
    }

    override fun getAnalyticsScreen(): AnalyticsScreen {
        return if (isParent) AnalyticsScreen.ADD_USER_PARENT else AnalyticsScreen.ADD_USER_CHILD
    }

    override fun onBackPressed() {
        // Back presses go to the navigation layout instead of finishing the activity directly.
        navigationLayout.requestPopChildFragment(null)
    }

    companion object
}
