/*
 * Holds a tutorial's name, skippable flag and pages, with bounds-checked page lookup and an asset
 * file name derived from the name.
 */
package com.branetro.model

import com.google.gson.annotations.SerializedName

data class Tutorial (
    @SerializedName(value = "name") val name: String = "",
    @SerializedName(value = "skippable") val isSkippable: Boolean = false,
    @SerializedName(value = "pages") private val pages: List<Page> = emptyList()) {

        fun getPage(page: Int): Page {
            // Valid indexes run from 0 to pages() - 1, so with no pages every call throws
            // IllegalArgumentException.
            require (page >= 0 && page < pages.size) { "Page index " + page + " out of range" }
            return pages[page]
        }

        fun pages(): Int {
            return pages.size
        }

        /**
         * A tutorial named intro gives intro.json.
         */
        val assetFileName: String get() = "$name.json"

        data class Page (
            @SerializedName(value = "name") val name: String = "",
            @SerializedName(value = "startFrame") val startFrame: Int = 0,
            @SerializedName(value = "endFrame") val endFrame: Int = 0)

        companion object
    }
