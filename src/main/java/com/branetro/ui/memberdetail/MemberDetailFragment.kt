/*
 * Shows one family member's detail screen: name and photo, a control bar, a school-access note, a
 * map of device locations and, for non-parents, an embedded activity feed web page. The member is
 * looked up in onCreate by the id in the fragment arguments. A live repository observation set up
 * in onViewCreated then keeps it current: each non-null value replaces the member field and is
 * redrawn by updateUi, and a null value closes the screen. The MapView needs its lifecycle
 * forwarded, so each lifecycle override passes its call on. The feed loads in stages: a web URL is
 * fetched, turned into a single sign-on URL, then loaded with a JavaScript bridge whose callbacks
 * resize the view and open other screens.
 */
package com.branetro.ui.memberdetail

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.transition.TransitionManager
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import au.com.branetro.R

import com.branetro.analytics.AnalyticsScreen
import com.branetro.helper.CompactMode
import com.branetro.helper.ContextResourceProvider
import com.branetro.helper.PageName
import com.branetro.helper.PortalURLHelper
import com.branetro.helper.Time
import com.branetro.helper.WebViewClient
import com.branetro.model.AccessType
import com.branetro.model.WebUrlKey
import com.branetro.model.ZoneMember
import com.branetro.network.Result
import com.branetro.repository.TutorialManager
import com.branetro.ui.BaseActivity
import com.branetro.ui.IncludeMemberDetailListItem
import com.branetro.ui.SetUpParentDeviceActivity
import com.branetro.ui.changecontrol.ChangeControlFragment
import com.branetro.ui.devices.DeviceListFragment
import com.branetro.ui.location.DeviceLocationsFragment
import com.branetro.ui.memberedit.MemberEditActivity
import com.branetro.ui.todo.TodoDetailFragment
import com.branetro.view.ChildFragment
import com.branetro.view.CircularImageView
import com.branetro.view.controlbar.ControlBar
import com.branetro.view.controlbar.ControlBarParentStateProvider
import com.google.android.gms.maps.MapView

import org.json.JSONObject

class MemberDetailFragment : ChildFragment() {

    /**
     * Replaced each time the live observation in onViewCreated emits a non-null member; click
     * handlers read the field when tapped, so they use whatever copy is current then.
     */
    private lateinit var member: ZoneMember
    /**
     * Built once in onCreate from the member known at that moment; it is not rebuilt when the
     * member field is later replaced.
     */
    private lateinit var mapPresenter: MemberDeviceLocationPresenter

    companion object {
        private const val TAG = "MemberDetailFragment"
        private const val EXTRA_MEMBER_ID = "EXTRA_MEMBER_ID"
         /**
          * Shared by the photo click and the Edit action, so onActivityResult handles results from
          * both the same way.
          */
         private const val REQUEST_MODIFY_MEMBER = 105
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When no member matches the argument id, an empty ZoneMember is used, so the lateinit
        // field is always set before onViewCreated reads it.
        member = parentRepository.findMember(getStringFromArguments(EXTRA_MEMBER_ID)) ?: ZoneMember()
        mapPresenter = MemberDeviceLocationPresenter(parentRepository.session, parentRepository.zoneId, member)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_member_detail, container, false)
    }

    override fun getAnalyticsScreen(): AnalyticsScreen {
        return AnalyticsScreen.USER_DETAILS
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.profile_photo_label).visibility = View.GONE

        requireView().findViewById<View>(R.id.profile_photo_container).setOnClickListener {
            // The editor opens from the photo only while the placeholder icon is visible, which
            // updateUi sets only when the member has no profile photo; the extra asks the editor
            // to start by adding one.
            if (requireView().findViewById<ImageView>(R.id.profile_photo_icon).visibility == View.VISIBLE) {
                val intent = Intent(activity, MemberEditActivity::class.java)
                intent.putExtra(EXTRA_MEMBER_ID, member.id)
                intent.putExtra("EXTRA_ADD_PHOTO_ON_STARTUP", true)
                startActivityForResult(intent, REQUEST_MODIFY_MEMBER)
            }
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.member_detail_swipe_refresh).setOnRefreshListener {
            // The spinner is switched off only in the retrieveMember callback below, so it stays
            // up until the member reload finishes, even if the map or feed finish earlier.
            this@MemberDetailFragment.view?.findViewById<SwipeRefreshLayout>(R.id.member_detail_swipe_refresh)?.isRefreshing = true

            // reload location
            mapPresenter.refresh()

            // reload activity feed
            requireView().findViewById<ProgressBar>(R.id.activity_feed_progress).visibility = View.VISIBLE
            // Progress shown and page hidden, matching the first load; onPageLoadComplete reverses
            // this once the reloaded page reports its height.
            requireView().findViewById<WebView>(R.id.activity_feed_webview).visibility = View.INVISIBLE
            requireView().findViewById<WebView>(R.id.activity_feed_webview).reload()

            parentRepository.retrieveMember(member.id) {
                this@MemberDetailFragment.view?.findViewById<SwipeRefreshLayout>(R.id.member_detail_swipe_refresh)?.isRefreshing = false
            }
            requireView().findViewById<ControlBar>(R.id.control_bar).refresh()
        }

        // The MapView must get onCreate with the saved state before mapPresenter.setup uses it
        // further down.
        requireView().findViewById<MapView>(R.id.map_view).onCreate(savedInstanceState)

        requireView().findViewById<IncludeMemberDetailListItem>(R.id.routine_container).setOnClickListener { onRoutineClick() }
        requireView().findViewById<IncludeMemberDetailListItem>(R.id.calendar_container).setOnClickListener { onCalendarClick() }
        requireView().findViewById<IncludeMemberDetailListItem>(R.id.age_profile_controls_container).setOnClickListener { onAgeProfileControlsClick() }
        requireView().findViewById<IncludeMemberDetailListItem>(R.id.insights_apps_container).setOnClickListener { onInsightsAppsClick() }
        requireView().findViewById<IncludeMemberDetailListItem>(R.id.insights_usage_container).setOnClickListener { onInsightsUsageClick() }
        requireView().findViewById<IncludeMemberDetailListItem>(R.id.insights_devices_container).setOnClickListener { onInsightsDevicesClick() }

        // Built with the member as it is at view creation; later updateUi calls only refresh the
        // control bar and do not replace this provider.
        val provider = ControlBarParentStateProvider(parentRepository, member, ContextResourceProvider(requireContext()), Time())
        requireView().findViewById<ControlBar>(R.id.control_bar).setProvider(provider)

        if (member.isParent) {
            // no activity feed for parents
            requireView().findViewById<LinearLayout>(R.id.activity_feed_group).visibility = View.GONE

        } else {

            setUpActivityFeedWebView(requireView().findViewById(R.id.activity_feed_webview))
        }

        requireView().findViewById<TextView>(R.id.location_placeholder).setOnClickListener { onLocationClick() }
        requireView().findViewById<LinearLayout>(R.id.location_group).findViewById<View>(R.id.action_button).setOnClickListener { onLocationClick() }

        mapPresenter.setup(requireView().findViewById(R.id.map_view), requireView().findViewById(R.id.location_placeholder))

        // Draws the cached member first so the screen is filled before any fresh copy arrives.
        updateUi()

        // indicate that we'd like a fresh copy of the member data
        parentRepository.retrieveMember(member.id) {}

        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed. A null value
        // means the member is gone, and the screen is popped.
        parentRepository.findLiveMember(member.id).observe(viewLifecycleOwner) { nextMember ->
            if (nextMember != null) {
                member = nextMember
                updateUi()
            } else {
                popFragment()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        requireView().findViewById<MapView>(R.id.map_view).onDestroy()
        view?.findViewById<WebView>(R.id.activity_feed_webview)?.destroy()
    }

    override fun onResume() {
        super.onResume()

        // Each MapView lifecycle call is forwarded after the fragment's own super call, in the
        // same order the fragment receives them.
        requireView().findViewById<MapView>(R.id.map_view).onResume()
        view?.findViewById<WebView>(R.id.activity_feed_webview)?.onResume()
    }

    override fun onPause() {
        super.onPause()

        requireView().findViewById<MapView>(R.id.map_view).onPause()
        view?.findViewById<WebView>(R.id.activity_feed_webview)?.onPause()
    }

    override fun onStart() {
        super.onStart()
        requireView().findViewById<MapView>(R.id.map_view).onStart()
    }

    override fun onStop() {
        super.onStop()

        requireView().findViewById<MapView>(R.id.map_view).onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        requireView().findViewById<MapView>(R.id.map_view).onLowMemory()
    }

    override fun getTitle(context: Context): String {
        return context.getString(R.string.family)
    }

    override fun getActionName(context: Context): String {
        return context.getString(R.string.edit)
    }

    override fun onActionClick() {
        val intent = Intent(activity, MemberEditActivity::class.java)
        intent.putExtra(EXTRA_MEMBER_ID, member.id)
        startActivityForResult(intent, REQUEST_MODIFY_MEMBER)
    }

    /**
     * The touch listener consumes only ACTION_MOVE events, so the page cannot scroll inside the
     * outer scroll view while taps still reach it; the suppression covers that listener not
     * calling performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setUpActivityFeedWebView(webView: WebView) {
        // disable scrolling
        webView.setOnTouchListener { v, event -> event.action == MotionEvent.ACTION_MOVE }

        // hide the overlay until we're ready
        requireView().findViewById<ProgressBar>(R.id.activity_feed_progress).visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the view in the layout while its page loads; the
        // overlay stays hidden until the page reports completion.
        webView.visibility = View.INVISIBLE
        requireView().findViewById<View>(R.id.activity_feed_overlay).visibility = View.GONE

        // get sso url
        parentRepository.getWebUrl(WebUrlKey.USER_SCHOOL_ACTIVITY) { url, completionError ->
            if (url == null) {
                // Without a URL the progress bar is hidden and no further attempt is made, leaving
                // the feed area empty.
                Log.w(TAG, "Unable to get activity feed url: $completionError")
                onActivityFeedLoadFailed()
                return@getWebUrl
            }
            url?.let { url ->
                val targetPage = PageName.USER
                val userId = member.id

                // The feed page gets PageName.USER, the member id and compact mode on; the detail
                // page opened from onRecentActivitySelect uses the same base url with compact mode
                // off.
                val resolvedURL = resolveURL(url, PortalURLHelper.buildUrlParameters(pageName = targetPage.value, userId = userId, compactMode = CompactMode.TRUE.value))
                parentRepository.generateSso(resolvedURL) { result ->
                    if (!isAdded) return@generateSso

                    // The isAdded check above drops the result if the fragment was detached while
                    // the SSO request ran, because the code below uses requireView and resources.
                    if (result is Result.Success) {
                        val authUrl = result.value
                        log.i(TAG, "Loading url %s", resolvedURL)

                        // The manager callbacks are left empty, so progress and external-link
                        // requests from the client are not acted on here.
                        val webClient = WebViewClient(object : WebViewClient.WebViewManager {
                            override fun showProgress(percentage: Int, max: Int) {
                                // not needed
                            }

                            override fun dismissProgress() {
                                // not needed
                            }

                            override fun launchExternalUri(uri: Uri) {
                                // not needed
                            }
                        })

                        // Page JavaScript calls these methods off the main thread, so every view
                        // change in them is posted to the webView's main-thread queue.
                        val jsInterface = object : WebViewClient.WebViewManager.JsInterface() {
                            @JavascriptInterface
                            override fun onPageLoadComplete(contentHeight: Int) {
                                log.d("WebViewClient", "onPageLoadComplete")

                                // invoked on other thread, so we need to dispatch to main thread
                                webView.post {
                                    // Animates the progress-to-page swap and the height change
                                    // made in this same block.
                                    TransitionManager.beginDelayedTransition(requireView().findViewById(R.id.member_detail_parent_layout))

                                    requireView().findViewById<ProgressBar>(R.id.activity_feed_progress).visibility = View.INVISIBLE
                                    webView.visibility = View.VISIBLE

                                    // update our height (i.e. size) so it can be nested in the scrollview without internal scrolling
                                    val device = resources.displayMetrics
                                    val layoutParams = webView.layoutParams
                                    // The page height is scaled by screen density to pixels; for
                                    // example 600 at density 2.5 gives 1500 px, tall enough to
                                    // show the whole page without internal scrolling.
                                    layoutParams.height = (contentHeight * device.density).toInt()
                                    webView.layoutParams = layoutParams

                                    // The overlay appears only after the view has been resized to
                                    // its content.
                                    requireView().findViewById<View>(R.id.activity_feed_overlay).visibility = View.VISIBLE
                                }

                            }

                            @JavascriptInterface
                            fun onRecentActivitySelect(jsonParameters: String) {
                                try {
                                    // Every value is read with getString, so a payload like
                                    // {"a":"x","b":2} becomes a=x, b=2; malformed JSON is caught
                                    // below, logged, and nothing is opened.
                                    val json = JSONObject(jsonParameters)
                                    val keys = json.keys()
                                    val parametersMap = HashMap<String, String>()
                                    while (keys.hasNext()) {
                                        val key = keys.next()
                                        val value = json.getString(key)
                                        parametersMap[key] = value
                                    }

                                    val parameters = PortalURLHelper.buildUrlParameters(params = parametersMap, compactMode = CompactMode.FALSE.value)
                                    // Reuses the base url from getWebUrl with the page's own
                                    // parameters and compact mode off, so the selected activity
                                    // opens as a full portal page.
                                    val resolvedURL = resolveURL(url, parameters)

                                    // The push is posted because fragment transactions must run on
                                    // the main thread.
                                    webView.post { pushPortalFragment(WebUrlKey.USER_SCHOOL_ACTIVITY, getString(R.string.recent_activity), resolvedURL, true, false) }
                                } catch (e: Exception) {
                                    Log.e(TAG, "Error parsing onRecentActivitySelect parameters: ${e.localizedMessage}")
                                }

                            }

                            @JavascriptInterface
                            fun onUserActivityDeviceNotification(notificationId: String) {
                                val todoItem = parentRepository.model.persistedTodoItems.todoItems.find { it.id == notificationId }
                                if (todoItem != null) {
                                    val fragment = TodoDetailFragment()
                                    fragment.arguments = TodoDetailFragment.makeArgs(todoItem)
                                    webView.post { pushFragment(fragment) }
                                } else {
                                    Log.w(TAG, "No todo item found matching uuid $notificationId")
                                }
                            }

                            @JavascriptInterface
                            fun onGoToDownloadAppPage() {
                                startActivity(Intent(activity, SetUpParentDeviceActivity::class.java))
                            }

                            @JavascriptInterface
                            fun onInvalidSession() {
                                webView.post {
                                    // GONE removes the feed from the layout entirely, unlike the
                                    // INVISIBLE state used while loading.
                                    webView.visibility = View.GONE
                                }
                            }
                        }

                        // The page is loaded from the SSO result's uri rather than resolvedURL,
                        // with the client and the bridge object attached.
                        WebViewClient.WebViewManager.loadWebView(deviceInfo, webView, webClient, authUrl.uri, true, true, jsInterface)
                    } else {
                        Log.w(TAG, "Unable to generate activity feed sso url")
                        onActivityFeedLoadFailed()
                    }
                }
            }
        }
    }

    private fun onActivityFeedLoadFailed() {
        // Returns quietly if the view is already gone; posting queues the change on the main
        // thread, whichever thread the repository callback used.
        val progress = view?.findViewById<ProgressBar>(R.id.activity_feed_progress) ?: return
        progress.post { progress.visibility = View.INVISIBLE }
    }

    private fun updateUi() {
        // Returns early when detached, since the photo lookups need a Context; both the live
        // observer and onActivityResult call this.
        val ctx = context ?: return

        requireView().findViewById<TextView>(R.id.member_name).text = member.displayName

        // profile photo
        val profilePhoto = member.getProfilePhoto(ctx)
        // With no photo the letter drawable and placeholder icon are shown; that icon's visibility
        // also decides whether tapping the photo opens the editor.
        if (profilePhoto == null) {
            requireView().findViewById<ImageView>(R.id.profile_photo_icon).visibility = View.VISIBLE
            requireView().findViewById<CircularImageView>(R.id.profile_photo_image).setImageDrawable(member.getProfileLetterDrawable(ctx))
        } else {
            requireView().findViewById<ImageView>(R.id.profile_photo_icon).visibility = View.GONE
            requireView().findViewById<CircularImageView>(R.id.profile_photo_image).setImageBitmap(profilePhoto)
        }

        // Set again on every update; the click reads the member field when tapped and needs the
        // host activity to be a BaseActivity for its fragment manager.
        requireView().findViewById<ControlBar>(R.id.control_bar).setOnClickListener {
            val activity = (activity as BaseActivity)
            ChangeControlFragment.show(activity.supportFragmentManager, member)
        }
        requireView().findViewById<ControlBar>(R.id.control_bar).refresh()

        // check if school access is managed
        requireView().findViewById<TextView>(R.id.school_info).visibility = View.GONE
        // The school note is hidden first and shown only when SCHOOL settings exist and are marked
        // managed, naming managedBy.
        val accessTypeSettings = member.getAccessTypeSettings(AccessType.SCHOOL)
        if (accessTypeSettings != null && accessTypeSettings.isManaged) {
            requireView().findViewById<TextView>(R.id.school_info).text = getString(R.string.access_managed_by_school, accessTypeSettings.managedBy)
            requireView().findViewById<TextView>(R.id.school_info).visibility = View.VISIBLE
        }

        // hide section unless there is more than one access type
        if ((member.availableAccessTypeSettings?.size ?: 0) <= 1) {
            // A null list counts as zero, so null or a single access type hides the group; with
            // two or more this method leaves its visibility as it was.
            requireView().findViewById<LinearLayout>(R.id.access_controls_group).visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_MODIFY_MEMBER -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // Redraws from the current member field; updated data from the editor
                        // arrives through the live observation.
                        updateUi()
                    }
                    Activity.RESULT_CANCELED -> {
                        // no changes
                    }
                    // RESULT_FIRST_USER from the editor hides the content and closes this screen.
                    Activity.RESULT_FIRST_USER -> {
                        // Content is hidden before the pop so it does not stay on screen while the
                        // fragment is removed.
                        requireView().findViewById<ScrollView>(R.id.root_fragment_member_detail).visibility = View.INVISIBLE
                        popFragment()
                    }
                    else -> {
                        // we can't handle this
                    }
                }
            }

        }
    }

    private fun onLocationClick() {
        // handle location
        val fragment = DeviceLocationsFragment()
        // DeviceLocationsFragment gets the member id under the same EXTRA_MEMBER_ID key this
        // fragment reads.
        val args = Bundle()
        args.putString(EXTRA_MEMBER_ID, member.id)
        fragment.arguments = args
        pushFragment(fragment)
    }

    private fun onRoutineClick() {
        // Passes the member id as userId; the routines tutorial check runs right after the portal
        // screen is pushed.
        pushPortalFragment(WebUrlKey.USER_ROUTINES, getString(R.string.routine), false, "userId" to member.id)
        TutorialManager.showTutorialIfNeeded(requireContext(), parentRepository,"routines")        
    }

    private fun onCalendarClick() {
        pushPortalFragment(WebUrlKey.USER_CALENDAR, getString(R.string.calendar), false, "userId" to member.id)
    }

    private fun onAgeProfileControlsClick() {
        // This portal page takes the member's groupProfileId under profileId instead of the member
        // id.
        pushPortalFragment(WebUrlKey.USER_CONTROLS, getString(R.string.internet_filter_and_rules), false,"profileId" to member.groupProfileId)
    }

    private fun onInsightsAppsClick() {
        pushPortalFragment(WebUrlKey.USER_APPS, getString(R.string.apps), false, "userId" to member.id)
    }

    private fun onInsightsUsageClick() {
        pushPortalFragment(WebUrlKey.USER_USAGE, getString(R.string.usage), false, "userId" to member.id)
    }

    private fun onInsightsDevicesClick() {
        // Opens the member's device list rather than a portal page, passing the id under
        // EXTRA_MEMBER_ID as onLocationClick does.
        val fragment = DeviceListFragment()
        val args = Bundle()
        args.putString(EXTRA_MEMBER_ID, member.id)
        fragment.arguments = args
        pushFragment(fragment)
    }

}
