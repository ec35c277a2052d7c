package com.branetro.ui.changecontrol

import com.branetro.ui.ParentAppBase
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import au.com.branetro.R
import com.branetro.ui.singlechoice.SingleChoiceFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import java.time.Instant

/** Changing a child's control from its control bar: quick time change, revert, pause, take back control, school period. */
class ChangeControlFragmentTest : ParentAppBase() {

    /**
     * await returns null when no single ChangeControlFragment view appears in 10 s, and the !!
     * then fails the test.
     */
    private fun openControl(): View {
        activity.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).findViewById<View>(R.id.control_bar).performClick()
        return await { activity.supportFragmentManager.fragments.filterIsInstance<ChangeControlFragment>().singleOrNull()?.view }!!
    }

    /**
     * True once no ChangeControlFragment is left in the activity's fragments.
     */
    private fun closed() = activity.supportFragmentManager.fragments.none { it is ChangeControlFragment }

    /**
     * texts lays the bar out at a phone's width and returns its shown, non-empty texts in order.
     */
    private fun kimsLabel() = texts(activity.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).findViewById(R.id.control_bar))

    @Test
    fun quickTimeChangeThenRevertThenPauseTheInternet() {
        parentSignedIn("qtc@example.com")
        val kim = server.backend.seedChild("qtc@example.com", "Kim", "Smith", "2012-03-04")
        activity = openParentApp(1)

        var control = openControl()
        val buttons = control.findViewById<ViewGroup>(R.id.accessTypesContainer)
        // The order is checked, so index 1 below is Study.
        assertEquals(listOf("School", "Study", "Sleep"), (0 until buttons.childCount).map { texts(buttons.getChildAt(it))[0] })
        buttons.getChildAt(1).performClick()
        val durations = await { activity.supportFragmentManager.fragments.filterIsInstance<SingleChoiceFragment>().singleOrNull()?.view }!!
        durations.findViewById<ViewGroup>(R.id.content).getChildAt(1).findViewById<TextView>(R.id.text).performClick() // 30 minutes
        // takeIf yields the override only once the screen has closed; otherwise null keeps await
        // polling.
        await { kim.override?.takeIf { closed() } }!!
        assertEquals("STUDY", kim.override.accessType)
        // The 30 seconds cover time spent since the choice: an end 29 min 58 s away becomes 30 min
        // 28 s, which is 30 whole minutes; without it the count would drop to 29.
        assertEquals(30L, Duration.between(Instant.now(), kim.override.end).plusSeconds(30).toMinutes())
        // The row's label must start with "Study for 2" before the list is taken as refreshed.
        await { kimsLabel().takeIf { l -> l.any { it.startsWith("Study for 2") } } }!!

        control = openControl()
        assertEquals(View.VISIBLE, control.findViewById<View>(R.id.overrideContainer).visibility)
        control.findViewById<View>(R.id.revertButton).performClick()
        await { closed().takeIf { it && kim.override == null } }!!
        await { kimsLabel().takeIf { it.contains("In Play") } }!!

        control = openControl()
        control.findViewById<View>(R.id.branetroEnableContainer).performClick()
        // Pausing must leave a non-empty map whose values are all false.
        await { kim.mobileClientEnabled.takeIf { it.isNotEmpty() && it.values.none { on -> on } } }!!
        assertEquals(setOf("PLAY", "SCHOOL", "STUDY", "SLEEP"), kim.mobileClientEnabled.keys)
    }

    @Test
    fun takeBackControlFromAnotherFamily() {
        parentSignedIn("back@example.com")
        val kim = server.backend.seedChild("back@example.com", "Kim", "Smith", "2012-03-04")
        val other = server.backend.seedAccount("other@example.com", "secret123", "Oli", "Other")
        // Moving Kim's active zone to the other account's zone is what makes the control screen
        // name another family.
        kim.activeZoneId = other.zoneId
        activity = openParentApp(1)

        val control = openControl()
        assertEquals("Kim is currently managed by Other Family", control.findViewById<TextView>(R.id.mainTitle).text.toString())
        control.findViewById<View>(R.id.actionButton).performClick()
        // Taking back control must set Kim's active zone back to Kim's own zone.
        await { closed().takeIf { it && kim.activeZoneId == kim.zoneId } }!!
    }

    @Test
    fun schoolPeriodEndsEarlyWithAnotherAccessTypeUntilTheEndOfTheDay() {
        parentSignedIn("school@example.com")
        val kim = server.backend.seedChild("school@example.com", "Kim", "Smith", "2012-03-04")
        // A school name on Kim's record is what the row and control screen show as school
        // management.
        kim.schoolManagedBy = "Hill School"
        activity = openParentApp(1)
        assertTrue(kimsLabel().toString(), kimsLabel().contains("Managed by Hill School"))

        val control = openControl()
        assertEquals("Not at school today", control.findViewById<TextView>(R.id.mainTitle).text.toString())
        val buttons = control.findViewById<ViewGroup>(R.id.accessTypesContainer)
        assertEquals("Play", texts(buttons.getChildAt(0))[0])
        // The first button is Play here, unlike the normal order checked in the first test.
        buttons.getChildAt(0).performClick()
        await { kim.override?.takeIf { closed() } }!!
        assertEquals("PLAY", kim.override.accessType)
        assertTrue(kim.override.end.isAfter(Instant.now()))
        // The parent's own record has no override, so the Play override landed on Kim only.
        assertNull(server.backend.findByUsername("school@example.com").override)
    }
}
