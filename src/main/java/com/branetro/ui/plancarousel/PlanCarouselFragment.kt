/*
 * Shows a full-screen dialog where the user picks a Premium subscription (annual or monthly) or an
 * Insights option, and starts a Play Billing purchase for the chosen Premium product. Arguments
 * written by newInstance are read lazily. On each start the zone's products are fetched on an IO
 * thread, and updatePlanItems picks the yearly and monthly SKUs, fills the price labels and
 * switches to the Premium view. showPremium and showInsights restyle the same views and rebind the
 * select button, so whichever ran last decides what it does. Having no products, a fetch or
 * connection failure, a completed purchase and continuing with Insights all close through finish,
 * which notifies the host listener; the back buttons do not.
 */
package com.branetro.ui.plancarousel

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import au.com.branetro.R
import au.com.branetro.databinding.FragmentPlanSelectionBinding

import com.android.billingclient.api.SkuDetails
import com.branetro.app.App
import com.branetro.helper.Billing
import com.branetro.helper.setNavigationBarColor
import com.branetro.helper.setStatusBarColor
import com.branetro.ui.BaseActivity
import com.branetro.ui.BaseFragment.Message
import com.branetro.view.BottomSheetTransitionDelegate
import com.branetro.view.viewBinding
import com.google.android.material.snackbar.Snackbar

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import kotlin.math.roundToInt

/**
 * The host must be a BaseActivity, because the fetch and purchase callbacks cast activity to it.
 * The host may also implement PlanCarouselListener to learn when the carousel finishes.
 */
class PlanCarouselFragment : DialogFragment() {

    private val binding: FragmentPlanSelectionBinding by viewBinding(FragmentPlanSelectionBinding::bind)
    private var bottomSheetLayout: ViewGroup by BottomSheetTransitionDelegate(this)

    /**
     * Chooses which Premium period is highlighted and bought. It starts true so the annual plan is
     * preselected, and the yearly and monthly cards flip it before calling showPremium again.
     */
    private var annualPlanSelected = true

    /**
     * Throws on first access if the arguments bundle is absent or has no zone id, because the
     * lookup default is null; build the fragment through newInstance.
     */
    private val zoneId by lazy {
        arguments?.getString(ARG_ZONE_ID, null) ?: throw IllegalStateException("missing argument: zoneId")
    }
    /**
     * getBoolean with a default of true never yields null, so these boolean readers throw only
     * when the whole arguments bundle is missing; a missing key reads as true.
     */
    private val allowInsights by lazy {
        arguments?.getBoolean(ARG_ALLOW_INSIGHTS, true)
            ?: throw IllegalStateException("missing argument: allowInsights")
    }
    private val allowPremium by lazy {
        arguments?.getBoolean(ARG_ALLOW_PREMIUM, true)
            ?: throw IllegalStateException("missing argument: allowPremium")
    }
    private val hasActiveInsightsSubscription by lazy {
        arguments?.getBoolean(ARG_INSIGHTS_ACTIVE, true)
            ?: throw IllegalStateException("missing argument: allowPremium")
    }
    /**
     * When true, the system back key ends the parent session before the dialog closes; see
     * onCreateDialog.
     */
    private val signOutOnBackPressed by lazy {
        arguments?.getBoolean(ARG_SIGN_OUT_ON_BACK_PRESSED, true)
            ?: throw IllegalStateException("missing argument: signOutOnBackPressed")
    }

    private var products = emptyList<SkuDetails>()
    /**
     * Set by updatePlanItems from the fetched list and read by the plan cards and the select
     * button in showPremium.
     */
    private var annualProduct: SkuDetails? = null
    private var monthlyProduct: SkuDetails? = null

    /**
     * Created anew in each onAttach with this fragment's callbacks, and told to stop listening in
     * onDetach.
     */
    private lateinit var billing: Billing
    private var billingDisposable: Disposable? = null

    private var listener: PlanCarouselListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.fragment_plan_selection, container, false)

    /**
     * The fullscreen style is also passed to the custom Dialog built in onCreateDialog through
     * theme.
     */
    override fun getTheme() = R.style.DialogThemeFullscreen

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setStatusBarColor(R.color.neutral_sky_blue, true)
        setNavigationBarColor(R.color.white, true)
        // binding reads the view inflated in onCreateView, so this assignment can't move earlier
        // than onViewCreated.
        bottomSheetLayout = binding.layoutBottomSheet
        // The back button only dismisses: it neither notifies the listener nor ends the session.
        binding.buttonBack.setOnClickListener { dismiss() }
        binding.cardPremium.setOnClickListener {
            showPremium()
        }
        binding.cardInsights.setOnClickListener {
            showInsights()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        object : Dialog(requireContext(), theme) {
            override fun onBackPressed() {
                if (signOutOnBackPressed) {
                    App.get().parentRepository.onSessionEnded()
                }

                super.onBackPressed()
            }
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is optional; if the host doesn't implement it, finish only dismisses.
        if (context is PlanCarouselListener) listener = context
        billing = Billing(
            requireActivity(),
            onPurchaseSuccess = this::onPurchaseSuccess,
            onPurchaseComplete = this::onPurchaseComplete,
            onPurchaseError = this::onPurchaseError,
            onConnectionError = this::onConnectionError
        )
    }

    override fun onDetach() {
        super.onDetach()
        billing.stopListening()
    }

    override fun onStart() {
        super.onStart()
        // With Premium disallowed nothing is fetched, and updatePlanItems with an empty list
        // finishes at once.
        if (!allowPremium) {
            updatePlanItems(emptyList())
            return
        }

        // Runs on every start, so returning to the screen fetches again; the subscription is
        // disposed in onStop. The progress dialog is shown on subscribe and dismissed on success
        // or error, and products is stored before updatePlanItems runs.
        billingDisposable = billing.getProducts(zoneId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { (activity as BaseActivity).showProgressDialog() }
            .doOnTerminate { (activity as BaseActivity).dismissProgressDialog() }
            .subscribeBy(onSuccess = {
                products = it
                updatePlanItems(it)
            }, onError = {
                showSnackbarMessage(it.localizedMessage, Message.NEGATIVE)
                updatePlanItems(emptyList())
            })
    }

    override fun onStop() {
        super.onStop()
        billingDisposable?.dispose()
    }

    /**
     * Switches to the Premium look and rebinds the plan cards and the select button. It returns
     * early when detached, because every colour and drawable lookup needs a Context.
     */
    private fun showPremium() {
        val context = context ?: return
        binding.layoutPremiumSelect.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_premium))
        binding.layoutInsightsSelect.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        binding.imagePremiumIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_premium_icon_selected))
        binding.imageInsightsIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_insights_icon))
        binding.textSubtitle.text = getString(R.string.plan_select_premium_title)
        binding.textPremiumIcon1.setTextColor(ContextCompat.getColor(context, R.color.text_primary_dark))
        binding.textPremiumIcon2.setTextColor(ContextCompat.getColor(context, R.color.text_primary_dark))
        binding.textInsightsIcon1.setTextColor(ContextCompat.getColor(context, R.color.inactive))
        binding.textInsightsIcon2.setTextColor(ContextCompat.getColor(context, R.color.inactive))
        binding.layoutFeaturesPremium.visibility = View.VISIBLE
        binding.layoutFeaturesInsights.visibility = View.GONE
        binding.layoutSelectYearly.root.visibility = View.VISIBLE
        binding.layoutSelectMonthly.root.visibility = View.VISIBLE
        binding.buttonSelect.text = getString(R.string.try_premium_and_subscribe)
        binding.textConditions.visibility = View.VISIBLE
        // Highlights whichever period annualPlanSelected points at. For example, after a tap on
        // the monthly card, that card gets the check mark and the premium_light background, and
        // the yearly card turns white.
        if (annualPlanSelected) {
            binding.layoutSelectYearly.fabSelected.show()
            binding.layoutSelectMonthly.fabSelected.hide()
            binding.layoutSelectYearly.root.setCardBackgroundColor(
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.premium_light))
            )
            binding.layoutSelectMonthly.root.setCardBackgroundColor(
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white))
            )
        } else {
            binding.layoutSelectYearly.fabSelected.hide()
            binding.layoutSelectMonthly.fabSelected.show()
            binding.layoutSelectYearly.root.setCardBackgroundColor(
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white))
            )
            binding.layoutSelectMonthly.root.setCardBackgroundColor(
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.premium_light))
            )
        }
        // Each card sets the flag first so the re-entrant showPremium draws the new selection. It
        // then replaces the conditions text with that period's terms and price, which showPremium
        // itself doesn't set.
        binding.layoutSelectYearly.root.setOnClickListener {
            this.annualPlanSelected = true
            showPremium()
            binding.textConditions.text =
                context.getString(R.string.free_trial_terms_of_service, this.annualProduct?.price)
        }
        binding.layoutSelectMonthly.root.setOnClickListener {
            this.annualPlanSelected = false
            showPremium()
            binding.textConditions.text =
                getString(R.string.monthly_terms_of_services, this.monthlyProduct?.price)
        }
        // Buys the highlighted period. This button is also bound in showInsights, so the last view
        // shown decides its action.
        binding.buttonSelect.setOnClickListener {
            this.onProductSelected(if (annualPlanSelected) annualProduct!! else monthlyProduct!!)
        }
    }

    /**
     * Counterpart of showPremium for the Insights option: it hides the plan cards and terms, and
     * the select button closes the carousel through finish with no purchase.
     */
    private fun showInsights() {
        val context = context ?: return
        binding.layoutPremiumSelect.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        binding.layoutInsightsSelect.setBackgroundColor(ContextCompat.getColor(context, R.color.brand_primary))
        binding.imagePremiumIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_premium_icon))
        binding.imageInsightsIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_insights_icon_selected))
        binding.textSubtitle.text = getString(R.string.plan_select_insight_title)
        binding.textPremiumIcon1.setTextColor(ContextCompat.getColor(context, R.color.text_primary_dark))
        binding.textPremiumIcon2.setTextColor(ContextCompat.getColor(context, R.color.text_primary_dark))
        binding.textInsightsIcon1.setTextColor(ContextCompat.getColor(context, R.color.inactive))
        binding.textInsightsIcon2.setTextColor(ContextCompat.getColor(context, R.color.inactive))
        binding.layoutFeaturesPremium.visibility = View.GONE
        binding.layoutFeaturesInsights.visibility = View.VISIBLE
        binding.layoutSelectYearly.root.visibility = View.GONE
        binding.layoutSelectMonthly.root.visibility = View.GONE
        binding.buttonSelect.text = getString(R.string.continue_with_insights)
        binding.textConditions.visibility = View.GONE
        binding.buttonSelect.setOnClickListener { finish() }
    }

    /**
     * Turns the fetched SKUs into the plan labels and shows the Premium view; an empty list ends
     * the carousel via finish.
     */
    private fun updatePlanItems(product: List<SkuDetails>) {
        if (product.isEmpty()) {
            finish()
            return
        }

        // Plans are matched by their ISO 8601 subscription period, P1Y for one year and P1M for
        // one month, and the first match of each wins.
        annualProduct = product.firstOrNull { it.subscriptionPeriod == "P1Y" }
        monthlyProduct = product.firstOrNull { it.subscriptionPeriod == "P1M" }

        // If either period is absent, the method returns without labels, without showPremium and
        // without finishing, which leaves the layout as it was inflated.
        val annual = annualProduct ?: return
        val monthly = monthlyProduct ?: return

        // Percentage saved by the annual plan compared with paying monthly for a year
        val save = (
            ((100f - ((annual.priceAmountMicros.toFloat() / 12) / monthly.priceAmountMicros) * 100f))
                .roundToInt()
            )

        // Example: an annual price of 60,000,000 micros and a monthly price of 10,000,000 give
        // 5,000,000 per month on the annual plan. That is half the monthly price, so save is 100 −
        // 50 = 50 and the label reads Save 50%. An annual price above twelve monthly payments
        // gives a negative value.
        binding.layoutSelectYearly.textPrimary.text = "${annual.price} Annual plan (Save $save%)"
        binding.layoutSelectMonthly.textPrimary.text = "${monthly.price} Monthly plan"
        // Shows the annual plan's terms; the card listeners replace this text when a period is
        // tapped.
        binding.textConditions.text =
            context?.getString(R.string.free_trial_terms_of_service, annual.price)
        showPremium()
    }

    /**
     * Hands the SKU to Billing; the outcome comes back through the callbacks passed in onAttach.
     */
    private fun onProductSelected(product: SkuDetails) {
        billing.startPurchaseFlow(product)
    }

    /**
     * Shows a blocking progress dialog with an empty title; onPurchaseComplete and onPurchaseError
     * are the callbacks that dismiss it.
     */
    private fun onPurchaseSuccess() {
        (activity as BaseActivity).showProgressDialog(
            title = "",
            message = getString(R.string.please_wait_update_app)
        )
    }

    private fun onPurchaseComplete() {
        (activity as BaseActivity).dismissProgressDialog()
        // The snackbar is shown before finish dismisses the dialog, while the view is still
        // attached.
        showSnackbarMessage(
            getString(R.string.welcome_to, getString(R.string.premium_product_name)),
            Message.POSITIVE
        )
        finish()
    }

    private fun onPurchaseError() {
        (activity as BaseActivity).dismissProgressDialog()
        showSnackbarMessage(getString(R.string.purchase_error), Message.NEGATIVE)
    }

    private fun onConnectionError(message: String) {
        (activity as BaseActivity).dismissProgressDialog()
        showSnackbarMessage(message, Message.NEGATIVE)
        // After a connection failure the carousel closes through updatePlanItems with an empty
        // list, which calls finish.
        updatePlanItems(emptyList())
    }

    /**
     * Common exit for a finished choice: it tells the host first, then dismisses.
     */
    private fun finish() {
        listener?.onPlanSelected()
        dismiss()
    }

    private fun showSnackbarMessage(
        message: String,
        type: Message = Message.NEUTRAL,
        anchorView: View? = null
    ) {
        // Does nothing when the view is gone or the fragment isn't added, so callbacks that arrive
        // after the view is destroyed don't fail in requireView.
        if (view != null && isAdded) {
            val snackbar = Snackbar.make(requireView(), message, Snackbar.LENGTH_LONG)
            snackbar.setTextColor(ContextCompat.getColor(snackbar.context, R.color.text_primary_light))
            // NEUTRAL keeps the Snackbar's default background; only POSITIVE and NEGATIVE recolour
            // it.
            when (type) {
                Message.POSITIVE -> snackbar.view.setBackgroundColor(
                    ContextCompat.getColor(snackbar.context, R.color.brand_primary)
                )
                Message.NEGATIVE -> snackbar.view.setBackgroundColor(
                    ContextCompat.getColor(snackbar.context, R.color.danger)
                )
                else -> Unit
            }
            // A null anchorView, which is the default, leaves the snackbar unanchored.
            snackbar.setAnchorView(anchorView)
            snackbar.show()
        }
    }

    /**
     * Implemented by the host activity to learn that the carousel finished, whether through a
     * purchase, through Insights or because there were no plans to show.
     */
    interface PlanCarouselListener {
        fun onPlanSelected()
    }

    companion object {
        val TAG: String = PlanCarouselFragment::class.java.simpleName

        /**
         * Writes every key the lazy argument properties read, so fragments built here never hit
         * their missing-argument exceptions.
         */
        fun newInstance(
            zoneId: String,
            allowInsights: Boolean,
            allowPremium: Boolean,
            insightsActive: Boolean,
            signOutOnBackPressed: Boolean
        ) =
            PlanCarouselFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ZONE_ID, zoneId)
                    putBoolean(ARG_ALLOW_INSIGHTS, allowInsights)
                    putBoolean(ARG_ALLOW_PREMIUM, allowPremium)
                    putBoolean(ARG_INSIGHTS_ACTIVE, insightsActive)
                    putBoolean(ARG_SIGN_OUT_ON_BACK_PRESSED, signOutOnBackPressed)
                }
            }

        /**
         * Bundle keys shared by newInstance and the lazy readers. Renaming only one side makes
         * zoneId throw and makes the boolean flags fall back to true.
         */
        private const val ARG_ZONE_ID = "arg_zone_id"
        private const val ARG_ALLOW_INSIGHTS = "arg_allow_insights"
        private const val ARG_ALLOW_PREMIUM = "arg_allow_premium"
        private const val ARG_INSIGHTS_ACTIVE = "arg_insights_active"
        private const val ARG_SIGN_OUT_ON_BACK_PRESSED = "arg_sign_out_on_back_pressed"
    }
}
