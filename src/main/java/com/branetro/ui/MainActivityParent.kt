/*
 * Runs the parent-mode main screen. A four-button radio bar, built in code, switches among four
 * NavigationLayout containers, and only the matching one is visible; each layout gets its root
 * fragment the first time it is shown. onCreate first checks the session and sends the user to
 * sign-in if it fails; otherwise it builds the tab bar, wires clicks, publishes launcher
 * shortcuts, and either selects the first tab or restores the saved one. Launch intents from
 * notifications, shortcuts and links go through onNewIntent, which picks a tab and, where needed,
 * drives that tab's root fragment. LiveData observers keep the to-do badge and trial-expiry alarms
 * current, and onResume re-checks purchases and biometric lock.
 */
package com.branetro.ui

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.appcompat.content.res.AppCompatResources

import au.com.branetro.R

import butterknife.BindView
import butterknife.BindViews
import butterknife.ButterKnife

import com.branetro.analytics.AnalyticsScreen
import com.branetro.app.AlarmReceiver
import com.branetro.helper.Billing
import com.branetro.helper.Func
import com.branetro.helper.PortalURLHelper
import com.branetro.helper.SharedPrefsHelper
import com.branetro.model.FeatureType
import com.branetro.model.TodoItem
import com.branetro.model.WebUrlKey
import com.branetro.model.events.ParentSessionEnded
import com.branetro.network.CompletionError
import com.branetro.network.model.SubscriptionDto
import com.branetro.ui.biometricauth.BiometricAuth
import com.branetro.ui.biometricauth.BiometricAuthActivity
import com.branetro.ui.family.FamilyFragment
import com.branetro.ui.location.DeviceLocationsFragment
import com.branetro.ui.signin.SignInActivity
import com.branetro.ui.todo.TodoListFragment
import com.branetro.view.NavigationLayout
import com.branetro.view.TabbarItem

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import org.greenrobot.eventbus.Subscribe
import org.joda.time.DateTime

class MainActivityParent : BaseActivity() {
    /**
     * setCurrentNavigation and selectTab scan this list and match each layout's id against
     * getCorrespondingNavigationLayoutId; an id that matches no layout leaves every layout
     * invisible.
     */
    @BindViews(R.id.navFamily, R.id.navToDo, R.id.navInsights, R.id.navSettings)
    lateinit var navigationLayouts: List<@JvmSuppressWildcards NavigationLayout>

    @BindView(R.id.tabbar)
    lateinit var tabbar: RadioGroup

    private var family: TabbarItem? = null
    private var todo: TabbarItem? = null
    private var insights: TabbarItem? = null
    private var settings: TabbarItem? = null

    /**
     * Created in onCreate after the session check, so it is still null when onCreate returns
     * early; onResume reaches it through a safe call.
     */
    private var billingClient: Billing? = null

    override fun getAnalyticsScreen(): AnalyticsScreen? = null

    /**
     * Back first tries to pop the visible tab's own stack. The system handles it only when nothing
     * popped and that stack holds at most one entry, or when no layout is visible. If the pop
     * fails while the stack still has more than one entry, the press is consumed with no effect.
     * The let block yields Unit, so the elvis branch runs only for a null layout.
     */
    override fun onBackPressed() {
        val visibleNavLayout = Func.findFirst(navigationLayouts) { it.visibility == View.VISIBLE } // note: this *can* be null
        visibleNavLayout?.let {
            val popped = it.requestPopChildFragment(null)
            if (!popped && it.stackSize <= 1) {
                super.onBackPressed() // System back handles the back press if navigation layout can't pop anymore
            }
        } ?: super.onBackPressed() // System back handles the back press if no navigation layout is visible
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_parent)
        ButterKnife.bind(this)

        // A missing login, subscription or user id ends the session and opens sign-in; the early
        // return skips all tab setup, so the tab fields and billingClient stay unset.
        if (!parentRepository.isLoggedIn() ||
                parentRepository.localConfig.subscription == null ||
                parentRepository.loggedInUserId == null) {
            parentRepository.onSessionEnded()
            val intent = Intent(this, SignInActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
            return
        }

        // setupTabBar replaces the inflated children with the four built buttons. The click
        // listeners are attached after that, so they land on the new buttons.
        tabbar?.let { setupTabBar(it) }
        tabbar?.let {tabbar ->
            for (i in 0 until tabbar.childCount) {
                val childView = tabbar.getChildAt(i)
                if (childView is RadioButton) {
                    childView.setOnClickListener {
                        // The layout switches only when the button is checked after the click.
                        // setCurrentNavigation pops a visible, initialized tab to its root, so
                        // tapping the current tab again returns it to its first screen.
                        if (childView.isChecked ) {
                            val newNavLayoutId = getCorrespondingNavigationLayoutId(childView.id)
                            setCurrentNavigation(newNavLayoutId)
                        }
                    }
                }
            }
        }

        parentRepository.refreshFeatureToggles()

        updateLauncherShortCuts()

        billingClient = Billing(this)

        // A fresh start checks the first child (family, the first button setupTabBar adds) and
        // then feeds the launch intent through onNewIntent, so a notification or shortcut can move
        // to another tab right after. On recreation, only the layout matching the saved button id
        // is restored.
        if (savedInstanceState == null) {
            tabbar?.getChildAt(0)?.id?.let { id ->
                tabbar.check(id)
                setCurrentNavigation(getCorrespondingNavigationLayoutId(id))
            }
            onNewIntent(intent)
        } else {
            // If nothing was saved, this is -1, which getCorrespondingNavigationLayoutId also maps
            // to -1; no layout matches, so none is restored.
            val selectedTabItem = savedInstanceState.getInt("selectedTabItem", -1)
            for (layout in navigationLayouts) {
                if (layout.id == getCorrespondingNavigationLayoutId(selectedTabItem)) {
                    restoreNavigationLayout(layout)
                    layout.setActivity(this)
                }
            }
        }

        // The dialog is shown only when the intent carries FIRST_LAUNCH and no fragment with that
        // tag exists. After recreation, the fragment manager has already restored a dialog that
        // was showing, so no second copy is added.
        if (supportFragmentManager.findFragmentByTag(FzDialogFragment.TAG) == null && intent.getBooleanExtra("FIRST_LAUNCH", false)) {
            showAllSetDialog()
        }

        // Both observers are bound to this activity's lifecycle; each emission recomputes the
        // trial alarms or the to-do badge.
        parentRepository.liveSubscription.observe(this, { onSubscriptionRetrieved(it) })

        todoItemManager.todoItems.observe(this, { onTodoItemsUpdated(it) })
    }

    /**
     * Stores the checked button id, not the layout id, and onCreate maps it back.
     * checkedRadioButtonId is -1 when no button is checked.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (tabbar != null) {
            outState.putInt("selectedTabItem", tabbar.checkedRadioButtonId)
        }
    }

    /**
     * The event bus calls this when the parent session ends; it restarts at SplashActivity in a
     * new task and closes this screen.
     */
    @Subscribe
    fun onSessionEnded(ignored: ParentSessionEnded) {
        val intent = Intent(this, SplashActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
    }

    override fun onResume() {
        super.onResume()

        billingClient?.verifyPendingPurchases()

        // This runs on every resume, not only the first, so returning from the background can ask
        // for biometrics again.
        showBiometricAuthIfRequired()
    }

    /**
     * Routes by the INTENT_SOURCE extra: Notification opens a to-do item, Shortcut opens a
     * launcher target, and any other intent with data is treated as a link. onCreate calls this
     * for the launching intent, so a cold start and a later delivery take the same path.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val source = intent.getStringExtra("INTENT_SOURCE")
        val sourceId = intent.getStringExtra("INTENT_SOURCE_ID")
        log.i(TAG, "onNewIntent, source: %s, source ID: %s", source, sourceId)
        if ("Notification" == source) {
            // A missing notification id reads as 0, which handleNotification treats as nothing to
            // cancel.
            handleNotification(sourceId, intent.getIntExtra("INTENT_NOTIFICATION_ID", 0))
        } else if ("Shortcut" == source) {
            handleLauncher(sourceId)
        } else {
            intent.data?.let { handleDynamicLink(intent, it) }
        }
    }

    private fun handleNotification(todoId: String?, notificationId: Int) {
        val selectedTabItem = R.id.todoRadioButton
        val selectedNavLayoutId = getCorrespondingNavigationLayoutId(selectedTabItem)
        val item = todoId?.let { todoItemManager.findTodoItem(it) }

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (notificationId > 0) {
            // Only positive ids are cancelled; 0 is the default used when the extra is absent.
            notificationManager.cancel(notificationId)
        }

        if (tabbar != null) {
            tabbar.check(selectedTabItem)
        }
        setCurrentNavigation(selectedNavLayoutId)

        if (item != null) {
            for (navLayout in navigationLayouts) {
                if (navLayout.id == selectedNavLayoutId) {
                    initializeNavigationLayout(navLayout)
                    navLayout.popToRootFragment()
                    // Forces the pop and any queued root-fragment commit to run now, so
                    // rootChildFragment is read after them.
                    supportFragmentManager.executePendingTransactions()
                    // A null root ends the loop without acting on the item.
                    val todoListFragment = navLayout.rootChildFragment as TodoListFragment? ?: break
                    todoListFragment.performDefaultAction(item)
                    break
                }
            }
        }
    }

    private fun handleLauncher(sourceId: String?) {
        when (sourceId) {
            "locations" -> {
                val layout = selectTab(R.id.familyRadioButton)
                layout?.pushChildFragment(DeviceLocationsFragment())
            }
            "todo" -> selectTab(R.id.todoRadioButton)
            "usage" -> selectTab(R.id.familyRadioButton)?.let { layout ->
                initializeNavigationLayout(layout)
                // A missing root fragment skips the push silently.
                layout.rootChildFragment?.pushPortalFragment(WebUrlKey.USAGE, getString(R.string.usage), false)
            }
            "snapshots" -> showSnapShots(null)
        }
    }

    /**
     * Three snapshot paths are matched without case, so /Snapshots also matches; host and scheme
     * are not checked. The query is re-parsed with OkHttp, which gives null for a non-http(s)
     * link, so reportingId is then null as well. Example: path /snapshots with reportingId=7 opens
     * the period page for 7; the same path without the parameter opens the general page.
     */
    private fun handleDynamicLink(intent: Intent, data: Uri) {
        val path = data.path
        if (path == null) {
            log.w(TAG, "Provided link '$data' has no path.")
        } else {
            if ("/snapshots".equals(path, ignoreCase = true) || "/fpp-snapshots".equals(path, ignoreCase = true) || "/knp-snapshots".equals(path, ignoreCase = true)) {
                log.i(TAG, "Dynamic link handled: showing snapshots")
                val uri = data.toString()
                val url = uri.toHttpUrlOrNull()
                val reportingId = url?.queryParameter("reportingId")
                showSnapShots(reportingId)
            } else {
                log.i(TAG, "Dynamic link '$data' is unhandled.")
            }
        }
    }

    /**
     * Selects the insights tab, then asks asynchronously for the snapshots URL of that layout. The
     * fragment loads only when the callback returns a non-null URL; the callback's error value is
     * ignored.
     */
    private fun showSnapShots(reportingId: String?) {
        val selectedTabItem = R.id.insightsRadioButton
        if (tabbar != null) {
            tabbar.check(selectedTabItem)
        }
        val selectedNavLayoutId = getCorrespondingNavigationLayoutId(selectedTabItem)
        setCurrentNavigation(selectedNavLayoutId)
        // Flushes the tab switch's fragment transactions before the URL request starts.
        supportFragmentManager.executePendingTransactions()

        for (navLayout in navigationLayouts) {
            if (navLayout.id == selectedNavLayoutId) {
                initializeNavigationLayout(navLayout)
                // With reportingId "7" this picks SNAPSHOTS_PERIOD and passes periodId 7; with
                // null it picks SNAPSHOTS, and periodId is null.
                val urlKey = if (reportingId != null) WebUrlKey.SNAPSHOTS_PERIOD else WebUrlKey.SNAPSHOTS
                parentRepository.getWebUrl(urlKey) { url: String?, _ ->
                    if (url != null) {
                        // The root fragment is looked up when the URL arrives, not when the
                        // request is made; a root pushed meanwhile is attached first.
                        supportFragmentManager.executePendingTransactions()
                        val snapshotsFragment = navLayout.rootChildFragment as PortalFragment?
                        val params = PortalURLHelper.buildUrlParameters(periodId = reportingId)
                        // If there is no root fragment, the URL is dropped and nothing loads.
                        snapshotsFragment?.let { it.signOnAndLoadWebView(it.resolveURL(url, params)) }
                    }
                }
                break
            }
        }
    }

    /**
     * Each button gets equal width (zero width, weight 1) and its icon above the label. The order
     * added sets the tab order, and onCreate selects the first child on a fresh start. The button
     * ids must match getCorrespondingNavigationLayoutId, or a tab maps to -1 and hides every
     * layout.
     */
    private fun setupTabBar(layout: RadioGroup) {
        layout.removeAllViews()
        val layoutParams = RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
        // The themed context supplies the tab style both to each button and to the icon drawable
        // lookup.
        val tabContextThemeWrapper = ContextThemeWrapper(this, R.style.tab_bar_button)
        val familyItem = TabbarItem(tabContextThemeWrapper, null, R.style.tab_bar_button)
        familyItem.id = R.id.familyRadioButton
        familyItem.setText(R.string.family)
        familyItem.setCompoundDrawables(null,
                AppCompatResources.getDrawable(tabContextThemeWrapper, R.drawable.tab_icon_family),
                null, null)
        family = familyItem

        val todoItem = TabbarItem(tabContextThemeWrapper, null, R.style.tab_bar_button)
        todoItem.id = R.id.todoRadioButton
        todoItem.setText(R.string.todo)
        todoItem.setCompoundDrawables(null,
                AppCompatResources.getDrawable(tabContextThemeWrapper, R.drawable.tab_icon_todo),
                null, null)
        todo = todoItem

        val insightsItem = TabbarItem(tabContextThemeWrapper, null, R.style.tab_bar_button)
        insightsItem.id = R.id.insightsRadioButton
        insightsItem.setText(R.string.snapshots)
        insightsItem.setCompoundDrawables(null,
                AppCompatResources.getDrawable(tabContextThemeWrapper, R.drawable.tab_icon_snapshots),
                null, null)
        insights = insightsItem

        val settingsItem = TabbarItem(tabContextThemeWrapper, null, R.style.tab_bar_button)
        settingsItem.id = R.id.settingsRadioButton
        settingsItem.setText(R.string.settings)
        settingsItem.setCompoundDrawables(null,
                AppCompatResources.getDrawable(tabContextThemeWrapper, R.drawable.tab_icon_settings),
                null, null)
        settings = settingsItem

        layout.addView(family, layoutParams)
        layout.addView(todo, layoutParams)
        layout.addView(insights, layoutParams)
        layout.addView(settings, layoutParams)
    }

    protected fun updateLauncherShortCuts() {
        val shortcutsMgr = getSystemService(SHORTCUT_SERVICE) as ShortcutManager
        val shortcutInfos = ArrayList<ShortcutInfo>()
        val disabledInfos = ArrayList<String>()

        // Snapshots
        val initialIntent = Intent(this, MainActivityParent::class.java)
        initialIntent.action = Intent.ACTION_VIEW
        initialIntent.putExtra("INTENT_SOURCE", "Shortcut")
        initialIntent.putExtra("INTENT_SOURCE_ID", "snapshots")
        val shortcutInsights = ShortcutInfo.Builder(this, "snapshots")
                .setIntent(initialIntent)
                .setIcon(Icon.createWithResource(this, R.drawable.circle_icon_snapshots))
                .setShortLabel(getString(R.string.snapshots))
                .setLongLabel(getString(R.string.snapshots))
                .build()
        shortcutInfos.add(shortcutInsights)

        // Child locations
        val initialIntentLocation = Intent(this, MainActivityParent::class.java)
        initialIntentLocation.action = Intent.ACTION_VIEW
        initialIntentLocation.putExtra("INTENT_SOURCE", "Shortcut")
        initialIntentLocation.putExtra("INTENT_SOURCE_ID", "locations")
        val shortcutInfoLocations = ShortcutInfo.Builder(this, "locations")
                .setIntent(initialIntentLocation)
                .setIcon(Icon.createWithResource(this, R.drawable.circle_icon_location_pin))
                .setShortLabel(getString(R.string.location))
                .setLongLabel(getString(R.string.location))
                .build()
        shortcutInfos.add(shortcutInfoLocations)
        // These removals run after the adds, and none of the three added ids is among them, so the
        // published set is unaffected.
        disabledInfos.add("insights")
        disabledInfos.add("usage")

        // ToDo
        val initialIntentToDo = Intent(this, MainActivityParent::class.java)
        initialIntentToDo.action = Intent.ACTION_VIEW
        initialIntentToDo.putExtra("INTENT_SOURCE", "Shortcut")
        initialIntentToDo.putExtra("INTENT_SOURCE_ID", "todo")
        val shortCutInfoToDo = ShortcutInfo.Builder(this, "todo")
                .setIntent(initialIntentToDo)
                .setIcon(Icon.createWithResource(this, R.drawable.circle_icon_bell))
                .setShortLabel(getString(R.string.todo))
                .setLongLabel(getString(R.string.todo))
                .build()
        shortcutInfos.add(shortCutInfoToDo)

        shortcutsMgr.addDynamicShortcuts(shortcutInfos)
        shortcutsMgr.removeDynamicShortcuts(disabledInfos)
    }

    /**
     * The screen starts only when the biometrics feature is on and BiometricAuth reports
     * isEnabled, canAuthenticate and not isAuthenticated. The && chain stops at the first false,
     * so later checks are skipped.
     */
    private fun showBiometricAuthIfRequired() {
        val biometricAuth = BiometricAuth(this)

        val shouldShow = parentRepository.isFeatureEnabled(FeatureType.BIOMETRICS)
                && biometricAuth.isEnabled()
                && biometricAuth.canAuthenticate
                && !biometricAuth.isAuthenticated()

        if (shouldShow) {
            startActivity(Intent(this, BiometricAuthActivity::class.java))
        }
    }

    /**
     * Shown under FzDialogFragment.TAG so that onCreate's tag lookup can find it.
     */
    private fun showAllSetDialog() {
        val builder = FzDialogFragment.Builder()
        builder.appearance = FzDialogFragment.Appearance.PLAIN_HEADER
        builder.title = getString(R.string.all_set_title)
        builder.message = getString(R.string.all_set_msg)
        builder.icon = R.drawable.img_setup_family
        builder.positiveButtonText = getString(R.string.finish_setup)
        val fragment = builder.build()

        fragment.show(supportFragmentManager, FzDialogFragment.TAG)
    }

    /**
     * Passes null instead of a new root fragment, unlike initializeNavigationLayout. It does not
     * skip an already initialized layout, and it makes the layout visible. An unknown id falls
     * back to the family container.
     */
    protected fun restoreNavigationLayout(navigationLayout: NavigationLayout) {
        when (navigationLayout.id) {
            R.id.navFamily -> navigationLayout.initializeView(this, null, R.id.familyRootChildFragment, false)
            R.id.navInsights -> navigationLayout.initializeView(this, null, R.id.insightsPage, false)
            R.id.navSettings -> navigationLayout.initializeView(this, null, R.id.parentSettingsRootChildFragment, false)
            R.id.navToDo -> navigationLayout.initializeView(this, null, R.id.toDoListPage, false)
            else -> navigationLayout.initializeView(this, null, R.id.familyRootChildFragment, false)
        }
        navigationLayout.setVisibility(View.VISIBLE)
    }

    /**
     * Returns at once for a layout that reports itself initialized, which is why callers invoke it
     * before every use. Family, settings and to-do get their root fragment immediately. Insights
     * gets it only when the snapshots URL callback arrives without an error, and never when it
     * reports one.
     */
    protected fun initializeNavigationLayout(navigationLayout: NavigationLayout) {
        if (navigationLayout.viewIsInitialized()) return
        when (navigationLayout.id) {
            R.id.navFamily -> navigationLayout.initializeView(this, FamilyFragment(), R.id.familyRootChildFragment, false)
            R.id.navInsights -> parentRepository.getWebUrl(WebUrlKey.SNAPSHOTS) { url: String?, error: CompletionError? ->
                if (error == null) {
                    val fragment = SnapshotsFragment()
                    fragment.arguments = PortalFragment.makeExtras(url, true, WebUrlKey.SNAPSHOTS.screenName, getString(R.string.snapshots))
                    navigationLayout.initializeView(this, fragment, R.id.insightsPage, false)
                }
            }
            R.id.navSettings -> navigationLayout.initializeView(this, ParentSettingsFragment(), R.id.parentSettingsRootChildFragment, false)
            R.id.navToDo -> navigationLayout.initializeView(this, TodoListFragment(), R.id.toDoListPage, false)
            else -> navigationLayout.initializeView(this, FamilyFragment(), R.id.familyRootChildFragment, false)
        }
    }

    /**
     * Only request code 101 with RESULT_OK recreates the activity; any other result is left to the
     * base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 101 && resultCode == RESULT_OK) {
            recreate()
        }
    }

    /**
     * Expiry is the start of the day daysUntilExpiry days from now, in the default time zone.
     * Repeated calls on the same day give the same value, so the alarm resets only when that date
     * changes. Example: 3 on one day gives the date three days later; 2 on the next day gives the
     * same date and does nothing.
     */
    protected fun setupTrialPlanExpiryAlarms(daysUntilExpiry: Int) {
        val whenTrialExpires = DateTime().plusDays(daysUntilExpiry).withTimeAtStartOfDay()

        if (whenTrialExpires != SharedPrefsHelper.getTrialPlanExpiry(this)) {
            SharedPrefsHelper.setTrialPlanExpiry(whenTrialExpires, this)

            AlarmReceiver.resetFreeTrialExpiryNotificationAlarm(this, daysUntilExpiry)
        }
    }

    /**
     * Checks the button, shows its layout and flushes fragment transactions, so callers can use
     * the layout's fragments at once. It returns null when the id maps to no layout; in that case
     * every layout has been hidden.
     */
    fun selectTab(tabId: Int): NavigationLayout? {
        if (tabbar != null) {
            tabbar.check(tabId)
        }

        val navLayoutId = getCorrespondingNavigationLayoutId(tabId)
        setCurrentNavigation(navLayoutId)
        supportFragmentManager.executePendingTransactions()

        for (navLayout in navigationLayouts) {
            if (navLayout.id == navLayoutId) {
                return navLayout
            }
        }

        return null
    }

    /**
     * Any other id, including the -1 of an empty selection, yields -1, which matches no layout.
     */
    private fun getCorrespondingNavigationLayoutId(buttonId: Int): Int {
        return when (buttonId) {
            R.id.familyRadioButton -> R.id.navFamily
            R.id.todoRadioButton -> R.id.navToDo
            R.id.insightsRadioButton -> R.id.navInsights
            R.id.settingsRadioButton -> R.id.navSettings
            else -> -1
        }
    }

    /**
     * Shows the matching layout and sets all others INVISIBLE rather than GONE. A layout that is
     * already initialized and visible is popped to its root first, while a hidden tab keeps its
     * stack when shown again. Initialization runs before the layout becomes visible.
     */
    private fun setCurrentNavigation(navigationLayoutId: Int) {
        for (navigationLayout in navigationLayouts) {
            if (navigationLayout.id == navigationLayoutId) {
                if (navigationLayout.viewIsInitialized() && navigationLayout.visibility == View.VISIBLE) {
                    navigationLayout.popToRootFragment()
                }
                initializeNavigationLayout(navigationLayout)
                navigationLayout.visibility = View.VISIBLE
            } else {
                navigationLayout.visibility = View.INVISIBLE
            }
        }
    }

    private fun onTodoItemsUpdated(todoItems: List<TodoItem>) {
        todo?.badgeNumber = todoItems.size
    }

    /**
     * Alarms are set only for a free trial that is also eligible for upgrade. A null subscription
     * or any other plan leaves the stored expiry and existing alarms untouched.
     */
    private fun onSubscriptionRetrieved(subscription: SubscriptionDto?) {
        if (subscription == null) return

        val daysUntilExpiry = subscription.daysUntilExpiry()
        if (subscription.isEligibleForUpgrade && subscription.isFreeTrial) {
            setupTrialPlanExpiryAlarms(daysUntilExpiry)
        }
    }

    companion object {
        private val TAG = MainActivityParent::class.java.simpleName
    }
}
