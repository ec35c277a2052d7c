/*
 * Tracks activities from creation to destruction and derives whether the app is visible, posting
 * AppEnteredForeground or AppEnteredBackground on the default EventBus when that flips. A list
 * keeps activities in creation order for topMostActivity, while a map holds each one's latest
 * lifecycle state for appIsInForeground. Only the lifecycle callbacks change either collection, so
 * answers depend on this instance receiving those callbacks. The shared instance is created
 * lazily, under a lock, by get or initialize.
 */
package com.branetro.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.branetro.helper.logger.Logger
import com.branetro.model.events.AppEnteredBackground
import com.branetro.model.events.AppEnteredForeground
import org.greenrobot.eventbus.EventBus

class ActivityManagerService : Application.ActivityLifecycleCallbacks {
    /**
     * Ordered by creation, not focus: the most recently created activity that is still alive
     * counts as top-most, even if an earlier one is brought back to the front.
     */
    private val activities = ArrayList<Activity>()

    /**
     * Will return the activity that currently sits at the top of the stack OR
     * null if no activity exists.
     */
    val topMostActivity: Activity?
        get() {
            return if (activities.isEmpty()) {
                null
            } else activities[activities.size - 1]
        }

    /**
     * An entry leaves only on destroy, so a stopped activity stays in the map, but with a state
     * that does not count as foreground.
     */
    private val activityStates = LinkedHashMap<Activity, ActivityState>()

    private enum class ActivityState {
        Created,
        Started,
        Resumed,
        Paused,
        Stopped
    }

    fun init() {}

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
        activityStates[activity] = ActivityState.Created

        Logger.get().i("ActivityManagerService", String.format("Activity %s (%s) was created. Activities: %s", activity.javaClass.simpleName, Integer.toHexString(activity.hashCode()), activities))
    }

    override fun onActivityStarted(activity: Activity) {
        Logger.get().i("ActivityManagerService", String.format("Activity %s (%s) started.", activity.javaClass.simpleName, Integer.toHexString(activity.hashCode())))

        // Checked before this activity's state is updated, so the foreground event fires only when
        // no other activity was Started, Resumed or Paused. For example, when moving from A to B,
        // A is still Paused as B starts, so no event is posted.
        val appWasInBackgroundBeforeStarting = appIsInBackground()

        activityStates[activity] = ActivityState.Started

        if (appWasInBackgroundBeforeStarting) {
            onAppEnteredForeground(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        Logger.get().i("ActivityManagerService", String.format("Activity %s (%s) resumed.", activity.javaClass.simpleName, Integer.toHexString(activity.hashCode())))
        activityStates[activity] = ActivityState.Resumed
    }

    override fun onActivityPaused(activity: Activity) {
        Logger.get().i("ActivityManagerService", String.format("Activity %s (%s) paused.", activity.javaClass.simpleName, Integer.toHexString(activity.hashCode())))
        activityStates[activity] = ActivityState.Paused
    }

    override fun onActivityStopped(activity: Activity) {
        Logger.get().i("ActivityManagerService", String.format("Activity %s (%s) stopped.", activity.javaClass.simpleName, Integer.toHexString(activity.hashCode())))

        activityStates[activity] = ActivityState.Stopped

        // Runs after this activity is marked Stopped, so it no longer counts. The background event
        // fires only when it was the last visible activity; when A stops after B resumed, B keeps
        // the app in the foreground.
        val appIsInBackground = appIsInBackground()

        if (appIsInBackground) {
            onAppEnteredBackground(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
        // Removing from both collections keeps them in step, so a destroyed activity can neither
        // hold the app in the foreground nor be returned as top-most.
        activityStates.remove(activity)

        Logger.get().i("ActivityManagerService", String.format("Activity %s (%s) was destroyed. Activities: %s", activity.javaClass.simpleName, Integer.toHexString(activity.hashCode()), activities))
    }

    /**
     * @return true if at least one activity is in the Resumed Paused or Started state. Otherwise, false.
     */

    fun appIsInForeground(): Boolean {
        // Paused still counts as foreground, which covers the gap between one activity pausing and
        // the next starting; an empty map gives false.
        if (activityStates.isNotEmpty()) {
            for ((_, value) in activityStates) {
                when (value) {
                    ActivityState.Resumed,
                    ActivityState.Paused,
                    ActivityState.Started -> return true
                    else -> {
                        // NOOP
                    }
                }
            }
        }
        return false
    }

    fun appIsInBackground(): Boolean {
        return !appIsInForeground()
    }

    // region Pub/Sub

    private fun onAppEnteredForeground(activity: Activity) {
        Logger.get().i("ActivityManagerService", String.format("App entered foreground. Started Activity: %s (%s)", activity.javaClass.simpleName, Integer.toHexString(activity.hashCode())))
        EventBus.getDefault().post(AppEnteredForeground())
    }

    private fun onAppEnteredBackground(activity: Activity) {
        Logger.get().i("ActivityManagerService", String.format("App entered background. Stopped Activity: %s (%s)", activity.javaClass.simpleName, Integer.toHexString(activity.hashCode())))
        EventBus.getDefault().post(AppEnteredBackground())
    }

    // endregion

    // region Singleton

    companion object {
        private var singleton: ActivityManagerService? = null

        @JvmStatic
        fun get(): ActivityManagerService {
            return initialize()
        }

        @JvmStatic
        fun initialize(): ActivityManagerService = synchronized(this) {
            var singleton = singleton
            if (singleton == null) {
                singleton = ActivityManagerService()
                singleton.init()
                this.singleton = singleton
            }
            singleton
        }
    }

    // endregion
}
