/*
 * Wraps one Gson-mapped flag for the snapshot summary, which defaults to off.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class SnapshotsReportingDto(
    @SerializedName("snapshotSummaryEnabled")
    val snapshotSummaryEnabled: Boolean = false
)
