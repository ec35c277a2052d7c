/*
 * Walks a parent through one child's detail page in the parent app's tab. Clicking the first row
 * of the Family list pushes the detail, whose header and control bar are checked. Each row is then
 * clicked in turn and the arguments of the pushed page are read. After each row the test presses
 * back and waits for the detail before clicking the next. Portal rows are checked by the URL they
 * carry, and the others by the member id they pass.
 */
package com.branetro.ui.memberdetail

import com.branetro.ui.ParentAppBase
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import au.com.branetro.R
import com.branetro.ui.PortalFragment
import com.branetro.ui.devices.DeviceListFragment
import com.branetro.ui.location.DeviceLocationsFragment
import com.branetro.ui.memberedit.MemberEditActivity
import com.branetro.view.CircularImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A member's detail: name, photo, control bar and the rows that open the member's pages. */
class MemberDetailFragmentTest : ParentAppBase() {
    @Test
    fun detailShowsTheMemberAndItsRowsOpenTheMembersPages() {
        val app = parentSignedIn("detail@example.com")
        val kim = server.backend.seedChild("detail@example.com", "Kim", "Smith", "2012-03-04")
        val activity = openParentApp(1)
        activity.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        val tab = shownTab(activity)
        // The fragment is pushed asynchronously, so the test waits until it is topmost and its
        // view exists.
        val detail = await { (tab.topMostFragment as? MemberDetailFragment)?.view }!!

        assertEquals("Kim Smith", detail.findViewById<TextView>(R.id.member_name).text.toString())
        // A drawable is expected even though no photo was seeded for the child.
        assertNotNull(detail.findViewById<CircularImageView>(R.id.profile_photo_image).drawable)
        assertTrue(texts(detail.findViewById(R.id.control_bar)).contains("In Play"))

        val pages = mapOf(R.id.routine_container to "portal/user_routines", R.id.calendar_container to "portal/user_calendar",
            R.id.insights_apps_container to "portal/user_apps", R.id.insights_usage_container to "portal/user_usage")
        for ((row, page) in pages) {
            detail.findViewById<View>(row).performClick()
            // Each of these rows opens a PortalFragment whose URL names the page and ends with the
            // child's id as userId.
            val portal = await { tab.topMostFragment as? PortalFragment }!!
            val url = portal.requireArguments().getString("EXTRA_URL")!!
            assertTrue(url, url.contains(page) && url.endsWith("userId=" + kim.id))
            activity.onBackPressed()
            // Waiting for the detail again keeps the next click from landing on the page being
            // popped.
            await { tab.topMostFragment as? MemberDetailFragment }!!
        }
        detail.findViewById<View>(R.id.age_profile_controls_container).performClick()
        val filters = await { tab.topMostFragment as? PortalFragment }!!
        // The age profile row is keyed by the zone and the child's group profile rather than by
        // user id.
        assertTrue(filters.requireArguments().getString("EXTRA_URL")!!.endsWith("portal/user_controls?zoneId=" + kim.zoneId + "&profileId=" + kim.groupProfileId))
        activity.onBackPressed()

        // After the back press the detail's view is looked up again before clicking.
        await { (tab.topMostFragment as? MemberDetailFragment)?.view }!!.findViewById<View>(R.id.insights_devices_container).performClick()
        assertEquals(kim.id, await { tab.topMostFragment as? DeviceListFragment }!!.requireArguments().getString("EXTRA_MEMBER_ID"))
        activity.onBackPressed()

        await { tab.topMostFragment as? MemberDetailFragment }!!
        // The tab's action button opens the member editor as a new activity for this child, not as
        // a pushed fragment.
        tapAction(tab)
        val edit = shadowOf(app).nextStartedActivity
        assertEquals(MemberEditActivity::class.java.name, edit.component!!.className)
        assertEquals(kim.id, edit.getStringExtra("EXTRA_MEMBER_ID"))

        // the location row opens the member's map (pushed here; the map screen itself is the locations' job)
        detail.findViewById<View>(R.id.location_placeholder).performClick()
        assertEquals(kim.id, (tab.topMostFragment as DeviceLocationsFragment).requireArguments().getString("EXTRA_MEMBER_ID"))
    }
}
