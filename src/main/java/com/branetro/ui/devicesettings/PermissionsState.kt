/*
 * Holds the split permission lists and summary counts that PermissionsViewModel.getState builds
 * for the permissions screen.
 */
package com.branetro.ui.devicesettings

import com.branetro.model.Permission

data class PermissionsState(
  val requiredPermissions: List<Permission>,
  val recommendedPermissions: List<Permission>,
  val allSatisfied: Boolean,
  val allRequiredSatisfied: Boolean,
  val numRecommendedMissing: Int,
  val numRequiredMissing: Int
)
