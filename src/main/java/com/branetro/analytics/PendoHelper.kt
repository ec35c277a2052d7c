/*
 * Debounces updates to the Pendo visitor. Each public entry point cancels any task still waiting
 * and schedules a new one on a single shared daemon Timer 2000 ms later, so within a burst of
 * calls only the last one reaches Pendo. The child path builds visitor and account maps from a
 * DeviceRepository, and the parent path builds them from a ParentRepository. Both start from the
 * device fields in getCommonVisitorMetaData and then call Pendo.switchVisitor. The one
 * pending-task field is shared state that every entry point reads and replaces.
 */
package com.branetro.analytics

import android.os.Build
import android.util.Log
import com.branetro.app.App
import com.branetro.helper.DeviceInfo
import com.branetro.repository.DeviceRepository
import com.branetro.repository.ParentRepository
import com.google.gson.annotations.SerializedName
import java.util.Timer
import java.util.TimerTask
import sdk.pendo.io.Pendo

class PendoHelper {
    companion object {
        val TAG = PendoHelper::class.java.simpleName
        /**
         * Holds the most recently scheduled task so the next request can cancel it; it is not
         * reset after the task runs, and cancelling a task that already ran has no effect.
         */
        private var pendingWorkItem: TimerTask? = null
        private val updateDelayInMilliSeconds: Long = 2000L
        /**
         * Created as a daemon, so its one background thread does not keep the process alive;
         * scheduled tasks run there one at a time.
         */
        private val timer = Timer(true)

        /**
         * Debounce example: clearVisitor at t=0 followed by setPendoParametersForParent at t=1000
         * ms cancels the clear, and only the parent update runs, at t=3000 ms.
         */
        internal fun clearVisitor() {
            clearPendingWorkItemIfNeeded()

            pendingWorkItem = object : TimerTask() {
                override fun run() {
                    Pendo.clearVisitor()
                }
            }
            // All requests share one Timer, so the task runs on that Timer's background thread,
            // not the caller's.
            timer.schedule(pendingWorkItem, updateDelayInMilliSeconds)
        }

        internal fun setPendoParametersForChild(deviceRepository: DeviceRepository) {
            clearPendingWorkItemIfNeeded()

            // The repository is read when the task runs, not now, so changes made during the 2000
            // ms delay are what Pendo receives.
            pendingWorkItem = getPendoChildTask(deviceRepository)
            timer.schedule(pendingWorkItem, updateDelayInMilliSeconds)
        }

        internal fun setPendoParametersForParent(parentRepository: ParentRepository) {
            clearPendingWorkItemIfNeeded()

            pendingWorkItem = getPendoParentTask(parentRepository)
            timer.schedule(pendingWorkItem, updateDelayInMilliSeconds)
        }

        private fun clearPendingWorkItemIfNeeded() {
            if (pendingWorkItem != null) {
                Log.d(TAG, "Canceling pending pendo update in favour of a new request that was made before the old one had started")
                pendingWorkItem?.cancel()
                pendingWorkItem = null
            }
        }

        private fun getPendoChildTask(repository: DeviceRepository): TimerTask {
            return object : TimerTask() {
                override fun run() {
                    // The device UUID serves as both the visitor id and the device_id field; it
                    // and the primary zone are null when enrolment or device is absent.
                    val visitorId = repository.enrolment?.deviceUuid
                    val accountId = repository.device?.primaryZone

                    val visitorMeta = getCommonVisitorMetaData()

                    visitorMeta[VisitorFieldKeys.device_id.name] = repository.enrolment?.deviceUuid
                    visitorMeta[VisitorFieldKeys.user_full_name.name] = repository.device?.owner?.getDisplayName()

                    val accountMeta = HashMap<String, Any?>()
                    accountMeta[AccountFieldKeys.primary_zone_id.name] = accountId

                    Pendo.switchVisitor(visitorId, accountId, visitorMeta, accountMeta)
                }
            }
        }

        private fun getPendoParentTask(repository: ParentRepository): TimerTask {
            return object : TimerTask() {
                override fun run() {
                    val visitorId = repository.loggedInUserId
                    val accountId = repository.zoneId

                    val visitorMeta = getCommonVisitorMetaData()

                    visitorMeta[VisitorFieldKeys.user_type.name] = "parent"
                    visitorMeta[VisitorFieldKeys.user_id.name] = repository.loggedInUserId

                    // Name, email, country and timezone are added only when the logged-in user is
                    // found among the members; otherwise those keys are left out of the map rather
                    // than set to null.
                    repository.findMember(repository.loggedInUserId)?.let { member ->
                        visitorMeta[VisitorFieldKeys.user_full_name.name] = member.displayName
                        visitorMeta[VisitorFieldKeys.user_email.name] = repository.findMember(repository.loggedInUserId)?.email
                        visitorMeta[VisitorFieldKeys.user_country.name] = repository.findMember(repository.loggedInUserId)?.country
                        visitorMeta[VisitorFieldKeys.user_timezone.name] = repository.findMember(repository.loggedInUserId)?.timeZone
                    }

                    val accountMeta = HashMap<String, Any?>()
                    accountMeta[AccountFieldKeys.primary_zone_id.name] = accountId
                    // Any repository without the insights flag is reported as Premium.
                    accountMeta[AccountFieldKeys.subscription.name] = if (repository.isInsights) "Insights" else "Premium"
                    // Returns null while the live zone member list has no value, and an empty list
                    // when it has no members. Otherwise it concatenates each member's organisation
                    // names in member order, keeping duplicates and treating a null list as empty:
                    // [A], null, [A, B] gives [A, A, B].
                    val organisationNames = fun(): List<String>? {
                        val zoneMembers = repository.liveZoneMembers.value
                        if (zoneMembers == null) {
                            return null
                        }
                        val consolidatedOrganisationNames = ArrayList<String>()
                        for (zoneMember in zoneMembers) {
                            consolidatedOrganisationNames.addAll(zoneMember.getOrganisationNames().orEmpty())
                        }
                        return consolidatedOrganisationNames
                    }.invoke()
                    accountMeta[AccountFieldKeys.organisations_names.name] = organisationNames

                    Pendo.switchVisitor(visitorId, accountId, visitorMeta, accountMeta)
                }
            }
        }

        /**
         * Builds a fresh mutable map on every call, so each task adds its own keys without
         * affecting another's; app_version is a fixed string, not read from the package.
         */
        internal fun getCommonVisitorMetaData(): MutableMap<String, Any?> {
            val braneTroApplication = App.get()
            val info = DeviceInfo(braneTroApplication.applicationContext)

            val visitorMeta = HashMap<String, Any?>()
            visitorMeta[VisitorFieldKeys.app_version.name] = "4.4.0"
            visitorMeta[VisitorFieldKeys.manufacturer.name] = Build.MANUFACTURER
            visitorMeta[VisitorFieldKeys.model.name] = Build.MODEL
            visitorMeta[VisitorFieldKeys.os.name] = info.osVersion
            visitorMeta[VisitorFieldKeys.screen_size.name] = info.screenSize
            return visitorMeta
        }
    }

    /**
     * Map keys come from each constant's name, which matches its SerializedName value, so
     * name-based and Gson-serialized keys agree.
     */
    internal enum class VisitorFieldKeys {
        @SerializedName("app_version")
        app_version,

        @SerializedName("manufacturer")
        manufacturer,

        @SerializedName("model")
        model,

        @SerializedName("os")
        os,

        @SerializedName("screen_size")
        screen_size,

        @SerializedName("user_type")
        user_type,

        @SerializedName("user_id")
        user_id,

        @SerializedName("device_id")
        device_id,

        @SerializedName("user_full_name")
        user_full_name,

        @SerializedName("user_email")
        user_email,

        @SerializedName("user_country")
        user_country,

        @SerializedName("user_timezone")
        user_timezone
    }

    /**
     * Keys for the account map; only the parent path sets subscription and organisations_names.
     */
    internal enum class AccountFieldKeys {
        @SerializedName("primary_zone_id")
        primary_zone_id,

        @SerializedName("subscription")
        subscription,

        @SerializedName("organisations_names")
        organisations_names
    }
}
