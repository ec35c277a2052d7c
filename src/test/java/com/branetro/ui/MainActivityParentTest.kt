/*
 * Drives the parent app's main activity through the ParentAppBase helpers. One test seeds a child
 * and two notifications, then taps each of the four tab buttons and waits for the matching root
 * fragment, with the to-do badge counting both notifications. Another ends the session from the
 * repository and follows the restarted splash screen on to sign-in. The third reads the three
 * published shortcuts and opens the activity from two of them to check which tab each selects.
 */
package com.branetro.ui

import android.content.pm.ShortcutManager
import au.com.branetro.R
import com.branetro.app.App
import com.branetro.ui.family.FamilyFragment
import com.branetro.ui.todo.TodoListFragment
import com.branetro.view.TabbarItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The parent app's shell: its four tabs, the to-do badge, the end of the session, the launcher shortcuts. */
class MainActivityParentTest : ParentAppBase() {
    @Test
    fun tabsSwitchAndTheTodoBadgeCountsTheZonesTodos() {
        parentSignedIn("tabs@example.com")
        server.backend.seedChild("tabs@example.com", "Kim", "Smith", "2012-03-04")
        server.backend.seedNotification("tabs@example.com", "DEVICE_BORROW_REQUEST", "Kim would like to borrow a phone")
        server.backend.seedNotification("tabs@example.com", "ROUTINE_OVERRIDE_REQUEST", "Kim asks for PLAY")
        // Waits until the family list shows the one seeded child.
        val activity = openParentApp(1)
        assertTrue(shownTab(activity).rootChildFragment is FamilyFragment)

        activity.findViewById<TabbarItem>(R.id.todoRadioButton).performClick()
        // Polls until the to-do fragment is shown and the badge reads 2, one for each seeded
        // notification. The !! turns a null result into a failure.
        await { (shownTab(activity).rootChildFragment as? TodoListFragment)?.takeIf { activity.findViewById<TabbarItem>(R.id.todoRadioButton).badgeNumber == 2 } }!!
        assertEquals(R.id.navToDo, shownTab(activity).id)

        activity.findViewById<TabbarItem>(R.id.settingsRadioButton).performClick()
        await { shownTab(activity).rootChildFragment as? ParentSettingsFragment }!!
        activity.findViewById<TabbarItem>(R.id.insightsRadioButton).performClick()
        await { shownTab(activity).rootChildFragment as? SnapshotsFragment }!!
        activity.findViewById<TabbarItem>(R.id.familyRadioButton).performClick()
        await { shownTab(activity).rootChildFragment as? FamilyFragment }!!
    }

    @Test
    fun sessionEndedElsewhereGoesBackToSignIn() {
        val app = parentSignedIn("ended@example.com")
        val activity = openParentApp(0)

        app.parentRepository.onSessionEnded() // as the session reports a refresh token the server no longer takes
        // idle lets the main looper process the session end before the checks.
        idle()

        assertTrue(activity.isFinishing)
        val splash = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        // Building the splash from the intent it was started with lets it route onward, and with
        // no session it opens sign-in.
        Robolectric.buildActivity(SplashActivity::class.java, splash).setup()
        assertEquals(com.branetro.ui.signin.SignInActivity::class.java.name, shadowOf(App.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun launcherShortcutsOpenTheirTab() {
        val app = parentSignedIn("shortcuts@example.com")
        openParentApp(0)
        // associateBy keeps the last shortcut for each id, and the key set must match exactly.
        val shortcuts = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.associateBy { it.id }
        assertEquals(setOf("snapshots", "locations", "todo"), shortcuts.keys)

        val todo = Robolectric.buildActivity(MainActivityParent::class.java, shortcuts.getValue("todo").intent).setup().get()
        await { shownTab(todo).rootChildFragment as? TodoListFragment }!!

        val snapshots = Robolectric.buildActivity(MainActivityParent::class.java, shortcuts.getValue("snapshots").intent).setup().get()
        await { shownTab(snapshots).rootChildFragment as? SnapshotsFragment }!!
        // The snapshots shortcut selects the insights tab, whose root fragment is
        // SnapshotsFragment.
        assertEquals(R.id.navInsights, shownTab(snapshots).id)
    }
}
