/*
 * Backs a screen that edits an existing family member or creates a new one, holding each editable
 * value in LiveData that the fragment observes and writes back through setter methods.
 * initialiseForEdit or initialiseForNewMember must run first, since they assign the lateinit
 * member that every other method reads, and both end by recomputing which form sections are shown.
 * Save, remove and shared-parent actions launch in viewModelScope, set inProgress while running,
 * clear it in finally, and report through lastError, snackBarMessage or finishActivity. Picked
 * images are decoded, rotated and scaled off the main thread, and profileImageIsDirty tells
 * updateMember whether to write or remove the stored photo.
 */
package com.branetro.ui.memberedit

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import au.com.branetro.R
import com.branetro.helper.Event
import com.branetro.helper.ProfilePhotoHelper
import com.branetro.model.SharedParentInvitation
import com.branetro.model.ZoneMember
import com.branetro.network.CompletionError
import com.branetro.network.Result
import com.branetro.network.model.ZoneAgeGroupProfileDto
import com.branetro.repository.ParentRepository
import com.branetro.repository.SharedParentRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import java.io.File

/**
 * The context is used for the content resolver, for profile photo storage and for building the
 * fallback error in sendParentInvitation.
 */
class MemberEditFragmentViewModel(
    @SuppressLint("StaticFieldLeak") val context: Context,
    private val parentRepository: ParentRepository,
    private val sharedParentRepository: SharedParentRepository
) : ViewModel() {

    /**
     * Assigned only by the two initialise methods; reading it before either has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var member: ZoneMember
    /**
     * True only after initialiseForNewMember; it hides the time zone, borrow-with-PIN and remove
     * options and makes sendParentInvitation refuse to send.
     */
    var isNew = false
        private set

    val availableOptions = MutableLiveData<MemberEditFragment.AvailableOptions>()
    val profileImage = MutableLiveData<Bitmap?>(null)
    val pin = MutableLiveData<String?>()
    val sharedParentInvitations = MutableLiveData<List<SharedParentInvitation>>(listOf())
    val sleepTime = MutableLiveData<LocalTime?>(null)
    val groupProfile = MutableLiveData<ZoneAgeGroupProfileDto?>()
    val dateOfBirth = MutableLiveData<LocalDate?>(null)
    val inProgress = MutableLiveData<Pair<Int?, Int>?>(null) // Messages resource ids to display in the progress indicator
    val lastError = MutableLiveData<Event<CompletionError>>()
    val snackBarMessage = MutableLiveData<Event<Int>>() // String resource id of message to display in snack-bar
    val finishActivity = MutableLiveData<Event<Int>>() // Int indicates result code

    /**
     * Set only after a new image has been scaled and published, and never cleared here;
     * updateMember checks it so an untouched photo is not rewritten.
     */
    var profileImageIsDirty = false

    /**
     * Fetches the member's open invitations, converts them against the member's shared zones,
     * publishes the list only on success and reduces the value to Unit, so callers learn only
     * whether it worked; on error the previous list stays shown.
     */
    private suspend fun updateSharedParentInvitations(): Result<Unit> {
        val invitations = when (val result = sharedParentRepository.getOpenInvitationsForMember(member.id)) {
            is Result.Success -> Result.Success(SharedParentInvitation.fromDtoModels(member.getSharedZones(), result.value))
            is Result.Error -> result
        }
        if (invitations is Result.Success) sharedParentInvitations.value = invitations.value
        val result: Result<Unit> = when (invitations) {
            is Result.Success -> Result.Success(Unit)
            is Result.Error -> invitations
        }
        return result
    }

    /**
     * Copies the member's stored values into the LiveData fields so the form starts from them; a
     * blank PIN becomes null, so the form sees no PIN set.
     */
    fun initialiseForEdit(member: ZoneMember) {
        this.member = member
        this.isNew = false

        pin.value = member.pin?.takeIf { it.isNotBlank() }
        sleepTime.value = member.sleepTime

        dateOfBirth.value = member.dateOfBirth

        // The photo is read on the IO dispatcher and posted on the main dispatcher; until it
        // arrives profileImage keeps whatever it held before.
        viewModelScope.launch {
            profileImage.value = withContext(Dispatchers.IO) {
                member.getProfilePhoto(context)
            }
        }
        // Invitations are fetched only for non-parents, which matches the sharedParents option
        // never being offered for parents.
        if (!member.isParent) {
            viewModelScope.launch {
                updateSharedParentInvitations()
            }
        }

        // This lookup runs synchronously and does not wait for the coroutines launched above.
        groupProfile.value = parentRepository.findProfileByIdOrName(
            member.groupProfileId,
            member.groupProfileName
        )

        // Must come after member is assigned, because every flag reads it.
        setAvailableOptions()
    }

    fun initialiseForNewMember(isParent: Boolean) {
        // A member created here is never the zone owner, so removeFromFamily's owner check only
        // matters when editing.
        this.member = ZoneMember().apply {
            this.isParent = isParent
            this.isZoneOwner = false
        }
        this.isNew = true
        profileImage.value = null
        pin.value = null
        groupProfile.value = null
        dateOfBirth.value = null

        setAvailableOptions()
    }

    /**
     * Derives which form sections to show from isNew, the member's flags and the subscription
     * type. For example, a new non-parent outside insights gets dateOfBirth, sharedParents and
     * sleepTime true but timeZone, borrowWithPin and removeFromFamily false, because those need a
     * saved member.
     */
    private fun setAvailableOptions() {
        availableOptions.value = MemberEditFragment.AvailableOptions(
            dateOfBirth = !member.isParent,
            email = member.isParent,
            timeZone = !isNew,
            school = member.getSchools().isNotEmpty(),
            sharedParents = if (parentRepository.isInsights) {
                // Parents can't make a non-parent into a parent in insights subscription
                false
            } else {
                !member.isParent
            },
            ageProfile = !parentRepository.isInsights,
            sleepTime = if (parentRepository.isInsights) {
                false
            } else {
                !member.isParent && isNew
            },
            borrowWithPin = !isNew && member.canManage && !member.isParent,
            removeFromFamily = !isNew && !member.isZoneOwner && member.id != parentRepository.loggedInUserId
        )
    }

    /**
     * Scales on the IO dispatcher and marks the image dirty only after it is published, so a save
     * started in between still sees the old state.
     */
    fun setNewProfileImage(bitmap: Bitmap?) {
        viewModelScope.launch {
            profileImage.value = withContext(Dispatchers.IO) {
                ProfilePhotoHelper.scaleDown(bitmap)
            }
            profileImageIsDirty = true
        }
    }

    /**
     * Copies the picked content into a temp file because BitmapFactory.decodeFile and
     * ExifInterface are both used here with a file path, then rotates the decoded bitmap by the
     * file's EXIF orientation attribute, which is ORIENTATION_UNDEFINED when the tag is absent.
     */
    suspend fun importProfileImage(uri: Uri?) {
        val bitmap = withContext(Dispatchers.IO) {
            val file = File.createTempFile("photo", null)
            try {
                context.contentResolver
                    .openInputStream(uri)
                    ?.use { inputStream ->
                        file
                            .outputStream()
                            .use { inputStream.copyTo(it) }
                    }
                    ?: throw IllegalStateException("InputStream is null")

                val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                val orientationDegress = ExifInterface(file.absolutePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED
                )

                ProfilePhotoHelper.rotateBitmap(bitmap, orientationDegress)
            } finally {
                // Runs even when copying or decoding throws, so the temp file does not outlive the
                // call.
                file.delete()
            }
        }

        // The scaling is launched separately, so this function returns before profileImage is
        // updated.
        viewModelScope.launch {
            profileImage.value = withContext(Dispatchers.IO) {
                ProfilePhotoHelper.scaleDown(bitmap)
            }
            profileImageIsDirty = true
        }
    }

    fun setPin(newPin: String?) {
        pin.value = newPin
    }

    fun setSleepTime(hour: Int, minute: Int) {
        sleepTime.value = roundTime(hour, minute)
    }

    /**
     * Rounds to the nearest quarter hour: 10:08 becomes 10:15, 10:37 becomes 10:30 and 23:55 rolls
     * to hour 24, which the return wraps to 00:00.
     */
    private fun roundTime(
        hourOfDay: Int,
        minuteOfHour: Int
    ): LocalTime {
        val (newHourOfDay, newMinuteOfHour) = when (minuteOfHour) {
            in 0..7 -> hourOfDay to 0
            in 8..22 -> hourOfDay to 15
            in 23..37 -> hourOfDay to 30
            in 38..52 -> hourOfDay to 45
            else -> hourOfDay + 1 to 0
        }
        // For hours 0 to 23, hour 24 can only come from minutes 53 to 59 of hour 23.
        return LocalTime(if (newHourOfDay < 24) newHourOfDay else 0, newMinuteOfHour)
    }

    /**
     * Sends only for a saved member with a non-blank id; otherwise it returns
     * Result.error(context) without calling the repository. The work runs in viewModelScope and is
     * awaited, so this method posts the snack-bar or error event itself as well as returning the
     * result to the caller.
     */
    suspend fun sendParentInvitation(email: String?): Result<Unit> {
        val id = member.id
        if (!isNew && id.isNotBlank()) {
            return viewModelScope.async {
                val invitationResult = when (val result = sharedParentRepository.sendInvitation(member.id, email)) {
                    is Result.Success -> {
                        // Wait before reloading the open invitations
                        delay(1500L)
                        Result.Success(updateSharedParentInvitations())
                    }
                    is Result.Error -> result
                }
                val result: Result<Unit> = when (invitationResult) {
                    is Result.Success -> Result.Success(Unit)
                    is Result.Error -> invitationResult
                }
                if (result is Result.Success)
                    snackBarMessage.value = Event(R.string.invite_sent)
                if (result is Result.Error)
                    lastError.value = Event(result.error)
                result
            }.await()
        }
        return Result.error(context)
    }

    fun removeSharedParent(zoneId: String, memberId: String) {
        viewModelScope.launch {
            // The first slot is null, so only the please-wait message is shown.
            inProgress.value = null to R.string.please_wait
            try {
                val result = sharedParentRepository.removeSharedParent(zoneId, memberId)
                if (result is Result.Success) {
                    // On success the member is reloaded and the invitation list refreshed before
                    // the confirmation message is posted.
                    parentRepository.retrieveMember(memberId)
                    updateSharedParentInvitations()
                    snackBarMessage.value = Event(R.string.parent_removed)
                }
                if (result is Result.Error)
                    lastError.value = Event(result.error)
            } finally {
                inProgress.value = null
            }
        }
    }

    fun withdrawInvitation(userId: String, invitationId: String) {
        viewModelScope.launch {
            inProgress.value = null to R.string.please_wait
            try {
                val withdrawResult = sharedParentRepository.withdrawInvitation(userId, invitationId)
                // Each step runs only if the previous one succeeded, so a failed withdrawal skips
                // the reload and refresh and its error is the one reported; success posts no
                // snack-bar.
                val memberResult = when (withdrawResult) {
                    is Result.Success -> Result.Success(parentRepository.retrieveMember(userId))
                    is Result.Error -> withdrawResult
                }
                val result = when (memberResult) {
                    is Result.Success -> Result.Success(updateSharedParentInvitations())
                    is Result.Error -> memberResult
                }
                if (result is Result.Error)
                    lastError.value = Event(result.error)
            } finally {
                inProgress.value = null
            }
        }
    }

    /**
     * Creates from the member passed in rather than the stored one, then saves any chosen photo on
     * the member that the repository returns.
     */
    fun createMember(member: ZoneMember) {
        viewModelScope.launch {
            inProgress.value = R.string.creating to R.string.please_wait
            try {
                val result = parentRepository.createMember(member)
                if (result is Result.Success) {
                    profileImage.value?.let { result.value.setProfilePhoto(context, it) }
                    finishActivity.value = Event(Activity.RESULT_OK)
                }
                if (result is Result.Error)
                    lastError.value = Event(result.error)
            } finally {
                inProgress.value = null
            }
        }
    }

    fun updateMember(
        firstName: String,
        lastName: String,
        email: String?,
        phone: String?,
        timeZoneName: String
    ) {
        viewModelScope.launch {
            inProgress.value = R.string.updating to R.string.please_wait

            // These values are read once, before the first suspension, so edits made while the
            // save is in flight are not sent.
            val localPin = pin.value
            // A cleared age profile is sent as an empty id.
            val groupProfileId = groupProfile.value?.id.orEmpty()
            val dateOfBirth = dateOfBirth.value
            try {
                // The time zone name is resolved to an id before the update call.
                val timeZoneId = parentRepository.getTimeZoneId(timeZoneName)

                val result = parentRepository.updateMember(
                    member,
                    firstName,
                    lastName,
                    dateOfBirth,
                    email,
                    phone,
                    timeZoneId
                )

                // The PIN, age profile and photo are written only after the main update succeeds,
                // and each only when it differs from the member's stored value or the image is
                // dirty.
                if (result is Result.Success) {
                    if (localPin != member.pin)
                        parentRepository.updatePin(member.id, localPin)
                    if (member.groupProfileId != groupProfileId)
                        parentRepository.memberManager.updateGroupProfile(member, groupProfileId)

                    if (profileImageIsDirty) {
                        val image = profileImage.value
                        // A dirty but null image removes the stored photo instead of saving one.
                        if (image != null)
                            member.setProfilePhoto(context, image)
                        else
                            member.removeProfilePhoto(context)
                    }

                    finishActivity.value = Event(Activity.RESULT_OK)
                }
                if (result is Result.Error)
                    lastError.value = Event(result.error)
            } finally {
                inProgress.value = null
            }
        }
    }

    fun removeMember() {
        viewModelScope.launch {
            inProgress.value = R.string.removing to R.string.please_wait
            try {
                val result = parentRepository.removeMember(member)
                if (result is Result.Success)
                    // Activity.RESULT_FIRST_USER lets the caller tell a removal apart from an edit,
                    // which finishes with RESULT_OK.
                    finishActivity.value = Event(Activity.RESULT_FIRST_USER)
                // An error keeps the screen open and is posted to lastError.
                if (result is Result.Error)
                    lastError.value = Event(result.error)
            } finally {
                inProgress.value = null
            }
        }
    }
}
