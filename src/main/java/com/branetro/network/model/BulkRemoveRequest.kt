/*
 * Request body that applies one action, COMPLETE or IGNORE, to a list of ids; ids is empty unless
 * the caller passes it.
 */
package com.branetro.network.model

import com.google.gson.annotations.SerializedName

data class BulkRemoveRequest(
    @SerializedName("action")
    val action: Action,
    @SerializedName("ids")
    val ids: List<String> = listOf()
) {

    enum class Action {
        @SerializedName("COMPLETE")
        COMPLETE,

        @SerializedName("IGNORE")
        IGNORE
    }
}
