/*
 * Drives the parent app to the parents list and checks that it shows the one seeded parent. It
 * then adds a second parent through the member editor and checks the backend record. The list view
 * found at the start is kept and checked again at the end, so the new row must appear in that same
 * RecyclerView.
 */
package com.branetro.ui

import android.app.Activity
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import au.com.branetro.R
import com.branetro.ui.memberedit.MemberEditActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The parents of the family, and adding one. */
class ParentListFragmentTest : ParentAppBase() {
    @Test
    fun parentsAreListedAndAnAddedParentJoinsTheFamily() {
        val app = parentSignedIn("parents@example.com")
        val activity = openParentApp(0)
        activity.findViewById<android.view.View>(R.id.fixed_parent_footer).performClick()
        val tab = shownTab(activity)
        // The lambda yields null until the tab's top fragment is a ParentListFragment whose list
        // holds exactly one row, so a partly loaded list is never read.
        val parents = await { (tab.topMostFragment as? ParentListFragment)?.view?.findViewById<RecyclerView>(R.id.recyclerView)?.takeIf { it.childCount == 1 } }!!
        assertEquals(listOf("Pat Parent"), texts(parents.getChildAt(0)))

        tapAction(tab)
        val intent = shadowOf(app).nextStartedActivity
        // This extra marks the editor as creating a parent, which the zoneAdmin check below relies
        // on.
        assertTrue(intent.getBooleanExtra("EXTRA_CREATE_PARENT", false))
        val edit = Robolectric.buildActivity(MemberEditActivity::class.java, intent).setup().get()
        edit.findViewById<EditText>(R.id.firstName).setText("Sam")
        edit.findViewById<EditText>(R.id.lastName).setText("Parent")
        edit.findViewById<EditText>(R.id.emailAddress).setText("sam@example.com")
        tapAction(edit.navigationLayout)
        await { edit.takeIf { it.isFinishing } }!!
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)

        // single fails if the zone holds no member named Sam or more than one, so a saved
        // duplicate also fails here.
        val sam = server.backend.members(server.backend.findByUsername("parents@example.com").zoneId).single { it.firstName == "Sam" }
        assertTrue(sam.zoneAdmin)
        assertEquals("sam@example.com", sam.email)
        await { parents.takeIf { it.childCount == 2 } }!!
        assertEquals(listOf("Pat Parent", "Sam Parent"), (0..1).map { texts(parents.getChildAt(it))[0] })
    }
}
