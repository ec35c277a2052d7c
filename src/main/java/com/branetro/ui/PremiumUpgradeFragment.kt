/*
 * Shows the premium upgrade screen and drives its subscription purchase. onCreateView fills the
 * banner and the bulleted feature list and links two text views to web pages. onAttach builds a
 * Billing helper wired to four callback methods, and onStart loads the products and fills the
 * monthly and yearly buttons. The Billing callbacks then run the progress dialog, navigation and
 * snackbar messages. billing is lateinit and is set in onAttach, so onStart and any purchase click
 * depend on onAttach having run first.
 */
package com.branetro.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BulletSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import au.com.branetro.R
import com.android.billingclient.api.SkuDetails
import com.branetro.analytics.AnalyticsScreen
import com.branetro.helper.Billing
import com.branetro.helper.Ui
import com.branetro.view.ChildFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlin.math.roundToInt

class PremiumUpgradeFragment : ChildFragment() {
    /**
     * Created in onAttach and stopped in onDetach, so any use outside that window throws
     * UninitializedPropertyAccessException or reaches a stopped helper.
     */
    private lateinit var billing: Billing

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_premium_upgrade, container, false)

        view.findViewById<TextView>(R.id.text_privacy_policy).setOnClickListener {
            openUrl("https://www.parentalapp.example/privacy")
        }

        view.findViewById<TextView>(R.id.text_terms_of_service).setOnClickListener {
            openUrl("https://www.parentalapp.example/customerterms")
        }

        view.findViewById<TextView>(R.id.text_premium_upgrade_banner).text = getString(R.string.premium_upgrade_banner_text, getString(R.string.premium_product_name))

        setupFeaturesList(view)

        return view
    }

    companion object {
        private val TAG = PremiumUpgradeFragment::class.java.simpleName
    }

    override fun getAnalyticsScreen(): AnalyticsScreen? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The four method references become the helper's callbacks for purchase success, purchase
        // completion, purchase failure and connection failure.
        billing = Billing(
                requireActivity(),
                ::onPurchaseSuccess,
                ::onPurchaseComplete,
                ::onPurchaseError,
                ::onConnectionError)
    }

    override fun onDetach() {
        super.onDetach()

        // Pairs with the Billing built in onAttach, since every new attach creates a fresh helper.
        billing.stopListening()
    }

    override fun onStart() {
        super.onStart()

        // The query runs on the io scheduler but delivers on the main thread, because
        // updateProductDetails changes views. doOnTerminate dismisses the dialog that
        // doOnSubscribe opened, after either success or error.
        billing.getProducts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgressDialog() }
                .doOnTerminate { dismissProgressDialog() }
                .subscribeBy(
                        onError = { showSnackbarMessage(it.localizedMessage, Message.NEGATIVE) },
                        onSuccess = { updateProductDetails(it) }
                )
    }

    override fun getTitle(context: Context) = context.getString(R.string.premium_product_name)

    private fun setupFeaturesList(view: View) {
        // Maps each view id to its text, then turns every text into an indented, bulleted span
        // before assigning it.
        mapOf(
                R.id.text_premium_upgrade_title to getString(R.string.premium_upgrade_feature_title, getString(R.string.premium_product_name)),
                R.id.text_premium_upgrade_feature_1 to getString(R.string.premium_upgrade_feature_1),
                R.id.text_premium_upgrade_feature_2 to getString(R.string.premium_upgrade_feature_2),
                R.id.text_premium_upgrade_feature_3 to getString(R.string.premium_upgrade_feature_3),
                R.id.text_premium_upgrade_feature_4 to getString(R.string.premium_upgrade_feature_4))
                // Indent each entry's text away from its bullet
                .mapValues { "  ${it.value}" }
                .mapValues {
                    // The constructor that also takes a bullet radius exists only from API 28 (P),
                    // so older devices fall back to the default radius.
                    val bulletSpan = if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.P) {
                        BulletSpan(Ui.toPx(4), ContextCompat.getColor(view.context, R.color.app_theme), Ui.toPx(4))
                    } else {
                        BulletSpan(Ui.toPx(4), ContextCompat.getColor(view.context, R.color.app_theme))
                    }

                    SpannableString(it.value).apply {
                        // The span covers the whole string, including the two spaces added above.
                        setSpan(bulletSpan, 0, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                .forEach { (view.findViewById(it.key) as? TextView)?.text = it.value }
    }

    private fun updateProductDetails(products: List<SkuDetails>) {
        // Products are chosen by their ISO 8601 period, and the first match wins if several share
        // a period. When none matches, that button is disabled and reads as unavailable.
        val monthly = products.firstOrNull { it.subscriptionPeriod == "P1M" }
        val yearly = products.firstOrNull { it.subscriptionPeriod == "P1Y" }

        if (monthly != null) {
            // view!! needs the fragment's view to still exist when the product result arrives.
            view!!.findViewById<Button>(R.id.button_purchase_monthly).text = "${monthly.price} / ${getString(R.string.month).capitalize()}"
            view!!.findViewById<Button>(R.id.button_purchase_monthly).setOnClickListener {
                startPurchase(monthly)
            }
        } else {
            view!!.findViewById<Button>(R.id.button_purchase_monthly).isEnabled = false
            view!!.findViewById<Button>(R.id.button_purchase_monthly).text = getString(R.string.unavailable)
        }

        if (yearly != null) {
            view!!.findViewById<Button>(R.id.button_purchase_yearly).text = "${yearly.price} / ${getString(R.string.year).capitalize()}"
            view!!.findViewById<Button>(R.id.button_purchase_yearly).setOnClickListener {
                startPurchase(yearly)
            }
        } else {
            view!!.findViewById<Button>(R.id.button_purchase_yearly).isEnabled = false
            view!!.findViewById<Button>(R.id.button_purchase_yearly).text = getString(R.string.unavailable)
        }

        // The savings text is set only when both plans exist; otherwise it keeps whatever the
        // layout gives it.
        if (monthly != null && yearly != null) {
            // For example, a yearly price of 60,000,000 micros gives 5,000,000 per month. Against
            // a monthly price of 6,000,000, saved is 100 - 83.33 = 16.67, which rounds to 17.
            val pricePerMonthWithSavings = yearly.priceAmountMicros / 12f
            val saved = 100f - (pricePerMonthWithSavings / monthly.priceAmountMicros * 100f)
            val savedRounded = saved.roundToInt()

            view!!.findViewById<TextView>(R.id.text_value_percentage).text = getString(R.string.yearly_plan_saved_percent, savedRounded)
        }
    }

    private fun startPurchase(product: SkuDetails) {
        billing.startPurchaseFlow(product)
    }

    /**
     * Shows a dialog with an empty title while the purchase finishes. onPurchaseComplete or
     * onPurchaseError dismisses it.
     */
    internal fun onPurchaseSuccess() = showProgressDialog("", R.string.please_wait_update_app)

    internal fun onPurchaseComplete() {
        dismissProgressDialog()
        // Leaves this screen first, so the welcome snackbar appears over the previous one.
        popFragment()
        showSnackbarMessage(getString(R.string.welcome_to, getString(R.string.premium_product_name)), Message.POSITIVE)
    }

    internal fun onPurchaseError() {
        dismissProgressDialog()
        showSnackbarMessage(getString(R.string.purchase_error), Message.NEGATIVE)
    }

    internal fun onConnectionError(message: String) {
        dismissProgressDialog()
        // The message text comes straight from the Billing helper.
        showSnackbarMessage(message, Message.NEGATIVE)
    }

    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
