/*
 * Runs a setup screen that lists the app's device permissions in required and recommended groups
 * and sends the user to the matching system screen or runtime request when a row's button is
 * tapped. A view model publishes a PermissionsState. updateCells flattens each state into header,
 * separator and permission cells, which the inner adapter binds by layout resource. Results come
 * back through onActivityResult and onRequestPermissionsResult, which map the request code back to
 * a PermissionType and post a PermissionSetEvent on the event bus. A usage-stats app-ops watcher
 * and an accessibility-service callback reopen this screen, showing missing items only. Until
 * setup is complete, leaving needs the required permissions first.
 */
package com.branetro.ui.devicesettings

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.security.KeyChain
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import au.com.branetro.DevicePolicyReceiver
import au.com.branetro.R
import au.com.branetro.services.WindowChangeAccessibilityService
import com.branetro.analytics.AnalyticsScreen
import com.branetro.app.App
import com.branetro.app.DeviceStatusReportingService
import com.branetro.helper.BatteryOptimisationUtils
import com.branetro.helper.PermissionsUtils
import com.branetro.helper.ViewHolder
import com.branetro.model.Permission
import com.branetro.model.PermissionType
import com.branetro.model.events.PermissionSetEvent
import com.branetro.ui.BaseActivity
import com.branetro.ui.MainActivityDevice
import kotlinx.android.synthetic.main.activity_permissions.*
import kotlinx.android.synthetic.main.list_item_permission.view.allow_button
import kotlinx.android.synthetic.main.list_item_permission.view.divider
import kotlinx.android.synthetic.main.list_item_permission.view.learn_more
import kotlinx.android.synthetic.main.list_item_permission.view.permission_description
import kotlinx.android.synthetic.main.list_item_permission.view.permission_title
import kotlinx.android.synthetic.main.list_item_separator.view.title
import kotlinx.android.synthetic.main.permissions_header.view.clickable_summary
import kotlinx.android.synthetic.main.permissions_header.view.description
import kotlinx.android.synthetic.main.permissions_header.view.exit_button
import kotlinx.android.synthetic.main.permissions_header.view.permission_icon
import kotlinx.android.synthetic.main.permissions_header.view.permission_warning
import kotlinx.android.synthetic.main.permissions_header.view.progress_spinner
import kotlinx.coroutines.launch
import permissions.dispatcher.PermissionUtils

/**
 * The cells field is shared state: updateCells replaces it as a whole, and the inner Adapter reads
 * it on every bind, count and view-type call.
 */
class PermissionsActivity : BaseActivity() {
    //<editor-fold desc="Internals">

    private val TAG = PermissionsActivity::class.java.simpleName

    /**
     * Every request code is this base plus a PermissionType ordinal, so 10000 stands for the first
     * enum constant. typeFromRequestCode reverses the mapping, so both must use the same base.
     */
    private val REQUEST_CODE_PERMISSION_BASE = 10000

    /**
     * Lazy, so the system service is looked up on first use in startOpsListener, once the
     * activity's context is attached.
     */
    private val appOpsManager by lazy {
        (getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
    }

    /**
     * Starts as one header in progress mode, with the spinner shown and the summary and exit
     * button hidden, so the list has something to draw before the view model's first state
     * arrives.
     */
    private var cells: List<CellType> = listOf(CellType.Header(true, false, true, true, 0, 0))

    private val viewModel by lazy {
        // The factory comes from the app injector. ViewModelProvider hands back the same instance
        // to this activity across configuration changes.
        ViewModelProvider(this, App.injector().permissionsViewModel).get(PermissionsViewModel::class.java)
    }

    //</editor-fold>

    //<editor-fold desc="Lifecycle">

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permissions)

        // Defaults to false when the activity is opened without the extra. It is set before the
        // state observer is attached below.
        viewModel.showMissingOnly = intent.getBooleanExtra(ARG_SHOW_MISSING_ONLY, false)

        // The adapter is an inner class, so it reads the activity's current cells directly rather
        // than holding its own copy.
        recyclerView.adapter = Adapter()
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)

        nav_bar_title.text = getString(R.string.permissions)
        nav_bar_action.text = getString(R.string.done)
        // Only in effect until the first state arrives. updateCells replaces this listener with
        // one that goes through the onBackPressed gate.
        nav_bar_action.setOnClickListener { finishActivity() }

        // Paired with stopOpsListener, which runs in onDestroy and also inside the listener when
        // it fires.
        startOpsListener()

        // Registered on the service class rather than an instance, so onDestroy clears it to drop
        // the reference to this activity.
        WindowChangeAccessibilityService.setOnServiceEnabled {
            returnToPermissionsActivity()
        }

        // With this activity as lifecycle owner, states are delivered only while it is started,
        // and each one rebuilds the whole list.
        viewModel.getState().observe(this) { state ->
            updateCells(state)
        }
    }

    /**
     * Runs on every return to the screen, including coming back from a system settings screen, so
     * both the status report check and the list reflect changes made there.
     */
    override fun onResume() {
        super.onResume()
        triggerStatusReport()
        viewModel.refreshPermissions()
    }

    // If all required permissions are granted, trigger a status report
    private fun triggerStatusReport() {
        // Tied to lifecycleScope, so the background fetch is cancelled if the activity is
        // destroyed first.
        lifecycleScope.launch {
            val permissions = permissionsService.getPermissionsInBackground()

            // !any is true for an empty list as well, so no permissions at all still counts as
            // satisfied and a report is requested.
            val requiredPermissionSatisfied = !permissions.any { it.isRequired && it.isMissing }

            if (requiredPermissionSatisfied) {
                DeviceStatusReportingService.requestSendReport(false)
            }
        }
    }

    /**
     * Example: with two required and one recommended permission the list becomes header,
     * separator, two rows (the first without a divider), separator, one row: six cells in total.
     */
    private fun updateCells(state: PermissionsState) {
        val cells = ArrayList<CellType>()

        // Update nav bar button
        nav_bar_action.text = getString(R.string.done)
        // The button stays enabled after setup is complete even when required items are missing,
        // because onBackPressed then asks for confirmation instead of blocking.
        nav_bar_action.isEnabled = isDismissible() || state.allRequiredSatisfied
        // A dimmed alpha of 0.38 is the only visual sign that the button is disabled.
        nav_bar_action.alpha = if (isDismissible() || state.allRequiredSatisfied) 1.0f else 0.38f
        // Replaces the direct finishActivity listener from onCreate, so the Done button goes
        // through the same checks as the back key.
        nav_bar_action.setOnClickListener { onBackPressed() }
        nav_bar_action.visibility = View.VISIBLE

        // Built with progress false, so the spinner from the initial placeholder header is hidden
        // from the first state on.
        cells.add(CellType.Header(false, isDismissible(), state.allSatisfied, state.allRequiredSatisfied, state.numRequiredMissing, state.numRecommendedMissing))

        if (state.requiredPermissions.isNotEmpty()) {
            cells.add(CellType.Separator(R.string.required_permissions))
            // index > 0 puts a divider above every row except the first in each group.
            cells.addAll(state.requiredPermissions.mapIndexed { index, permission -> CellType.PermissionCell(permission, index > 0) })
        }
        if (state.recommendedPermissions.isNotEmpty()) {
            cells.add(CellType.Separator(R.string.recommended_permissions))
            cells.addAll(state.recommendedPermissions.mapIndexed { index, permission -> CellType.PermissionCell(permission, index > 0) })
        }

        this.cells = cells
        // A full refresh is used because the whole list is replaced, not edited item by item.
        recyclerView.adapter?.notifyDataSetChanged()

        // Only during first-run setup, and only once everything is satisfied.
        if (state.allSatisfied && !preferences.isSetupComplete()) {
            // If all permissions are satisfied, bring the user back to the top
            recyclerView.smoothScrollToPosition(0)
        }
    }

    /**
     * Dismissing is allowed exactly when the setup-complete preference is set.
     */
    private fun isDismissible(): Boolean = preferences.isSetupComplete()

    override fun onDestroy() {
        super.onDestroy()

        stopOpsListener()
        WindowChangeAccessibilityService.setOnServiceEnabled(null)
    }

    private fun finishActivity() {
        // Guards against running twice, for example when Done and the header's exit button are
        // both tapped.
        if (isFinishing) return

        // Only the first pass sends a report from here. After setup, reports go through
        // triggerStatusReport on resume.
        if (preferences.isSetupComplete() == false) { // If this is the user's first pass, report the device status
            DeviceStatusReportingService.get().sendReport(true, null)
        }
        // When this is the task root there is no screen underneath to return to, so the main
        // device activity is opened, with CLEAR_TOP reusing an existing instance if one is in the
        // stack.
        if (isTaskRoot) {
            val intent = Intent(this, MainActivityDevice::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
        finish()
    }

    override fun onBackPressed() {
        // The permission check runs in the background, so the dialog or finish happens once the
        // coroutine resumes, not at once.
        lifecycleScope.launch {
            val permissions = permissionsService.getPermissionsInBackground()
            // Review-type items never block leaving here, unlike the isMissing test in
            // triggerStatusReport.
            val requiredPermissionSatisfied = !permissions.any { it.isRequired && !it.isGranted && !it.isReview }

            if (requiredPermissionSatisfied) {
                finishActivity()
            } else if (isDismissible()) {
                // After setup the user may leave anyway, but only after confirming with Yes.
                AlertDialog.Builder(this@PermissionsActivity, R.style.AlertDialogTheme)
                        .setTitle(R.string.cancel_question)
                        .setMessage(R.string.cancel_permissions_granting_confirmation)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes) { _, _ -> finishActivity() }
                        .create()
                        .show()
            } else {
                // Before setup is complete this dialog has only OK and no way to leave, so the
                // user must grant the required items.
                AlertDialog.Builder(this@PermissionsActivity, R.style.AlertDialogTheme)
                        .setTitle(R.string.address_device_configurations)
                        .setMessage(R.string.address_device_configurations_description)
                        .setPositiveButton(R.string.ok, null)
                        .create()
                        .show()
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="Handling Onclick">

    private fun requestCodeForPermission(type: PermissionType): Int {
        // Depends on enum order, so reordering PermissionType changes every code this screen sends
        // and expects.
        return REQUEST_CODE_PERMISSION_BASE + type.ordinal
    }

    private fun typeFromRequestCode(requestCode: Int): PermissionType {
        // Only codes made by requestCodeForPermission are valid input. The offset is used directly
        // as an index into values().
        return PermissionType.values()[requestCode - REQUEST_CODE_PERMISSION_BASE]
    }

    /**
     * Every activity result passes through here, so each startActivityForResult in this class must
     * use a code from requestCodeForPermission.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val type = typeFromRequestCode(requestCode)
        // Read after the user returns, so the settings-based cases below see the current grant
        // state.
        val permission = permissionsService.getPermission(type)

        log.d(TAG, "onActivityResult $permission")

        when (type) {
            // The admin, VPN and certificate flows report success through resultCode.
            PermissionType.DeviceAdministrator -> postPermissionSetEvent(type, resultCode == Activity.RESULT_OK)
            PermissionType.Vpn -> postPermissionSetEvent(type, resultCode == Activity.RESULT_OK)
            // The usage access and battery settings screens are judged by re-reading the
            // permission rather than by resultCode.
            PermissionType.UsageAccess -> postPermissionSetEvent(type, permission.isGranted)

            PermissionType.BatteryOptimisationGeneric, PermissionType.BatteryOptimisationOppoLegacy,
            PermissionType.BatteryOptimisationOppo -> postPermissionSetEvent(type, permission.isGranted)

            PermissionType.RootCertInstalled -> postPermissionSetEvent(type, resultCode == Activity.RESULT_OK)
            // Accessibility is checked by asking the service directly whether it is permitted.
            PermissionType.Accessibility -> postPermissionSetEvent(type, WindowChangeAccessibilityService.isPermitted(this))
            else -> {
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when {
            // Index 0 is the first permission asked: ACCESS_FINE_LOCATION, or on R+ the background
            // location once fine is granted. An empty result array counts as denied, and a
            // background-location result asked with fine does not affect this event.
            requestCode == requestCodeForPermission(PermissionType.Locations) -> postPermissionSetEvent(PermissionType.Locations, grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        }

        // Each requested permission is checked on its own, so several blocked permissions produce
        // several stacked dialogs.
        permissions.forEach { permission ->
            // Check if they have permanently denied a permission
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // shouldShowRequestPermissionRationale returns false after a permanent denial.
                // Together with this still-denied check, the permission is treated as blocked and
                // the user is pointed to app settings.
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder(this, R.style.AlertDialogTheme)
                            .setTitle(R.string.permissions_previously_blocked)
                            .setMessage(getString(R.string.permission_required_explanation, "Guardian Link"))
                            .setPositiveButton(R.string.open_settings) { _, _ -> sendUserToApplicationSettings() }
                            .setNeutralButton(R.string.later, null)
                            .show()
                }
            }
        }
    }

    /**
     * Sends the user out to the app's StartupManager screen, if there is one
     */
    private fun sendUserToStartupManager() {
        // When no startup manager intent is available, nothing happens and no event is posted.
        permissionsService.getStartupManagerIntent()?.let { intent ->
            startActivity(intent)
        }
    }

    /**
     * Sends the user out to the application settings screen
     */
    private fun sendUserToApplicationSettings() {
        startActivity(PermissionsUtils.getApplicationSettingsIntent())
    }

    /**
     * Sends the user to the accessibility settings screen for permission granting.
     * Enabling the service is also picked up via WindowChangeAccessibilityService.
     */
    private fun sendUserToAccessibilitySettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_ACCESSIBILITY_SETTINGS
        // Falls back when no activity on the device handles the accessibility settings action.
        if (!(intent.resolveActivity(packageManager) != null)) {
            intent.action = Settings.ACTION_SETTINGS // Fall back to the general settings screen
            log.i(TAG, "ACTION_ACCESSIBILITY_SETTINGS Not Available. API:${Build.VERSION.SDK_INT}")
        }
        // The result is re-checked in onActivityResult through
        // WindowChangeAccessibilityService.isPermitted, whatever resultCode the settings screen
        // returns.
        startActivityForResult(intent, requestCodeForPermission(PermissionType.Accessibility))

        // Also start the prompt activity
        startActivity(PermissionPromptActivity.newIntent(applicationContext).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    }

    /**
     * Returns the user to our activity with the SHOW_MISSING_ONLY flag set,
     * after a change was made in another screen (for example accessibility or usage access settings).
     */
    private fun returnToPermissionsActivity() {
        // Reached from the usage-stats app-ops listener and from the accessibility service
        // callback set in onCreate.
        log.i(TAG, "Returning to PermissionsActivity")
        // The new instance reads the extra in onCreate and passes true to
        // viewModel.showMissingOnly.
        startActivity(Intent(this, PermissionsActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(ARG_SHOW_MISSING_ONLY, true) // Only show the missing items
        })
    }

    private fun postPermissionSetEvent(type: PermissionType, isGranted: Boolean) {
        val verb = if (isGranted) "granted" else "denied"
        // Example: a granted Vpn type logs "User has granted permission to" followed by the type's
        // toString.
        val status = String.format("User has %s permission to %s.", verb, type.toString())
        log.i(TAG, status)

        eventbus.post(PermissionSetEvent(type, isGranted))
    }

    private fun requestDeviceAdministratorPermission() {
        log.i(TAG, "Requesting permission to device administrator.")
        val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
            // Names DevicePolicyReceiver as the admin component the system is asked to activate.
            putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName(this@PermissionsActivity, DevicePolicyReceiver::class.java))
            putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.admin_explanation, "Guardian Link"))
        }
        startActivityForResult(intent, requestCodeForPermission(PermissionType.DeviceAdministrator))
    }

    private fun requestVpnPermission() {
        // When no intent is returned, nothing is started and no event is posted.
        permissionsService.vpnServicePrepareIntent()?.let { intent ->
            log.i(TAG, "Requesting permission to VPN.")
            startActivityForResult(intent, requestCodeForPermission(PermissionType.Vpn))
        }
    }

    private fun requestUsageAccessPermission() {
        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)

        // If no activity handles the usage access settings action, the tap does nothing at all.
        if (intent.resolveActivity(packageManager) != null) {
            startActivityForResult(intent, requestCodeForPermission(PermissionType.UsageAccess))

            // Also start the prompt activity
            startActivity(PermissionPromptActivity.newIntent(applicationContext).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        }
    }

    /**
     * Present one of the device specific battery optimisation settings views
     */
    private fun presentBatteryOptimisationSettings(type: PermissionType): Boolean {
        log.i(TAG, "presentBatteryOptimisationSettings.")
        val intent = permissionsService.getBatteryOptimisationActivityIntent(type)

        // Returns true only when the activity actually started. Both an unresolved intent and a
        // SecurityException return false, so callers can show the fallback dialog.
        return if (intent.resolveActivity(packageManager) != null) {
            try {
                startActivityForResult(intent, requestCodeForPermission(type))
                true // present success
            } catch (e: SecurityException) {
                false // present failure
            }
        } else {
            log.i(TAG, "ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS Not Available. API:${Build.VERSION.SDK_INT}")
            false // present failure
        }
    }

    private fun requestLocationsPermission() {
        log.i(TAG, "Requesting locations permission.")

        // On Q and above, when the library says a rationale should be shown for these permissions,
        // the user is sent to app settings instead of getting another system prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && PermissionUtils.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setTitle(R.string.location_reporting_fix_settings)
                    .setMessage(getString(R.string.location_reporting_always_allow_description))
                    .setPositiveButton(R.string.open_settings) { _, _ -> sendUserToApplicationSettings() }
                    .setNegativeButton(R.string.later, null)
                    .show()
        } else {
            // Q+ also needs the background location permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Fine location must stay first; onRequestPermissionsResult reads only
                // grantResults[0]. R+ ignores the two asked together, so there they are asked in turn.
                requestPermissions(PermissionsUtils.locationPermissionsToRequest(this), requestCodeForPermission(PermissionType.Locations))
            } else {
                // Below Q there is no background location permission, so only fine location is
                // requested.
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCodeForPermission(PermissionType.Locations))
            }
        }
    }

    private fun requestKillPermission() {
        log.i(TAG, "Requesting kill services permission.")
        // The result reaches onRequestPermissionsResult, which posts no event for this type but
        // still checks whether it was blocked.
        requestPermissions(arrayOf(Manifest.permission.KILL_BACKGROUND_PROCESSES), requestCodeForPermission(PermissionType.KillBackgroundServices))
    }

    private fun installCaCertificate() {
        val intent: Intent = KeyChain.createInstallIntent()
        // If no certificate string is available, the extra is set to null.
        intent.putExtra(KeyChain.EXTRA_CERTIFICATE, permissionsService.rootCertificateX509String()?.toByteArray())
        intent.putExtra(KeyChain.EXTRA_NAME, "Guardian Link")
        // onActivityResult treats RESULT_OK from the install screen as granted.
        startActivityForResult(intent, requestCodeForPermission(PermissionType.RootCertInstalled))
    }

    /**
     * Granted rows only trigger a refresh, because the button is hidden for them in the adapter.
     */
    private fun requestPermissionClick(permission: Permission) {
        if (permission.isGranted) {
            viewModel.refreshPermissions()
        } else {
            when (permission.type) {
                PermissionType.DeviceAdministrator -> requestDeviceAdministratorPermission()
                PermissionType.Vpn -> requestVpnPermission()
                PermissionType.UsageAccess -> requestUsageAccessPermission()

                // Xiaomi types fall through to the else branch of onActivityResult, so no
                // PermissionSetEvent is posted for them.
                PermissionType.BatteryOptimisationXiaomi, PermissionType.BatteryOptimisationXiaomiLegacy -> {
                    val success = presentBatteryOptimisationSettings(permission.type)

                    if (!success) {
                        // fall back to a dialog pointing the user to the application settings
                        AlertDialog.Builder(this, R.style.AlertDialogTheme)
                                .setMessage(getString(R.string.battery_optimisation_failsafe_message, "Guardian Link"))
                                .setPositiveButton(R.string.open_settings) { _, _ -> sendUserToApplicationSettings() }
                                .setNeutralButton(R.string.later, null)
                                .show()
                        // The dialog is shown first and the error is logged after, so the log
                        // records only the failure to open settings.
                        log.e(TAG, "failed to present battery optimisation settings")
                    }
                }

                PermissionType.BatteryOptimisationGeneric -> {
                    val helper = BatteryOptimisationUtils(this)

                    // The direct request uses this type's request code, so its result lands in
                    // onActivityResult, which re-reads isGranted.
                    if (helper.canDirectlyIgnoreBatteryOptimisation()) {
                        // request ignoring battery optimisation directly
                        helper.directlyIgnoreBatteryOptimisation(this, requestCodeForPermission(permission.type))
                    } else {
                        log.w(TAG, "Permission to ignore battery optimisation directly was not found, falling back to presenting settings")

                        // failing that, present the settings screen
                        val success = presentBatteryOptimisationSettings(permission.type)
                        if (!success) {
                            // fall back to a dialog pointing the user to the application settings
                            AlertDialog.Builder(this, R.style.AlertDialogTheme)
                                    .setMessage(getString(R.string.battery_optimisation_failsafe_message, "Guardian Link"))
                                    .setPositiveButton(R.string.open_settings) { _, _ -> sendUserToApplicationSettings() }
                                    .setNeutralButton(R.string.later, null)
                                    .show()
                            log.e(TAG, "failed to present battery optimisation settings")
                        }
                    }
                }

                PermissionType.BatteryOptimisationOppoLegacy, PermissionType.BatteryOptimisationOppo -> {
                    // Oppo types have no direct request path. They go straight to the settings
                    // screen, then to the dialog.
                    val success = presentBatteryOptimisationSettings(permission.type)

                    if (!success) {
                        // fall back to a dialog pointing the user to the application settings
                        AlertDialog.Builder(this, R.style.AlertDialogTheme)
                                .setMessage(getString(R.string.battery_optimisation_failsafe_message, "Guardian Link"))
                                .setPositiveButton(R.string.open_settings) { _, _ -> sendUserToApplicationSettings() }
                                .setNeutralButton(R.string.later, null)
                                .show()
                        log.e(TAG, "failed to present battery optimisation settings")
                    }
                }

                // Certificate, accessibility, location, kill and startup types each use their own
                // helper above.
                PermissionType.RootCertInstalled -> installCaCertificate()
                PermissionType.Accessibility -> sendUserToAccessibilitySettings()
                PermissionType.Locations -> requestLocationsPermission()
                PermissionType.KillBackgroundServices -> requestKillPermission()
                PermissionType.StartupInBackground -> sendUserToStartupManager()

                else -> log.e(TAG, "Don't know how to request ${permission.type.name}")
            }
        }
    }

    private fun startOpsListener() {
        // Watches only the usage stats op for this app's package, so other app-ops changes do not
        // trigger a return.
        appOpsManager.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationContext.packageName, usageOpListener)
    }

    private fun stopOpsListener() {
        appOpsManager.stopWatchingMode(usageOpListener)
    }

    private fun learnMoreClick(permission: Permission) {
        // The permission is passed through the detail activity's own argument bundle.
        Intent(this, PermissionDetailActivity::class.java)
                .let { it.putExtras(PermissionDetailActivity.makeArgs(permission)); startActivity(it) }
    }

    //</editor-fold>

    override fun getAnalyticsScreen() = AnalyticsScreen.PERMISSIONS

    //<editor-fold desc="Observers">

    private val usageOpListener = AppOpsManager.OnOpChangedListener { op, packageName ->
        if ((packageName == null || applicationContext.packageName == packageName) && AppOpsManager.OPSTR_GET_USAGE_STATS == op) {
            // Stops watching before reopening the screen, so a burst of op changes reopens it only
            // once.
            stopOpsListener()
            returnToPermissionsActivity()
        }
    }

    //</editor-fold>

    private sealed class CellType(val layoutResId: Int) {
        /**
         * Carries a snapshot of state counts. The adapter uses progress to switch between spinner
         * and summary.
         */
        class Header(val progress: Boolean, val isDismissible: Boolean, val allSatisfied: Boolean, val allRequiredSatisfied: Boolean, val numRequiredMissing: Int, val numRecommendedMissing: Int) : CellType(R.layout.permissions_header)
        class Separator(val title: Int) : CellType(R.layout.list_item_separator)
        class PermissionCell(val permission: Permission, val showDivider: Boolean) : CellType(R.layout.list_item_permission)
    }

    /**
     * The view type is the cell's layout resource id, so onCreateViewHolder inflates it directly
     * with no extra mapping.
     */
    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(layoutInflater.inflate(viewType, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val containerView = holder.containerView
            val cell = cells[position]
            if (cell is CellType.Header) {
                // The spinner and the summary/exit controls are mutually exclusive. INVISIBLE
                // keeps the header's height fixed while toggling.
                containerView.progress_spinner.visibility = if (cell.progress) View.VISIBLE else View.INVISIBLE
                containerView.clickable_summary.visibility = if (cell.progress) View.INVISIBLE else View.VISIBLE
                containerView.exit_button.let {
                    it.visibility = if (cell.progress) View.INVISIBLE else View.VISIBLE
                    // Same rule as the nav bar button in updateCells.
                    it.isEnabled = cell.isDismissible || cell.allRequiredSatisfied
                    it.setOnClickListener { onBackPressed() }
                }

                containerView.description.text = getString(R.string.permission_review_intro, "Guardian Link")

                val icon: Drawable?
                val summary: String
                val summaryColor: Int
                if (cell.allSatisfied) {
                    summary = getString(R.string.all_permissions_granted)
                    icon = AppCompatResources.getDrawable(containerView.context, R.drawable.circle_icon_protected_tick)
                    summaryColor = ContextCompat.getColor(containerView.context, R.color.blue_3)
                } else {
                    containerView.clickable_summary.setOnClickListener {
                        // Scrolls to the first row that is missing or needs review, found in the
                        // current cells at tap time rather than at bind time.
                        val firstIndex = cells.indexOfFirst { (it is CellType.PermissionCell) && (it.permission.isMissing || it.permission.needsReview) }
                        recyclerView.smoothScrollToPosition(firstIndex)
                    }

                    // Example: numRecommendedMissing of 1 picks the singular string. Any other
                    // count, including 0, picks the plural string.
                    if (cell.allRequiredSatisfied) {
                        summaryColor = ContextCompat.getColor(containerView.context, R.color.orange)
                        summary = getString(
                                if (cell.numRecommendedMissing == 1) R.string.recommended_permission_not_granted_singular
                                else R.string.recommended_permission_not_granted_plural,
                                cell.numRecommendedMissing)
                        icon = AppCompatResources.getDrawable(containerView.context, R.drawable.triangle_icon_exclamation_yellow)
                    } else {
                        summaryColor = ContextCompat.getColor(containerView.context, R.color.danger)
                        summary = getString(
                                if (cell.numRequiredMissing == 1) R.string.required_permission_not_granted_singular
                                else R.string.required_permission_not_granted_plural,
                                cell.numRequiredMissing)
                        // mutate gives this drawable its own state, so the danger tint does not
                        // leak into other uses of the same resource.
                        icon = VectorDrawableCompat.create(containerView.resources, R.drawable.circle_icon_exclamation, null)?.mutate()
                        icon?.setColorFilter(ContextCompat.getColor(applicationContext, R.color.danger), PorterDuff.Mode.SRC_IN)
                    }
                }

                containerView.permission_warning.text = summary
                containerView.permission_warning.setTextColor(summaryColor)
                containerView.permission_icon.setImageDrawable(icon)

            } else if (cell is CellType.Separator) {
                containerView.title.setText(cell.title)
            } else if (cell is CellType.PermissionCell) {
                val permission = cell.permission

                containerView.divider.visibility = if (cell.showDivider) View.VISIBLE else View.INVISIBLE

                // Review rows count as done once reviewed, whatever their grant state. This drives
                // only the icon below.
                val isGranted = if (permission.isReview) {
                    permission.isReviewed
                } else {
                    permission.isGranted
                }

                containerView.permission_title.text = permission.title
                val subtitle = permission.subtitle

                if (permission.isReview) {
                    // Review items hide their description and icon once reviewed
                    containerView.permission_description.visibility = if (permission.isReviewed) View.GONE else View.VISIBLE
                    containerView.permission_description.text = subtitle
                    containerView.permission_icon.visibility = if (permission.isReviewed) View.GONE else View.VISIBLE
                } else {
                    // Other items either say permission granted or show their subtitle when they've yet to be granted
                    containerView.permission_description.visibility = View.VISIBLE
                    containerView.permission_icon.visibility = View.VISIBLE
                    if (permission.isGranted) {
                        containerView.permission_description.setText(R.string.permission_granted)
                    } else {
                        // With no subtitle, a generic not-granted text is shown.
                        containerView.permission_description.text = subtitle
                                ?: getString(R.string.permission_not_granted)
                    }
                }

                val icon = if (isGranted) {
                    VectorDrawableCompat.create(containerView.resources, R.drawable.circle_icon_protected_tick, null)
                } else {
                    VectorDrawableCompat.create(containerView.resources, R.drawable.circle_icon_exclamation, null)?.mutate()?.apply {
                        setColorFilter(ContextCompat.getColor(applicationContext, R.color.danger), PorterDuff.Mode.SRC_IN)
                    }

                }
                containerView.permission_icon.setImageDrawable(icon)

                val buttonText = if (permission.isReview) R.string.review else R.string.allow
                containerView.allow_button.setText(buttonText)
                // Disabled on tap to block double requests. The rebind at the enable line below
                // turns it back on after the next refresh.
                containerView.allow_button.setOnClickListener { button ->
                    button.isEnabled = false
                    requestPermissionClick(permission)
                    if (permission.isReview) {
                        // Review items are marked reviewed right after their request starts, not
                        // when the user comes back.
                        this@PermissionsActivity.permissionsService.setReviewed(permission.type, true)
                    }
                }

                // Uses isGranted even for review rows, so a review row keeps its button until the
                // permission itself is granted.
                containerView.allow_button.visibility = if (permission.isGranted) View.GONE else View.VISIBLE
                containerView.allow_button.isEnabled = true
                containerView.learn_more.isEnabled = true

                // Also disabled on tap and re-enabled on the next bind.
                containerView.learn_more.setOnClickListener { button ->
                    button.isEnabled = false
                    learnMoreClick(permission)
                }
            }
        }

        /**
         * Reads the field on each call, so the count matches whatever list updateCells last
         * stored.
         */
        override fun getItemCount() = cells.size

        /**
         * Works with onCreateViewHolder, since distinct layouts give distinct view types.
         */
        override fun getItemViewType(position: Int): Int = cells[position].layoutResId
    }

    companion object {

        /**
         * Read in onCreate and set by returnToPermissionsActivity.
         */
        const val ARG_SHOW_MISSING_ONLY = "SHOW_MISSING_ONLY"
    }
}
