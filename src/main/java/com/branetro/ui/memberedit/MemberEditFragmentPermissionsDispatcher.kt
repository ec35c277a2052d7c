/*
 * Guards the member edit fragment's camera and gallery actions behind runtime permissions. Each
 * entry point runs its action at once if every permission it needs is already held, and otherwise
 * requests them with code 0 for the camera or 1 for the gallery. The fragment must pass its
 * permission results to onRequestPermissionsResult, which runs the action if everything was
 * granted. If the request was denied and no rationale can be shown any more, it shows the matching
 * never-ask message instead.
 */
@file:JvmName("MemberEditFragmentPermissionsDispatcher")

package com.branetro.ui.memberedit

import permissions.dispatcher.PermissionUtils

/**
 * Opening the camera needs storage read access as well as the camera.
 */
private val PERMISSION_SHOWCAMERA: Array<String> =
    arrayOf("android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE")

private val PERMISSION_SHOWGALLERY: Array<String> = arrayOf("android.permission.READ_EXTERNAL_STORAGE")

fun MemberEditFragment.showCameraWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_SHOWCAMERA)) {
        showCamera()
    } else {
        requestPermissions(PERMISSION_SHOWCAMERA, 0)
    }
}

fun MemberEditFragment.showGalleryWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_SHOWGALLERY)) {
        showGallery()
    } else {
        requestPermissions(PERMISSION_SHOWGALLERY, 1)
    }
}

// Request code 0 is the camera request, 1 the gallery request
fun MemberEditFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        0 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                showCamera()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SHOWCAMERA)) {
                showNeverAskForCamera()
            }
        }
        1 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                showGallery()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_SHOWGALLERY)) {
                showNeverAskForGallery()
            }
        }
    }
}
