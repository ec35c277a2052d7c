/*
 * Loads permissions from PermissionsService on the view model's coroutine scope and publishes a
 * PermissionsState built from them through LiveData. refreshPermissions passes the current
 * showMissingOnly flag to getState, so a change to that flag shows only after the next refresh.
 */
package com.branetro.ui.devicesettings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.branetro.app.PermissionsService
import com.branetro.model.Permission
import kotlinx.coroutines.launch

class PermissionsViewModel(private val permissionsService: PermissionsService) : ViewModel() {

  private val state = MutableLiveData<PermissionsState>()
  var showMissingOnly: Boolean = false

  internal fun getState() = state

  fun refreshPermissions() {
    viewModelScope.launch {
      val permissions = permissionsService.getPermissionsInBackground()
      state.value = getState(permissions, showMissingOnly)
    }
  }

  /* Splits the permissions into required and recommended ones. In `showMissingOnly` mode only the missing ones are
     kept, plus required ones that still need review.
     Required permissions under review are sorted first by default, and last in `showMissingOnly` mode.
   */
  internal fun getState(
    permissions: List<Permission>, showMissingOnly: Boolean
  ): PermissionsState {
    val requiredPermissions: List<Permission>
    val recommendedPermissions: List<Permission>
    if (showMissingOnly) {
      requiredPermissions = permissions.filter { it.isRequired && (it.isMissing || it.needsReview) }
      recommendedPermissions = permissions.filter { !it.isRequired && it.isMissing }
    } else {
      requiredPermissions = permissions.filter { it.isRequired }
      recommendedPermissions = permissions.filter { !it.isRequired }
    }
    // allSatisfied checks the full input list, while allRequiredSatisfied and the two counts use
    // the lists that may have been filtered. A permission counts as unsatisfied when it is missing
    // or needs review, and one that is both is counted once.
    val allSatisfied = permissions.none { it.needsReview || it.isMissing }
    val allRequiredSatisfied = requiredPermissions.none { it.needsReview || it.isMissing }
    val numRequiredMissing = requiredPermissions.count { it.isMissing || it.needsReview }
    val numRecommendedMissing = recommendedPermissions.count { it.isMissing || it.needsReview }
    // sortedBy is stable, so permissions with equal keys keep their input order. For example, in
    // default mode the keys 1, 0, 1 put the isReview permission first, followed by the other two
    // in their original order.
    val requiredPermissionsSortedForReview = requiredPermissions.sortedBy { if (it.isReview) if (showMissingOnly) 2 else 0 else 1 }
    return PermissionsState(
      requiredPermissionsSortedForReview, recommendedPermissions, allSatisfied, allRequiredSatisfied, numRecommendedMissing, numRequiredMissing
    )
  }

}
