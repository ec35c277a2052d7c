/*
 * Builds the settings screen as one RecyclerView list of section headers, action rows and a
 * version footer, and rebuilds it whenever the fragment is promoted, its view is created, or the
 * view model's subscription changes. updateCells reads the current subscription to decide which
 * rows appear and how the subscription row is labelled, then submits the list to a ListAdapter
 * that inflates one layout per cell type. Each action row carries a click lambda bound to one of
 * the on...Click handlers. Those handlers push child fragments, open portal pages whose URLs
 * arrive asynchronously from the repository, or hand off to external activities. The three portal
 * handlers share one sequence: show a progress dialog, wait for the URL callback, stop if the
 * fragment is no longer added, then dismiss the dialog and show the page or an error.
 */
package com.branetro.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import au.com.branetro.R

import com.branetro.analytics.AnalyticsScreen
import com.branetro.analytics.PendoHelper
import com.branetro.helper.DiffUtilCallback
import com.branetro.helper.Ui
import com.branetro.helper.Ui.toast
import com.branetro.helper.ViewHolder
import com.branetro.helper.ViewModelFactory
import com.branetro.model.WebUrlKey
import com.branetro.ui.devices.DeviceListFragment
import com.branetro.ui.reportsandusage.ReportsFragment
import com.branetro.view.ChildFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics

class ParentSettingsFragment : ChildFragment(R.layout.fragment_parent_settings) {

    companion object {
        private val TAG = ParentSettingsFragment::class.java.simpleName
    }

    /**
     * Created lazily through a factory so the view model receives parentRepository; it is scoped
     * to this fragment and survives view recreation.
     */
    private val viewModel: ParentSettingsViewModel by viewModels {
        ViewModelFactory { ParentSettingsViewModel(parentRepository) }
    }

    override fun getAnalyticsScreen(): AnalyticsScreen {
        return AnalyticsScreen.SETTINGS
    }

    /**
     * Rebuilding on promotion re-reads values that are not observed, such as hasSeenAnyTutorial,
     * so the rows reflect changes made while another fragment was on top.
     */
    override fun onPromote() {
        super.onPromote()
        updateCells()
    }

    override fun getTitle(context: Context): String {
        // title stays null until updateCells first runs; after that it is always the settings
        // string, so the fallback only covers calls made before the first build.
        return title ?: context.getString(R.string.settings) // Fallback to "Settings" if no title
    }

    /**
     * layoutResId also serves as the RecyclerView view type, so each subclass maps to exactly one
     * layout and onCreateViewHolder can inflate the view type directly.
     */
    sealed class CellType(val layoutResId: Int) {
        data class Header(@StringRes val titleResId: Int) : CellType(R.layout.listview_item_section_header)

        /**
         * The defaults give a plain enabled row with a divider and no chevron; the last button of
         * each section passes divider = false so no line is drawn above the next header.
         */
        data class Button(
            val label: String,
            @DrawableRes val iconResId: Int,
            val chevron: Boolean = false,
            val isEnabled: Boolean = true,
            val divider: Boolean = true,
            val onClick: () -> Unit,
        ) : CellType(R.layout.listview_item_settings_button)

        data class Footer(val version: String) : CellType(R.layout.listview_item_settings_footer)
    }

    private var title: String? = null
    /**
     * Null when navigationLayout is absent or has no back button; every use goes through a safe
     * call, so a missing button is simply skipped.
     */
    private var backButton: ImageButton? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // navigationLayout is read with a safe call, so a screen without a navigation layout
        // leaves backButton null.
        backButton = navigationLayout?.findViewById(R.id.backButton)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // listAdapter must be assigned before the first updateCells call, because submitList would
        // throw on the uninitialised lateinit property.
        listAdapter = Adapter()
        recyclerView.adapter = listAdapter
        recyclerView.layoutManager = LinearLayoutManager(view.context)

        // A pull only starts synchronize; the spinner is switched off by the isRefreshing observer
        // below, not here, so it stays visible until the view model reports completion.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            viewModel.synchronize()
        }
        viewModel.isRefreshing.observe(viewLifecycleOwner) { isRefreshing ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = isRefreshing
        }

        // LiveData delivers its latest value when the observer becomes active, so this can rebuild
        // right after the explicit call below; ListAdapter's diff keeps the repeat cheap.
        viewModel.subscription.observe(viewLifecycleOwner) {
            updateCells()
        }

        updateCells()
    }

    private lateinit var listAdapter: Adapter

    /**
     * Must only run after onViewCreated has set listAdapter. Each call rebuilds the whole list
     * from current state and lets the adapter diff it.
     */
    private fun updateCells() {
        title = getString(R.string.settings)
        navigationLayout?.updateTitle()

        // The back button is both hidden and disabled, so it cannot be triggered even if something
        // else makes it visible again.
        backButton?.isGone = true
        backButton?.isEnabled = false

        val subscription = viewModel.subscription.value
        val appVersion = "Parent App Connect ${deviceInfo.fullAppVersion}"
        // True only when a subscription exists and providesFiltering is true; a null subscription
        // hides the filter row.
        val allowAgeGroups = subscription?.providesFiltering == true
        // Any non-null subscription counts, whatever its type, so this only controls whether the
        // subscription row is shown.
        val isPremium = subscription != null
        // An upgrade-eligible subscription shows the upgrade_to_plan_name text with the premium
        // product name substituted; every other subscription shows manage_subscription.
        val manageSubscriptionLabel = if (subscription?.isEligibleForUpgrade == true) {
            getString(
                R.string.upgrade_to_plan_name,
                getString(R.string.premium_product_name)
            )
        } else {
            getString(R.string.manage_subscription)
        }

        // takeIf returns null when its condition fails, and listOfNotNull drops those entries.
        // With a filtering subscription all 14 cells appear; with no subscription both the
        // subscription row and the filter row drop out, leaving 12.
        val cells = listOfNotNull(
            CellType.Header(R.string.account),
            CellType.Button(
                getString(R.string.security_settings),
                R.drawable.circle_icon_padlock,
                chevron = true,
                onClick = this::onSecuritySettingsClick
            ),
            CellType.Button(
                manageSubscriptionLabel,
                R.drawable.circle_icon_credit_card,
                onClick = this::onManageSubscriptionClick
            ).takeIf { isPremium },
            CellType.Button(
                getString(R.string.reports_and_usage),
                R.drawable.circle_icon_bar_graph_vertical,
                chevron = true,
                divider = false,
                onClick = this::onReportsAndUsageClick
            ),

            CellType.Header(R.string.manage),
            CellType.Button(
                getString(R.string.internet_filter_and_rules),
                R.drawable.circle_icon_controls,
                chevron = true,
                onClick = this::onControlsClick
            ).takeIf { allowAgeGroups },
            CellType.Button(
                getString(R.string.devices),
                R.drawable.circle_icon_device_phone,
                chevron = true,
                onClick = this::onViewDevicesClick
            ),
            CellType.Button(
                getString(R.string.home_network),
                R.drawable.circle_icon_wifi,
                chevron = true,
                divider = false,
                onClick = this::onHomeNetworkClick
            ),

            CellType.Header(R.string.other),

            CellType.Button(
                getString(R.string.support_centre),
                R.drawable.circle_icon_helpcentre,
                onClick = this::onSupportCentreClick
            ),
            CellType.Button(
                getString(R.string.send_feedback),
                R.drawable.circle_icon_feedback,
                onClick = this::onSendFeedbackClick
            ),

            CellType.Button(
                getString(R.string.reset_tips_and_tutorials),
                R.drawable.circle_icon_refresh,
                isEnabled = parentRepository.hasSeenAnyTutorial(),
                onClick = this::onResetTipsClick
            ),

            CellType.Button(
                getString(R.string.sign_out),
                R.drawable.circle_icon_sign_out,
                onClick = this::onSignOutClick
            ),

            CellType.Footer(appVersion),
        )

        // ListAdapter compares the new list with the previous one on a background thread and only
        // rebinds the rows that changed.
        listAdapter.submitList(cells)
    }

    inner class Adapter : ListAdapter<CellType, ViewHolder>(DiffUtilCallback()) {
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Each branch fills a different layout, chosen by getItemViewType, so the casts and
            // view lookups assume that cell's matching layout.
            when (val cell = getItem(position)) {
                is CellType.Header -> {
                    (holder.containerView as TextView).setText(cell.titleResId)
                }
                is CellType.Button -> {
                    // Every property is set on every bind, because recycled holders keep whatever
                    // state the previous button row left on them.
                    holder.containerView.findViewById<ImageView>(R.id.chevron).isVisible = cell.chevron
                    holder.containerView.findViewById<View>(R.id.divider).isGone = !cell.divider
                    holder.containerView.findViewById<TextView>(R.id.labelView).text = cell.label
                    holder.containerView.findViewById<ImageView>(R.id.iconView).setImageResource(cell.iconResId)
                    // No cell type uses the switch, so it is always hidden in this list.
                    holder.containerView.findViewById<SwitchCompat>(R.id.switchView).isGone = true

                    // A disabled view does not fire its click listener, so the reset row does
                    // nothing until a tutorial has been seen. The half alpha is the only visual
                    // cue.
                    holder.containerView.isEnabled = cell.isEnabled
                    holder.containerView.alpha = if (cell.isEnabled) 1.0f else 0.5f
                    holder.containerView.setOnClickListener {
                        cell.onClick()
                    }
                }
                is CellType.Footer -> {
                    val context = requireContext()

                    val termsOfService = getString(R.string.terms_of_service_capitalised)
                    val privacyPolicy = getString(R.string.privacy_policy_capitalised)
                    // The two capitalised names are substituted into the tc_and_pp format string,
                    // and linkify then finds each name inside the combined text to attach its
                    // link.
                    val text = getString(R.string.tc_and_pp, termsOfService, privacyPolicy)
                    val highlightColor = ContextCompat.getColor(context, R.color.brand_primary)
                    var spannableText: Spannable = SpannableString(text)

                    val line1View = holder.containerView.findViewById<TextView>(R.id.line1)
                    line1View.setOnClickListener {
                        toast("349")
                    }
                    // Both link targets are applied to the same text in turn
                    spannableText = with(Ui) { spannableText.linkify(
                        line1View, text, termsOfService, false, false, highlightColor
                    ) {
                        // Opens the terms page through whichever app handles ACTION_VIEW for the
                        // URI.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.parentapp.example/customerterms")))
                    } }
                    with(Ui) { spannableText.linkify(
                        line1View, text, privacyPolicy, false, false, highlightColor
                    ) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.parentapp.example/privacy")))
                    } }

                    val longClick: View.OnLongClickListener = View.OnLongClickListener {
                        toast("349")
                        true
                    }
                    val line2View = holder.containerView.findViewById<TextView>(R.id.line2)
                    // The version string is built in updateCells and shown unchanged.
                    line2View.text = cell.version
                    line2View.setOnLongClickListener(longClick)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // viewType is a layout resource id from getItemViewType, so the matching layout is
            // inflated without a separate mapping.
            val view = layoutInflater.inflate(viewType, parent, false)
            return ViewHolder(view)
        }

        override fun getItemViewType(position: Int): Int {
            return getItem(position).layoutResId
        }
    }

    /**
     * Shows a progress dialog, clears tutorial flags locally, then asks the session to drop
     * authentication. The callback's arguments are ignored, so the analytics visitor is cleared
     * and the dialog dismissed whatever the outcome.
     */
    internal fun onSignOutClick() {

        this.showProgressDialog(
            R.string.signing_out,
            R.string.please_wait
        )

        // Wipe the tutorial viewed flags when we sign out
        parentRepository.resetAllTutorials()

        parentRepository.session.clearAuthentication { _, _ ->
            PendoHelper.clearVisitor()
            dismissProgressDialog()
        }
    }

    internal fun onSecuritySettingsClick() {
        pushFragment(SecuritySettingsFragment())
    }

    internal fun onViewDevicesClick() {
        pushFragment(DeviceListFragment())
    }

    internal fun onHomeNetworkClick() {
        // show spinner before attempting to get portal URLs
        showProgressDialog("", R.string.please_wait)

        val webUrlKey = WebUrlKey.HOME_NETWORK
        parentRepository.getWebUrl(webUrlKey) { result, error ->
            if (!isAdded) return@getWebUrl

            dismissProgressDialog()

            // A URL opens the portal fragment, an error object shows its own alert, and a callback
            // with neither shows a generic retry message.
            if (result != null) {
                val title = getString(R.string.home_network)
                pushPortalFragment(webUrlKey, title, result, false, false)
            } else if (error != null) {
                error.showAsAlertDialog(requireContext())
            } else {
                val text = getString(R.string.error_loading_please_try_again)
                Ui.showMessageDialog(requireContext(), "", text)
            }
        }
    }

    internal fun onResetTipsClick() {

        parentRepository.resetAllTutorials()
        // Rebuilds the rows so the reset row's enabled state is read again from hasSeenAnyTutorial
        // after the reset.
        updateCells()
    }

    internal fun onControlsClick() {
        // show spinner before attempting to get portal URLs
        showProgressDialog("", R.string.please_wait)

        val webUrlKey = WebUrlKey.CONTROLS
        parentRepository.getWebUrl(webUrlKey) { result, error ->
            if (!isAdded) return@getWebUrl

            dismissProgressDialog()

            if (result != null) {

                val title = getString(R.string.age_profile_controls)

                pushPortalFragment(webUrlKey, title, result, false)

            } else if (error != null) {
                error.showAsAlertDialog(requireContext())
            } else {
                val text = getString(R.string.error_loading_please_try_again)
                Ui.showMessageDialog(requireContext(), "", text)
            }
        }
    }

    internal fun onSupportCentreClick() {
        val webUrlKey = WebUrlKey.SUPPORT_CENTRE
        // show spinner before attempting to get portal URLs
        showProgressDialog("", R.string.please_wait)

        parentRepository.getWebUrl(webUrlKey) { result, error ->
            if (!isAdded) return@getWebUrl

            dismissProgressDialog()

            if (result != null) {

                val title = getString(R.string.support_centre)

                pushPortalFragment(webUrlKey, title, result, false)

            } else if (error != null) {
                error.showAsAlertDialog(requireContext())
            } else {
                val text = getString(R.string.error_loading_please_try_again)
                Ui.showMessageDialog(requireContext(), "", text)
            }
        }
    }

    internal fun onSendFeedbackClick() {
        // Confirms with the user before leaving the app; only Continue starts the email intent.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.send_feedback_title)
            .setMessage(R.string.send_feedback_message)
            .setPositiveButton(R.string.continue_capitalized) { _, _ ->
                startFeedbackIntent()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun startFeedbackIntent() {
        // trimMargin removes everything up to and including each leading '|', so the indentation
        // here does not reach the email body. A missing username becomes an empty line.
        val message =
            """
            |Parent App Account:
            |${preferences.getParentUsername() ?: ""}
            |
            |Please place feedback below the line
            |____________________________________
            |
            |""".trimMargin()

        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // Subject and body are percent-encoded with Uri.encode so spaces, newlines and
                // parentheses survive in the mailto query.
                data =
                    Uri.parse("mailto:support@parentapp.example?subject=${Uri.encode("Customer Feedback (Parent App - Android)")}&body=${Uri.encode(message)}")
            }
            startActivity(intent)
        } catch (e: Exception) {
            // Reached when no app handles the mailto intent. The exception is reported, and the
            // fallback dialog is skipped if the view is already gone.
            FirebaseCrashlytics.getInstance().recordException(e)
            val context = view?.context ?: return
            AlertDialog.Builder(context)
                .setTitle(R.string.send_feedback)
                .setMessage(R.string.contact_us_message)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }.show()
        }
    }

    internal fun onManageSubscriptionClick() {
        // Reads the subscription from the repository rather than the view model's LiveData; with
        // no subscription the tap does nothing.
        val subscription = parentRepository.getSubscription() ?: return
        if (subscription.isEligibleForUpgrade) {
            pushFragment(PremiumUpgradeFragment())
        } else {
            // Only Google Play subscriptions are sent to the Play subscriptions page. Others see
            // an alert offering the web portal instead.
            if (subscription.isGooglePlaySubscription) {
                startExternalBrowser("https://play.google.com/store/account/subscriptions")
            } else {
                // Other subscription types can't be managed through Google Play.
                // Give them an alert about how to manage their account via the portal.
                showLegacySubscriptionAlert()
            }
        }
    }

    internal fun onReportsAndUsageClick() {
        pushFragment(ReportsFragment())
    }

    private fun showLegacySubscriptionAlert() {

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.manage_subscription_portal_title)
            .setMessage(R.string.manage_subscription_portal_body)
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.cancel()

            }
            .setPositiveButton(R.string.visit_portal) { _, _ ->
                startExternalBrowser("https://portal.parentapp.example/#servicesList")
            }
            .show()
    }

    /**
     * The portal open is logged only after startActivity returns, so a launch failure skips the
     * log and shows the generic error dialog.
     */
    private fun startExternalBrowser(urlString: String) {
        val uri = Uri.parse(urlString)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            eventLogger.recordOpenURLPortal(uri.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            Ui.showMessageDialog(
                requireContext(),
                R.string.generic_error_title,
                R.string.generic_error_message
            )
        }
    }

}
