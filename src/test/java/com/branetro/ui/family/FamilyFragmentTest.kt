package com.branetro.ui.family

import com.branetro.ui.ParentAppBase
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import au.com.branetro.R
import com.branetro.ui.SetUpChildDeviceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.Backend
import java.time.Instant
import java.time.temporal.ChronoUnit

/** The Family tab: the children with their access now and the time left, pull to refresh, the set-up banner. */
class FamilyFragmentTest : ParentAppBase() {
    @Test
    fun childrenShowTheirAccessAndTimeLeftAndPullToRefreshAddsNewOnes() {
        val app = parentSignedIn("family@example.com")
        server.backend.seedChild("family@example.com", "Ari", "Smith", "2010-01-02")
        val kim = server.backend.seedChild("family@example.com", "Kim", "Smith", "2012-03-04")
        // Kim's override runs 45 minutes from now; Ari has none, and the row below shows that as
        // In Play.
        kim.override = Backend.AccessOverride().apply { accessType = "STUDY"; start = Instant.now(); end = start.plus(45, ChronoUnit.MINUTES) }
        val activity = openParentApp(2)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)

        val ari = texts(list.getChildAt(0))
        assertEquals("Ari", ari[0])
        assertTrue(ari.toString(), ari.contains("In Play"))
        val kimRow = texts(list.getChildAt(1))
        assertEquals("Kim", kimRow[0])
        // A few seconds may pass before the row is drawn, so the countdown may read 45:00 or
        // 44:xx; the pattern accepts both.
        assertTrue(kimRow.toString(), kimRow.any { it.matches(Regex("Study for 4[45]:\\d\\d")) })
        // Zero hours and forty-some minutes in hours:minutes form, for example 0:44.
        assertTrue(kimRow.toString(), kimRow.any { it.startsWith("Reverts in 0:4") })
        // no device is set up yet: the banner leads to setting up a child's device
        val banner = activity.findViewById<View>(R.id.setup_child_device_banner_container)
        assertEquals(View.VISIBLE, banner.visibility)
        banner.performClick()
        assertEquals(SetUpChildDeviceActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        server.backend.seedChild("family@example.com", "Lee", "Smith", "2014-05-06")
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.family_swipe_refresh)
        // setRefreshing(true) does not call the listener, so the private listener field is read by
        // reflection and its onRefresh is called as a pull would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Both conditions are needed: three rows show Lee was fetched, and the stopped spinner
        // shows the refresh finished before the row is read.
        await { list.takeIf { it.childCount == 3 && !swipe.isRefreshing } }!!
        assertEquals("Lee", texts(list.getChildAt(2))[0])
    }

    @Test
    fun anOverrideOfSomeDaysCountsAllItsHoursLeft() {
        parentSignedIn("days@example.com")
        val kim = server.backend.seedChild("days@example.com", "Kim", "Smith", "2012-03-04")
        kim.override = Backend.AccessOverride().apply { accessType = "STUDY"; start = Instant.now(); end = start.plus(10, ChronoUnit.DAYS) }
        val kimRow = texts(openParentApp(1).findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0))
        // Ten days is 240 hours and the countdown has no day part, so it reads 239:xx once any
        // time has passed, or 240:xx if it rounds up; the pattern accepts both.
        assertTrue(kimRow.toString(), kimRow.any { it.matches(Regex("Reverts in 2(39|40):\\d\\d")) })
    }
}
