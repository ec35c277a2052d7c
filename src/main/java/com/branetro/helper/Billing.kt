/*
 * Wraps the Play Billing client for one activity. It fetches subscription SKUs from the
 * repository, looks up their store details, launches purchases, and sends each bought purchase
 * token to the backend for verification before refreshing the subscription. Every billing call
 * runs through startServiceConnection, which connects lazily, runs the task once setup succeeds,
 * and records the connection in a shared flag. Outcomes reach the caller through the constructor
 * callbacks. onPurchaseSuccess fires when the store reports a purchase, and onPurchaseComplete or
 * onPurchaseError fires after backend verification.
 */
package com.branetro.helper

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.branetro.app.App
import com.branetro.network.Result
import com.branetro.network.model.ProductsDto
import com.branetro.network.model.SubscriptionDto
import com.branetro.network.model.VerifyPurchaseDto
import com.branetro.repository.ParentRepository
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import javax.inject.Inject

/**
 * Helper class to encapsulate all Google Play Billing logic.
 *
 */
class Billing(
        private val activity: Activity,
        private val onPurchaseSuccess: () -> Unit = { Log.d(TAG, "onPurchaseSuccess()") },
        private val onPurchaseComplete: () -> Unit = { Log.d(TAG, "onPurchaseComplete()") },
        private val onPurchaseError: () -> Unit = { Log.e(TAG, "onPurchaseError()") },
        private val onConnectionError: (message: String) -> Unit = { Log.e(TAG, "onConnectionError()") }) {

    companion object {
        val TAG: String = Billing::class.java.simpleName
    }

    // Set true only after a successful setup and false on disconnect. While it is true, tasks run
    // at once without reconnecting.
    private var isBillingServiceConnected: Boolean = false

    // Assigned by the inject call in init, so it is usable once construction finishes.
    @Inject
    lateinit var repository: ParentRepository

    private var billingClient: BillingClient

    // Passed to the builder in init. That works because property initializers and init run in
    // declaration order, so this is already set.
    private val purchaseListener = PurchasesUpdatedListener { billingResult: BillingResult, purchases: List<Purchase>? ->
        onPurchasesUpdated(billingResult, purchases)
    }

    init {
        this.billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(purchaseListener).build()

        App.injector().inject(this)
    }

    // A purchase is reported only when the response is OK and the state is PURCHASED, so pending
    // purchases are skipped. Any other response code, including a user cancellation, calls
    // onPurchaseError.
    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when (billingResult.responseCode) {

            BillingClient.BillingResponseCode.OK -> {
                if (purchases != null) {
                    for (purchase in purchases) {
                        when (purchase.purchaseState) {
                            Purchase.PurchaseState.PURCHASED -> {
                                onPurchaseSuccess()
                                // Only the first SKU of the purchase is sent for verification.
                                verifyPurchaseToken(purchase.skus[0], purchase.purchaseToken)
                            }
                        }
                    }
                }
                Log.i("$TAG onPurchasesUpdated()", purchases.toString())
            }

            else -> {
                onPurchaseError()
                Log.i("$TAG onPurchasesUpdated()", "got unknown resultCode: ${billingResult.responseCode}")
            }
        }
    }

    // The optional zone selects the repository products, and their SKUs then query store details.
    // A failure at either step fails the Single.
    fun getProducts(zoneId: String? = null): Single<List<SkuDetails>> {

        return getProductSkus(zoneId).flatMap { skus -> querySubscriptionSkuDetails(skus) }
    }

    // Looks up subscriptions the store still lists as unacknowledged and sends each one for
    // backend verification again. A non-OK or empty result does nothing.
    fun verifyPendingPurchases() {

        startServiceConnection {
            val purchasesResult: Purchase.PurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
            if (purchasesResult.responseCode == BillingClient.BillingResponseCode.OK && !purchasesResult.purchasesList.isNullOrEmpty()) {
                purchasesResult.purchasesList?.let {
                    for (purchase in it) {
                        if (!purchase.isAcknowledged) {
                            Log.d(TAG, "Incomplete purchase found, verifying now")
                            verifyPurchaseToken(purchase.skus[0], purchase.purchaseToken)
                        }
                    }
                }
            }
        }
    }

    private fun getProductSkus(s: String?): Single<List<String>> {

        return repository.getInAppProducts(s).map { extractSkus(it) }
    }


    private fun extractSkus(result: Result<ProductsDto>): List<String> {
        // Failed results, null lists and null SKUs all collapse to empty. For example, products
        // whose platform SKUs are [a, null] and [b] give [a, b].
        return result.getOrNull()?.products?.flatMap { product -> product.paymentPlatforms?.mapNotNull { it.sku } ?: emptyList() } ?: emptyList()
    }

    // The connection starts only when the Single is subscribed, because it is opened inside
    // Single.create. A store answer that arrives after the subscriber disposed is dropped.
    private fun querySubscriptionSkuDetails(skus: List<String>): Single<List<SkuDetails>> {

        return Single.create { emitter ->
            startServiceConnection {
                val skuDetailsParams = SkuDetailsParams.newBuilder()
                        .setSkusList(skus).setType(BillingClient.SkuType.SUBS).build()

                billingClient.querySkuDetailsAsync(skuDetailsParams) { billingResult, skuDetailsList ->

                    if (!emitter.isDisposed) {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                                && skuDetailsList != null) {

                            Log.i(TAG, "querySubscriptionDetails(), returned ${skuDetailsList.size} skus")
                            emitter.onSuccess(skuDetailsList)

                        } else {

                            Log.i(TAG, "querySubscriptionDetails(), Error: ${billingResult.debugMessage}")
                            emitter.onError(Exception(billingResult.debugMessage))
                        }
                    }
                }
            }
        }
    }

    // Expects details obtained from getProducts. The launch result is only logged, and the outcome
    // arrives later through onPurchasesUpdated.
    fun startPurchaseFlow(sku: SkuDetails) {

        startServiceConnection {
            val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(sku).build()
            val billingResult = billingClient.launchBillingFlow(activity, billingFlowParams)

            Log.i("$TAG startPurchaseFlow()", "billingResult=$billingResult")
        }
    }

    private fun verifyPurchaseToken(sku: String, purchaseToken: String) {

        val data = VerifyPurchaseDto(appPackageName = activity.packageName, paymentPlatformSku = sku, purchaseToken = purchaseToken)
        // The request runs on the io scheduler and is resubscribed up to five more times on error.
        // On success the subscription is refreshed, and the result is observed on the main thread.
        val request = repository.verifyPurchaseToken(data).subscribeOn(Schedulers.io()).retry(5).flatMap { refreshSubscription() }.observeOn(AndroidSchedulers.mainThread())

        // Each outcome reaches exactly one of the two callbacks.
        request.subscribeBy(onError = { onPurchaseError() }, onSuccess = { onPurchaseComplete() })
    }

    // Bridges the repository call into a Single. A coroutine on the main dispatcher calls
    // retrieveSubscription, then maps Success to onSuccess and Error to onError with the error
    // message.
    private fun refreshSubscription(): Single<SubscriptionDto> {

        return Single.create { emitter ->
            GlobalScope.launch(Dispatchers.Main) {
                val request = repository.retrieveSubscription()
                if (request is Result.Success) {
                    emitter.onSuccess(request.asValue())
                }

                if (request is Result.Error) {
                    emitter.onError(Exception(request.asError().message))
                }
            }
        }
    }

    // When already connected, the task runs synchronously on the caller's thread. Otherwise a
    // connection starts and the task runs from onBillingSetupFinished. If setup fails,
    // onConnectionError is called and the task is not run.
    private fun startServiceConnection(task: () -> Unit) {

        if (this.isBillingServiceConnected) {

            task()

        } else {

            this.billingClient.startConnection(object : BillingClientStateListener {

                override fun onBillingServiceDisconnected() {
                    Log.i(TAG, "onBillingServiceDisconnected()")
                    // After a disconnect, the next call reconnects instead of running immediately.
                    this@Billing.isBillingServiceConnected = false
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    Log.i("$TAG onBillingSetupFinished", "billingResult=$billingResult")

                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        this@Billing.isBillingServiceConnected = true
                        task()
                    } else {
                        onConnectionError("Could not connect to billing client")
                    }
                }
            })
        }
    }

    fun stopListening() {
        this.billingClient.endConnection()
    }
}
