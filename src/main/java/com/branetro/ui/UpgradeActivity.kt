/*
 * Presents the premium upgrade offer and sends the user to a single-sign-on subscription page in
 * the browser. onCreate binds views with ButterKnife, fills the title, banner and header with the
 * product name, and inflates one row per feature string. Upgrade now fetches the subscription URL,
 * uses a fixed address when none comes back, exchanges it for an SSO link and opens that with
 * request code 10000. When that request returns, the subscription is retrieved before the activity
 * finishes with the returned result code. A progress dialog covers each network step.
 */
package com.branetro.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.lifecycle.lifecycleScope

import au.com.branetro.R

import butterknife.BindView
import butterknife.ButterKnife

import com.branetro.analytics.AnalyticsScreen
import com.branetro.model.WebUrlKey
import com.branetro.network.Result
import com.branetro.network.model.GenerateSsoResponse

class UpgradeActivity : BaseActivity() {
    /**
     * These are set by ButterKnife.bind in onCreate; reading any of them before that call throws
     * UninitializedPropertyAccessException.
     */
    @BindView(R.id.nav_bar_back) lateinit var navBarBack: View
    @BindView(R.id.nav_bar_title) lateinit var navBarTitle: TextView
    @BindView(R.id.upgrade_banner_text) lateinit var upgradeBannerText: TextView
    @BindView(R.id.upgrade_list_container) lateinit var upgradeListContainer: ViewGroup
    @BindView(R.id.upgrade_list_header) lateinit var upgradeListHeader: TextView
    @BindView(R.id.upgrade_now) lateinit var upgradeNow: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade)
        // Must come after setContentView so that the bound ids exist in the inflated layout.
        ButterKnife.bind(this)

        val subscriptionName = getString(R.string.premium_product_name)

        navBarBack.visibility = View.VISIBLE
        // The back arrow always finishes with RESULT_OK.
        navBarBack.setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }

        navBarTitle.text = subscriptionName

        upgradeNow.setOnClickListener {
            upgradeNowClicked()
        }

        upgradeBannerText.text = getString(R.string.upgrade_to_premium_to_manage_safe_content, subscriptionName)

        upgradeListHeader.text = getString(R.string.premium_allows_you_to, subscriptionName)

        // Five fixed feature strings, shown as rows in this order.
        val upgradeListItems = arrayOf(
            getString(R.string.premium_features_item_1),
            getString(R.string.premium_features_item_2),
            getString(R.string.premium_features_item_3),
            getString(R.string.premium_features_item_4),
            getString(R.string.premium_features_item_5)
        )

        upgradeListContainer.populateFeatureList(upgradeListItems)
    }

    /**
     * Each row is inflated with attachToRoot false, so it gets the container's layout params but
     * is added explicitly, with one addView per item; an empty array adds nothing. Inside apply,
     * this is the row. Inside also, it is the row and this is the container.
     */
    private fun ViewGroup.populateFeatureList(items: Array<String>) {
        val inflater = LayoutInflater.from(context)
        items.forEach { item ->
            inflater.inflate(R.layout.listview_item_upgrade_feature, this, false)
                .apply {
                    findViewById<TextView>(R.id.text).text = item
                }
                .also {
                    this.addView(it)
                }
        }
    }

    override fun getAnalyticsScreen(): AnalyticsScreen = AnalyticsScreen.UNKNOWN

    private fun upgradeNowClicked() {
        // The dialog stays up across both network calls and is dismissed on each exit: in the SSO
        // callback, or in the URL error branch.
        showProgressDialog()
        parentRepository.getWebUrl(WebUrlKey.SUBSCRIPTION) { url, error ->
            if (error == null) {
                // A null URL with no error falls back to the fixed portal address.
                val urlToLoad = url ?: "https://portal.vendor.example/#subscription"
                parentRepository.generateSso(urlToLoad) {
                    dismissProgressDialog()
                    // Error and Success are checked separately, so a result that is neither still
                    // dismisses the dialog but does nothing else.
                    if (it is Result.Error) {
                        it.error.showAsAlertDialog(context = this)
                    }
                    if (it is Result.Success<GenerateSsoResponse>) {
                        it.value.let { ssoData ->
                            // The subscription page opens in the browser; its result is handled in onActivityResult
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ssoData.uri))
                            // 10000 is the request code that onActivityResult matches.
                            startActivityForResult(intent, 10000)
                        }
                    }
                }
            } else {
                dismissProgressDialog()
                error.showAsAlertDialog(this)
            }
        }
    }

    /**
     * Any other request code only reaches super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10000) {
            // launchWhenResumed holds the block until the activity is resumed after the browser
            // returns, so the dialog appears on a visible screen; the resultCode received here is
            // handed on to the caller.
            lifecycleScope.launchWhenResumed {
                showProgressDialog()
                // Runs inside the coroutine before the dismissal and the finish, so those steps
                // wait for this call to return.
                parentRepository.retrieveSubscription()
                dismissProgressDialog()
                setResult(resultCode)
                finish()
            }
        }
    }
}
