/*
 * Maps each web page key to the analytics screen reported for it; several keys share one screen,
 * such as APPS and USER_APPS both mapping to AnalyticsScreen.APPS.
 */
package com.branetro.model

import com.branetro.analytics.AnalyticsScreen

enum class WebUrlKey(val analyticsScreen: AnalyticsScreen) {
  APPS(AnalyticsScreen.APPS),
  USER_APPS(AnalyticsScreen.APPS),
  CONTROLS(AnalyticsScreen.CONTROLS),
  HOME_NETWORK(AnalyticsScreen.HOME_NETWORK),
  USER_CONTROLS(AnalyticsScreen.CONTROLS),
  RED_FLAGS(AnalyticsScreen.RED_FLAGS),
  SERVICES(AnalyticsScreen.SERVICES),
  USAGE(AnalyticsScreen.USAGE),
  USER_USAGE(AnalyticsScreen.USAGE),
  SNAPSHOTS(AnalyticsScreen.SNAPSHOTS),
  SNAPSHOTS_PERIOD(AnalyticsScreen.SNAPSHOTS),
  USER_CALENDAR(AnalyticsScreen.USER_CALENDAR),
  USER_ROUTINES(AnalyticsScreen.USER_ROUTINES),
  USER_ACTIVITY(AnalyticsScreen.USER_ACTIVITY),
  USER_SCHOOL_ACTIVITY(AnalyticsScreen.USER_SCHOOL_ACTIVITY),
  SUBSCRIPTION(AnalyticsScreen.SUBSCRIPTION),
  SUPPORT_CENTRE(AnalyticsScreen.SUPPORT_CENTRE);

  /**
   * Delegates to the analytics screen, so keys that share a screen, like USAGE and USER_USAGE,
   * report the same name.
   */
  val screenName: String
    get() = analyticsScreen.getName()
}
