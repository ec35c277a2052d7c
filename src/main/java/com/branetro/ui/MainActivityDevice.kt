/*
 * Shows the enrolled device's landing screen by observing the view model's device, permissions and
 * banner-type live data and redrawing the owner, borrowing, access-type, filtering-disabled and
 * banner views from them. A Handler-driven runnable repeats the time-sensitive redraws once per
 * second while a borrow, a qtc value or a disablement override exists. updateUi and the enabled
 * event start that runnable, and onPause stops it. Before setup is complete, the permissions
 * observer either sends a status report and, inside the initialisation wizard, finishes with
 * RESULT_OK, or opens the permissions screen, whose result is routed by request code in
 * onActivityResult. Methods marked @Subscribe handle the enabled and unenrolment events, and
 * onResume calls the unenrolment handler directly when the device is no longer enrolled.
 */
package com.branetro.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Color
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import au.com.branetro.BuildConfig
import au.com.branetro.R

import com.branetro.analytics.AnalyticsScreen
import com.branetro.app.App
import com.branetro.app.DeviceStatusReportingService
import com.branetro.app.VpnMonitoringService
import com.branetro.helper.ContextResourceProvider
import com.branetro.helper.Time
import com.branetro.helper.Ui
import com.branetro.helper.VendorDeviceHelper
import com.branetro.helper.WizardPermissionCheckAndTerminationTask
import com.branetro.model.AccessType
import com.branetro.model.AccessTypeSettings
import com.branetro.model.Borrow
import com.branetro.model.Device
import com.branetro.model.DeviceModel
import com.branetro.model.events.DeviceUnenrolled
import com.branetro.model.events.MobileZoneEnabledEvent
import com.branetro.network.AuthToken
import com.branetro.ui.devicesettings.DeviceSettingsActivity
import com.branetro.ui.devicesettings.PermissionsActivity
import com.branetro.ui.pin.VerifyParentPinActivity
import com.branetro.ui.whatsblocked.WhatsBlockedActivity
import com.branetro.view.controlbar.ControlBar
import com.branetro.view.controlbar.ControlBarChildStateProvider

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

import kotlin.math.ceil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.apache.commons.lang3.BooleanUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Landing page for users of Mobile Zone
 *
 */
class MainActivityDevice : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    override fun getAnalyticsScreen(): AnalyticsScreen? =
        AnalyticsScreen.WELCOME

    /**
     * Created on first use, which in onCreate comes after injection, so the injector's factory is
     * available; the provider scopes the model to this activity, so it survives configuration
     * changes.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, App.injector().welcomeViewModelFactory).get(MainActivityDeviceViewModel::class.java)
    }
    private lateinit var ownerName: TextView
    private lateinit var borrowingView: View
    private lateinit var filteringDisabledView: View
    /**
     * Constructed without a Looper argument, so it uses the Looper of the thread that builds the
     * activity, and the runnables posted here may touch views.
     */
    private val handler = Handler()
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Redraws the countdown and access-type views and then reschedules itself 1000 ms later, but
     * only while a qtc value, an active override or a borrow remains. With a borrow active it
     * ticks every second; once all three are gone the chain ends until startRegularUiUpdates posts
     * it again. A null device stops it without rescheduling.
     */
    private val regularUiUpdateRunnable: Runnable = object : Runnable {
        override fun run() {
            val deviceModel = deviceRepository.device ?: return
            updateFilteringDisabledUi()
            updateAccessTypeUi()
            val isAnyFeatureVisible = false or(deviceModel.qtc != null)
                    .or(VpnMonitoringService.get().disablementOverrideIsActive())
                    .or(deviceModel.borrow != null)
            if (isAnyFeatureVisible) {
                handler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Order matters here: initViews needs the layout set and must fill the lateinit view fields
     * before any observer callback reads them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.injector().inject(this)
        log.d(TAG, "onCreate $savedInstanceState")
        setContentView(R.layout.activity_main_device)
        initViews()
        swipeRefreshLayout.setOnRefreshListener(this)

        if (intent.getStringExtra(EXTRA_TOAST_MESSAGE) != null) {
            Toast.makeText(this, intent.getStringExtra(EXTRA_TOAST_MESSAGE), Toast.LENGTH_LONG).show()
        }

        // The flag lives in the companion object, so the dialog appears at most once per process
        // even when the activity is recreated. It is set before showing and is skipped while the
        // initialisation wizard is active.
        if (BuildConfig.IS_FZONE_APK && !fzoneDidShowUpdateDialog && !DeviceInitialisationWizardActivity.isWizardActive()) {
            fzoneDidShowUpdateDialog = true
            showFZONEUpdateDialog()
        }

        updateLauncherShortCuts()
        viewModel.bannerType.observe(this, Observer {
            updateAlertBannerUi(it)
        })

        viewModel.device.observe(this, Observer {
            updateUi(it)
        })

        // This observer acts only before setup is complete. If no permission is both required and
        // missing, it requests a report and, inside the wizard, returns RESULT_OK with the
        // launching intent. Otherwise, for example when one required permission is missing, it
        // opens the permissions screen.
        viewModel.permissions.observe(this, Observer {
            if (!preferences.isSetupComplete()) {
                if (it.none { permission ->
                    permission.isRequired && permission.isMissing
                }) {
                    DeviceStatusReportingService.requestSendReport(true)
                    // Permissions done, allow the normal flow to continue
                    if (VendorDeviceHelper.isRunningDeviceInitialisationWizard()) {
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                } else {
                    startPermissionsActivity()
                }
            }
        })
    }

    /**
     * The spinner is cleared in the callback whether or not the fetch failed; the result argument
     * is ignored, and any error is shown as a toast.
     */
    override fun onRefresh() {
        swipeRefreshLayout.isRefreshing = true
        deviceRepository.retrieveDeviceDetails { _, error ->
            swipeRefreshLayout.isRefreshing = false
            error?.showAsToast(applicationContext)
        }
    }

    /**
     * The safe cast returns early when the shortcut service is unavailable. The two shortcuts use
     * fixed ids, so each onCreate publishes the same two entries rather than adding new ones.
     */
    private fun updateLauncherShortCuts() {
        val shortcutManager = getSystemService(Context.SHORTCUT_SERVICE) as? ShortcutManager ?: return

        val dynamicShortcuts = ArrayList<ShortcutInfo>()
        
        // Shortcut intents must carry an action, so ACTION_VIEW is set even though the target is
        // named explicitly.
        val intentborrow = Intent(this,SelectBorrowerActivity::class.java).apply {
            action = Intent.ACTION_VIEW
        }
        val shortBorrow = ShortcutInfo.Builder(this,"borrow")
            .setIntent(intentborrow)
            .setIcon(Icon.createWithResource(this, R.drawable.launcher_shortcut_borrow))
            .setShortLabel(getString(R.string.text_borrow))
            .setLongLabel(getString(R.string.borrow_this_device))
            .build()
        dynamicShortcuts.add(shortBorrow)

        val intentRequestAccess = Intent(this, RequestAccessChangeActivity::class.java).apply {
            action = Intent.ACTION_VIEW
        }
        val shortRequestAccess = ShortcutInfo.Builder(this,"request_change")
            .setIntent(intentRequestAccess)
            .setIcon(Icon.createWithResource(this, R.drawable.launcher_shortcut_request_change))
            .setShortLabel(getString(R.string.request_change))
            .setLongLabel(getString(R.string.request_change))
            .build()
        dynamicShortcuts.add(shortRequestAccess)

        shortcutManager.addDynamicShortcuts(dynamicShortcuts)
    }

    /**
     * Routes results by request code. A result from the wizard permissions flow runs the
     * termination check on the thread-pool executor. A settings result after a successful PIN
     * check forwards the token to device settings. A setup result opens the protected screen
     * whatever the result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_PERMISSIONS -> {
                WizardPermissionCheckAndTerminationTask(this, false)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            REQUEST_CODE_SETTINGS -> if (resultCode == Activity.RESULT_OK) {
                // The safe cast yields null when the extra is absent or of another type; settings
                // are still opened, with a null token extra.
                val token = data?.getSerializableExtra("EXTRA_ACCESS_TOKENs") as? AuthToken
                val settingsIntent = Intent(this, DeviceSettingsActivity::class.java)
                settingsIntent.putExtra("EXTRA_ACCESS_TOKEN", token)
                startActivity(settingsIntent)
            }
            REQUEST_CODE_SETUP -> {
                ContextCompat.startActivity(
                    this, Intent(this, ThisDeviceIsNowProtectedActivity::class.java),
                    ActivityOptionsCompat.makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out).toBundle()
                )
            }
        }
    }


    /**
     * Refreshing permissions feeds the permissions observer, and the details fetch passes no
     * callback. When the device is no longer enrolled, the removal handler is called with a null
     * event to close the task.
     */
    override fun onResume() {
        log.d(TAG, "onResume")
        super.onResume()
        deviceRepository.updateStickyNotification()
        viewModel.refreshPermissions()
        deviceRepository.retrieveDeviceDetails(null)
        updateFilteringDisabledUi()
        if (!deviceRepository.isEnrolled()) {
            onMobileZoneRemovedEvent(null)
        }
    }

    /**
     * The positive button opens this package's store page, while "later", back and an outside
     * touch just dismiss the dialog.
     */
    private fun showFZONEUpdateDialog() {
        val alertDialog = AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setMessage(R.string.please_update_the_app)
            .setNegativeButton(R.string.later, null)
            .setPositiveButton(R.string.ok) { _, _ -> onLaunchPlayStoreClick() }
            .setCancelable(true)
            .create()
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
    }

    /**
     * The alert card is shared by the required, recommended and update banners, while the header
     * card is used only when restrictions are disabled. Each case sets both cards' visibility so a
     * previous banner cannot stay on screen. For a required permission the text reads "title.
     * subtitle" with the subtitle in bold.
     */
    private fun updateAlertBannerUi(alertBannerType: AlertBannerType) {
        val alertContainer = findViewById<CardView>(R.id.permissions_alert_banner)
        val headerContainer = findViewById<CardView>(R.id.monitoring_disabled_banner)
        val alertIcon = findViewById<ImageView>(R.id.alert_icon)
        val alertTitle = findViewById<TextView>(R.id.alert_message)
        when (alertBannerType) {
            AlertBannerType.REQUIRED_PERMISSION -> {
                val title = getString(R.string.permissions_issue)
                val subtitle = getString(R.string.tap_to_fix)
                Ui.setBoldSpan(alertTitle, "$title. $subtitle", subtitle)
                alertContainer.setOnClickListener { startPermissionsActivity() }
                alertContainer.setCardBackgroundColor(ResourcesCompat.getColor(resources, R.color.red_1, null))
                alertIcon.setImageResource(R.drawable.circle_icon_exclamation)
                alertContainer.visibility = View.VISIBLE
                headerContainer.visibility = View.GONE
            }
            AlertBannerType.RECOMMENDED_PERMISSION -> {
                alertTitle.setText(R.string.grant_additional_permissions)
                alertContainer.setOnClickListener { startPermissionsActivity() }
                alertContainer.setCardBackgroundColor(ResourcesCompat.getColor(resources, R.color.orange, null))
                alertIcon.setImageResource(R.drawable.triangle_icon_exclamation)
                alertContainer.visibility = View.VISIBLE
                headerContainer.visibility = View.GONE
            }
            AlertBannerType.RESTRICTIONS_DISABLED -> {
                val userActionText = findViewById<TextView>(R.id.text_view_header_action_text)
                alertContainer.visibility = View.GONE
                headerContainer.visibility = View.VISIBLE
                val suffix = getString(R.string.tap_to_reactivate)
                val content = "${getString(R.string.monitoring_temporarily_disabled)}\n$suffix"
                Ui.setBoldSpan(userActionText, content, suffix)
                headerContainer.setOnClickListener { onMonitoringDisabledBannerClick() }
            }
            AlertBannerType.APP_UPDATE -> {
                alertTitle.setText(R.string.please_update_the_app)
                alertContainer.setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    startActivity(intent)
                }
                alertContainer.setCardBackgroundColor(ResourcesCompat.getColor(resources, R.color.orange, null))
                alertContainer.visibility = View.VISIBLE
                headerContainer.visibility = View.GONE
            }
            AlertBannerType.NONE -> {
                alertContainer.visibility = View.GONE
                headerContainer.visibility = View.GONE
            }
        }
    }
    /**
     * Stops the ticking while the screen is hidden. onResume does not post it again; it restarts
     * when updateUi runs from the device observer or on the enabled event.
     */
    override fun onPause() {
        super.onPause()
        stopRegularUiUpdates()
    }

    @Suppress("UNUSED_PARAMETER", "unused")
    @Subscribe
    fun onMobileZoneEnabledEvent(event: MobileZoneEnabledEvent) {
        updateFilteringDisabledUi()
        startRegularUiUpdates()
    }

    @Suppress("unused", "UNUSED_PARAMETER")
    @Subscribe
    fun onMobileZoneRemovedEvent(event: DeviceUnenrolled?) {
        ActivityCompat.finishAffinity(this)
    }

    /**
     * Opens the store listing for this app's own package name.
     */
    private fun onLaunchPlayStoreClick() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
        startActivity(intent)
    }

    /**
     * Asks for confirmation before reactivating. On "yes" it marks the zone enabled in
     * preferences, posts the enabled event, which this activity also handles, and redraws from the
     * repository's current live data value if there is one. It then updates the filtering state in
     * a coroutine on the main dispatcher, using the same true and 0 values as the event.
     */
    private fun onMonitoringDisabledBannerClick() {
        val alertDialog = AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setMessage(getString(R.string.reactivate_monitoring) + "?")
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.yes) { _, _ ->
                preferences.setMobileZoneEnabled()
                EventBus.getDefault().post(MobileZoneEnabledEvent(true, 0))
                deviceRepository.deviceLiveData.value?.let { updateUi(it) }
                GlobalScope.launch(Dispatchers.Main) {
                    deviceRepository.updateFilteringState(deviceRepository.session, true, 0)
                }
            }
            .setCancelable(true)
            .create()
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
    }

    /**
     * Removing first keeps at most one pending run, so repeated calls restart the one-second delay
     * instead of stacking ticks.
     */
    private fun startRegularUiUpdates() {
        handler.removeCallbacks(regularUiUpdateRunnable)
        handler.postDelayed(regularUiUpdateRunnable, 1000)
    }

    private fun stopRegularUiUpdates() {
        handler.removeCallbacks(regularUiUpdateRunnable)
    }

    private fun onBorrowDeviceClick() {
        startActivity(Intent(this, SelectBorrowerActivity::class.java))
    }

    private fun onWhatsBlockedClick() {
        startActivity(Intent(this, WhatsBlockedActivity::class.java))
    }
    private fun onRequestChangeClick() {
        startActivity(Intent(this, RequestAccessChangeActivity::class.java))
    }
    /**
     * Settings are reached only through the parent PIN screen; its result comes back under
     * REQUEST_CODE_SETTINGS and the token is forwarded from there.
     */
    private fun onSettingsClick() {
        startActivityForResult(Intent(this, VerifyParentPinActivity::class.java), REQUEST_CODE_SETTINGS)
        overridePendingTransition(R.anim.slide_in_up, android.R.anim.fade_out)
    }

    /**
     * Setup state is read before launching. The request code decides what follows: inside the
     * wizard the result runs the termination check, before setup it leads to the protected screen,
     * and after setup no result is awaited.
     */
    private fun startPermissionsActivity() {
        val wasSetupAlreadyComplete = preferences.isSetupComplete()
        val intent = Intent(this, PermissionsActivity::class.java).apply {
            putExtra("SHOW_MISSING_ONLY", true)
        }
        val options = ActivityOptionsCompat.makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out).toBundle()
        if (VendorDeviceHelper.isRunningDeviceInitialisationWizard()) {
            ActivityCompat.startActivityForResult(this, intent, REQUEST_CODE_PERMISSIONS, options)
        } else if (!wasSetupAlreadyComplete) {
            ActivityCompat.startActivityForResult(this, intent, REQUEST_CODE_SETUP, options)
        } else {
            ContextCompat.startActivity(this, intent, options)
        }
    }

    /**
     * Wires the tile clicks and gives the control bar its state provider. Both included rows share
     * an icon id, so each gets its own image. The filtering row starts hidden until a positive
     * countdown shows it.
     */
    private fun initViews() {
        findViewById<View>(R.id.btn_request_access).setOnClickListener { onRequestChangeClick() }
        findViewById<View>(R.id.whatsBlockedTile).setOnClickListener { onWhatsBlockedClick() }
        findViewById<View>(R.id.BorrowDeviceTile).setOnClickListener { onBorrowDeviceClick() }
        findViewById<View>(R.id.settings_container).setOnClickListener { onSettingsClick() }
        findViewById<ControlBar>(R.id.control_bar).setProvider(ControlBarChildStateProvider(deviceRepository, ContextResourceProvider(this), Time()))
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout)
        ownerName = findViewById(R.id.owner)
        borrowingView = findViewById(R.id.borrowing)
        borrowingView.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.circle_icon_user)
        filteringDisabledView = findViewById(R.id.filtering_disabled)
        filteringDisabledView.visibility = View.GONE
        filteringDisabledView.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.circle_icon_no_filter)

        // This starting update banner is replaced by any value the bannerType observer later
        // delivers.
        if (BuildConfig.IS_FZONE_APK) { updateAlertBannerUi(AlertBannerType.APP_UPDATE) }

    }

    /**
     * Owner, borrowing and access-type views read the repository's current device, while tile
     * visibility and the app link come from the given model.
     */
    private fun updateUi(deviceModel: DeviceModel) {
        updateOwnerUi()
        updateBorrowingUi()
        updateAccessTypeUi()
        updateFilteringDisabledUi()
        startRegularUiUpdates()

        val device: Device? = deviceModel.device
        val device_currentAccessType: AccessTypeSettings? = device?.currentAccessType
        if (device_currentAccessType != null) {
            if (device_currentAccessType.isFiltered) {
                findViewById<View>(R.id.whatsBlockedTile).visibility = View.VISIBLE
                findViewById<View>(R.id.BorrowDeviceTile).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.whatsBlockedTile).visibility = View.GONE
                findViewById<View>(R.id.BorrowDeviceTile).visibility = View.GONE
            }
            // BooleanUtils.isTrue treats null as false. For example, isFiltered false with
            // accountProvidesFiltering null gives isUnfiltered true and shows the link; with no
            // current access type the link is hidden.
            val isUnfiltered = !(device_currentAccessType.isFiltered || BooleanUtils.isTrue(device?.accountProvidesFiltering))
            updateAppLinkContainer(isUnfiltered)
        } else {
            updateAppLinkContainer(false)
        }

        if (device != null) {
            val userName = findViewById<TextView>(R.id.user_name_label)
            // A null username sets the label to null, clearing any earlier text.
            userName.text = device.primaryZoneOwnerUsername?.let { getString(R.string.account_username, it) }
        }
    }

    private fun updateOwnerUi() {
        val deviceModel = deviceRepository.device ?: return
        ownerName.text = deviceModel.owner.getDisplayName()
    }

    /**
     * Hides the container and returns early; when shown, the link text and its click target are
     * rebuilt on every call.
     */
    private fun updateAppLinkContainer(show: Boolean) {
        val appLinkContainer: View = findViewById(R.id.app_link_container)
        appLinkContainer.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) return
        val appLinkLabel = appLinkContainer.findViewById<TextView>(R.id.parent_app_share_link)
        val appLinkMessage = getString(R.string.setup_parent_device)
        Ui.linkify(appLinkLabel, appLinkMessage, appLinkMessage, false, false) { startActivity(Intent(this, SetUpParentDeviceActivity::class.java)) }
    }

    private fun updateBorrowingUi() {
        // A missing device hides the borrowing row and logs an error instead of showing stale
        // borrow data.
        val deviceModel = deviceRepository.device ?: run {
            borrowingView.visibility = View.GONE
            log.e(TAG, "Device is null")
            return
        }
        val borrow: Borrow? = deviceModel.borrow
        if (borrow != null) {
            borrowingView.visibility = View.VISIBLE
            val endTime = borrow.borrowEndTime.toDate()
            // Uses the short time style of the default locale, so the end time follows the user's
            // 12- or 24-hour convention.
            val endTimeText = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(endTime)
            borrowingView.findViewById<TextView>(R.id.title).text = getString(R.string.borrowed_until_by, endTimeText)
            borrowingView.findViewById<TextView>(R.id.content).text = borrow.user.getDisplayName()
        } else {
            borrowingView.visibility = View.GONE
        }
    }

    private fun updateAccessTypeUi() {
        // The control bar is refreshed even when no device is loaded, because the early returns
        // come after this call.
        findViewById<ControlBar>(R.id.control_bar).refresh()
        val deviceModel = deviceRepository.device ?: return
        val currentAccessType: AccessTypeSettings = deviceModel.currentAccessType ?: return
        // Counts access types the user could switch to, excluding the current one, a managed
        // SCHOOL and SLEEP. For example, settings of current, SLEEP and managed SCHOOL give size
        // 3, so the button is shown, but it is disabled with a count of 0. Two settings hide it
        // outright, as does an insights parent.
        deviceModel.accessTypeSettings?.let { accessTypeSettings ->
            var otherAccessTypesCount = 0
            for (settings in accessTypeSettings) {
                val isCurrent = settings.type == currentAccessType.type
                val isManagedSchool = settings.type == AccessType.SCHOOL && settings.isManaged
                if (isCurrent || isManagedSchool || settings.type == AccessType.SLEEP) continue
                otherAccessTypesCount++
            }
            val requestChangeView = findViewById<View>(R.id.btn_request_access)
            if (accessTypeSettings.size <= 2 || parentRepository.isInsights) {
                requestChangeView.visibility = View.GONE
            } else {
                requestChangeView.visibility = View.VISIBLE
                requestChangeView.isEnabled = otherAccessTypesCount > 0
            }
        }
    }

    private fun updateFilteringDisabledUi() {
        // Integer division truncates to whole seconds: 59,999 ms gives 59, and anything under 1000
        // ms gives 0 and hides the row.
        val timeLeftMilli = VpnMonitoringService.get().timeLeftForDisablementOverride()
        val remaining: Long = timeLeftMilli / 1000

        if (remaining <= 0) {
            filteringDisabledView.visibility = View.GONE
        } else {
            filteringDisabledView.visibility = View.VISIBLE
            val remainingString = formatRemainingTime(remaining)
            filteringDisabledView.findViewById<TextView>(R.id.content).setText(makeTimeSpannable(remainingString, remaining), TextView.BufferType.SPANNABLE)
        }
    }

    private fun formatRemainingTime(remaining: Long): String {
        // Rounds seconds up to whole minutes before splitting into hours and minutes. For example,
        // 59 s gives 1 minute and "0:01", 3,600 s gives 60 minutes and "1:00", and 3,601 s gives
        // 61 minutes and "1:01". Locale.ROOT keeps the digits ASCII.
        var minutes = ceil(remaining.toFloat() / 60.0).toLong()
        var hours: Long = 0
        if (minutes > 0) {
            hours = minutes / 60
            minutes %= 60
        }
        return String.format(Locale.ROOT, "%d:%02d", hours, minutes) // always english numerals
    }

    /**
     * The caller passes a string from formatRemainingTime, which always contains a colon, so the
     * index is valid. Because the runnable redraws once per second, the transparent span on even
     * seconds makes the colon appear every other tick.
     */
    private fun makeTimeSpannable(s: String, remaining: Long): Spannable {
        val span: Spannable = SpannableString(s)
        // hide the colon on every other second so that it blinks
        if (remaining % 2 == 0L) {
            val firstColonIndex = s.indexOf(":")
            span.setSpan(
                ForegroundColorSpan(Color.TRANSPARENT),
                firstColonIndex,
                firstColonIndex + 1,
                0
            )
        }
        return span
    }

    /**
     * Companion values are shared across activity instances for the life of the process.
     */
    companion object {
        private var fzoneDidShowUpdateDialog = false
        @JvmField
        val EXTRA_TOAST_MESSAGE = MainActivityDevice::class.java.name + ".EXTRA_TOAST_MESSAGE"
        private val TAG = MainActivityDevice::class.java.simpleName
        /**
         * The three request codes are distinct so onActivityResult can tell the permissions,
         * settings and setup flows apart.
         */
        private const val REQUEST_CODE_PERMISSIONS = 10001
        private const val REQUEST_CODE_SETTINGS = 10002
        private const val REQUEST_CODE_SETUP = 10003
    }
}
