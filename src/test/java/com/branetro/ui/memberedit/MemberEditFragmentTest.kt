package com.branetro.ui.memberedit

import com.branetro.ui.ParentAppBase
import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import au.com.branetro.R
import com.branetro.app.App
import com.branetro.repository.SharedParentRepository
import com.branetro.ui.OptionSelectorActivity
import com.branetro.ui.PinCreationActivity
import com.branetro.ui.ProfileSelectorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Creating, editing and removing a member, its photo, and the parents who share its management. */
class MemberEditFragmentTest : ParentAppBase() {
    /**
     * A null id puts the editor in create mode; idle lets start-up loading settle before any view
     * is read.
     */
    private fun open(memberId: String?): MemberEditActivity {
        val intent = Intent(App.get(), MemberEditActivity::class.java).putExtra("EXTRA_MEMBER_ID", memberId)
        val activity = Robolectric.buildActivity(MemberEditActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /**
     * Returns one boolean per id in the order given, so the expected lists below line up with
     * their ids.
     */
    private fun shown(activity: Activity, vararg ids: Int) = ids.map { activity.findViewById<View>(it).visibility == View.VISIBLE }

    /**
     * The idle after the click lets the confirmed action's work run before the caller awaits its
     * outcome.
     */
    private fun positive() {
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun createAChildRefusingAnEmptyFirstName() {
        parentSignedIn("create@example.com")
        val edit = open(null)
        // A new child shows date of birth, age profile and sleep time, and hides email, time zone,
        // borrow with PIN and remove.
        assertEquals(listOf(true, true, true, false, false, false, false),
            shown(edit, R.id.dateOfBirthContainer, R.id.ageProfileContainer, R.id.sleepTimeContainer,
                R.id.emailAddressContainer, R.id.timeZoneContainer, R.id.borrowWithPinContainer, R.id.remove))

        edit.findViewById<EditText>(R.id.lastName).setText("Smith")
        tapAction(edit.navigationLayout)
        // Saving with no first name is refused by a dialog, and the backend must still have no
        // member with the last name Smith.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Please fix"))
        ShadowDialog.getLatestDialog().dismiss()
        assertTrue(server.backend.members(server.backend.findByUsername("create@example.com").zoneId).none { it.lastName == "Smith" })

        edit.findViewById<EditText>(R.id.firstName).setText("Lee")
        edit.findViewById<View>(R.id.dateOfBirthContainer).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2015, 5, 6) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        edit.findViewById<View>(R.id.sleepTimeContainer).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(20, 10) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        tapAction(edit.navigationLayout)
        // Saving finishes the activity asynchronously, so the result and the backend are read only
        // once it is finishing.
        await { edit.takeIf { it.isFinishing } }!!

        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        val lee = server.backend.members(server.backend.findByUsername("create@example.com").zoneId).single { it.firstName == "Lee" }
        assertEquals("2015-06-06", lee.dateOfBirth)
        assertEquals("20:15", lee.usualSleepTime)
        // A child is not created as a zone admin.
        assertFalse(lee.zoneAdmin)
    }

    @Test
    fun editAChildAndItsPhotoThenRemoveIt() {
        val app = parentSignedIn("edit@example.com")
        val kim = server.backend.seedChild("edit@example.com", "Kim", "Smith", "2012-03-04")
        fetchMembers()
        // The selectors need their options, so the four group profiles and the time zones must be
        // loaded before the editor opens.
        await { app.parentRepository.groupProfiles.takeIf { it.size == 4 && app.parentRepository.timeZones.isNotEmpty() } }!!
        val edit = open(kim.id)
        // An existing child shows time zone, borrow with PIN and remove, and hides sleep time and
        // email; the ids are listed in a different order from the create test.
        assertEquals(listOf(true, true, true, true, false, false, true),
            shown(edit, R.id.dateOfBirthContainer, R.id.ageProfileContainer, R.id.timeZoneContainer, R.id.borrowWithPinContainer,
                R.id.sleepTimeContainer, R.id.emailAddressContainer, R.id.remove))

        edit.findViewById<EditText>(R.id.firstName).setText("Kimberly")
        edit.findViewById<View>(R.id.timeZoneContainer).performClick()
        val zones = shadowOf(edit).nextStartedActivityForResult
        assertEquals(OptionSelectorActivity::class.java.name, zones.intent.component!!.className)
        // The selector returns only an index into the OPTIONS list it was given, so the index of
        // Australia/Perth is looked up in that same list.
        val perth = zones.intent.getStringArrayListExtra("OPTIONS")!!.indexOf("Australia/Perth")
        shadowOf(edit).receiveResult(zones.intent, Activity.RESULT_OK, Intent().putExtra("SELECTED_OPTION_INDEX", perth))
        edit.findViewById<View>(R.id.borrowWithPinContainer).performClick()
        val pin = shadowOf(edit).nextStartedActivityForResult
        assertEquals(PinCreationActivity::class.java.name, pin.intent.component!!.className)
        // The PIN comes back from the creation screen as EXTRA_PIN and appears at once in the
        // description.
        shadowOf(edit).receiveResult(pin.intent, Activity.RESULT_OK, Intent().putExtra("EXTRA_PIN", "4321"))
        assertEquals("Borrow on with PIN 4321", edit.findViewById<TextView>(R.id.borrowWithPinDescription).text.toString())
        edit.findViewById<View>(R.id.ageProfileContainer).performClick()
        // The profile list fills asynchronously, so its ListView is awaited until it has rows.
        val profiles = await { (edit.navigationLayout.topMostFragment as? ProfileSelectorFragment)?.view?.findViewById<ListView>(R.id.group_profile_listview)?.takeIf { it.childCount > 0 } }!!
        profiles.performItemClick(profiles.getChildAt(2), 2, 0) // pre-k, primary, secondary, adult
        idle()
        // a photo from the camera
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        edit.findViewById<View>(R.id.profilePhotoContainer).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.let { it.performItemClick(it, 0, 0) }
        val camera = shadowOf(edit).nextStartedActivityForResult
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.action)
        // The camera result hands back a 64 by 64 thumbnail in the data extra.
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)))
        await { edit.findViewById<TextView>(R.id.profile_photo_label).takeIf { it.text == "Change photo" } }!!
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE) // the saved photo is the app's own file
        tapAction(edit.navigationLayout)
        await { edit.takeIf { it.isFinishing } }!!

        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // kim is the backend's own record, so the saved values are read straight from it.
        assertEquals("Kimberly", kim.firstName)
        assertEquals("Australia/Perth", kim.timeZone)
        assertEquals("4321", kim.pin)
        assertEquals("secondary", kim.groupProfileId)
        // The new photo is found through the app's repository.
        assertNotNull(app.parentRepository.findMember(kim.id)!!.getProfilePhoto(app))

        val again = open(kim.id)
        again.findViewById<View>(R.id.remove).performClick()
        positive()
        await { again.takeIf { it.isFinishing } }!!
        // Removing finishes with result code 1, not RESULT_OK; the child becomes a guest on the
        // server and is dropped from the app's repository.
        assertEquals(1, shadowOf(again).resultCode)
        assertTrue(kim.guest)
        assertNull(app.parentRepository.findMember(kim.id))
    }

    @Test
    fun sharedParentsInviteWithdrawAndRemove() {
        val app = parentSignedIn("share@example.com")
        val kim = server.backend.seedChild("share@example.com", "Kim", "Smith", "2012-03-04")
        val other = server.backend.seedAccount("oli@example.com", "secret123", "Oli", "Other")
        // Listing Oli's zone on Kim makes Oli's family a sharing parent before the members are
        // fetched.
        kim.sharedZoneIds.add(other.zoneId)
        fetchMembers()
        val edit = open(kim.id)
        val rows = await { edit.findViewById<ViewGroup>(R.id.sharedParentingItemsContainer).takeIf { it.childCount == 2 } }!!
        // The container holds two rows, the signed-in parent's and Oli's, and only the other
        // family's row offers Remove.
        assertEquals(listOf("Parent Family (You)", "Other Family", "Remove"), texts(rows))

        edit.findViewById<EditText>(R.id.textFieldSharedParent).setText("sam@example.com")
        edit.findViewById<View>(R.id.buttonInviteParent).performClick()
        await { rows.takeIf { it.childCount == 3 } }!!
        // The invite becomes a backend invitation and appears as a third, pending row whose status
        // text offers to cancel it.
        val invitation = server.backend.invitations.single()
        assertEquals("sam@example.com", invitation.email)
        assertEquals(listOf("sam@example.com", "Cancel invite"), texts(rows.getChildAt(2)))

        // Tapping the pending row's status and confirming withdraws the invitation and removes its
        // row.
        rows.getChildAt(2).findViewById<View>(R.id.text_status).performClick()
        positive()
        await { rows.takeIf { it.childCount == 2 } }!!
        assertEquals("WITHDRAWN", invitation.status)

        rows.getChildAt(1).findViewById<View>(R.id.text_status).performClick()
        positive()
        // Removing the other family empties the container entirely, and Kim no longer lists any
        // shared zone.
        await { rows.takeIf { it.childCount == 0 } }!!
        assertTrue(kim.sharedZoneIds.isEmpty())
    }

    @Test
    fun fieldsOfferedFollowWhetherTheMemberIsNewAParentOrTheOwner() {
        val app = parentSignedIn("options@example.com")
        // The view model is built by hand on the app's repositories, so its options can be read
        // without any screen.
        val viewModel = MemberEditFragmentViewModel(app, app.parentRepository, SharedParentRepository(app.parentRepository))
        viewModel.initialiseForNewMember(isParent = true)
        val newParent = viewModel.availableOptions.value!!
        assertTrue(newParent.email)
        // Of these fields, a new parent is offered only email: no child fields, sharing, PIN or
        // removal.
        assertFalse(newParent.dateOfBirth || newParent.timeZone || newParent.sleepTime || newParent.sharedParents || newParent.borrowWithPin || newParent.removeFromFamily)

        viewModel.initialiseForEdit(app.parentRepository.zoneOwner!!)
        val owner = viewModel.availableOptions.value!!
        assertTrue(owner.email && owner.timeZone)
        // The zone owner keeps email and time zone but is offered neither removal, a borrow PIN
        // nor a date of birth.
        assertFalse(owner.removeFromFamily || owner.borrowWithPin || owner.dateOfBirth)
    }
}
