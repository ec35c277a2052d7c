/*
 * Lists resellers by numeric id. findForId returns the constant whose id matches, or null for an
 * id no constant has.
 */
package com.branetro.model

enum class Reseller(
    val id: Int,
    private val bannerImageResId: Int,
    private val bannerBackgroundColorResId: Int
) {
    BCOMMUNICATIONS(1, 0, 0),
    PLDT(2, 0, 0),
    IGNITENET(3, 0, 0),
    MAXIS(4, 0, 0),
    TELKOMSEL(5, 0, 0),
    SOUTHERN_PHONE(6, 0, 0),
    TPO(7, 0, 0);

    companion object {
        fun findForId(id: Int) = values().firstOrNull {
            it.id == id
        }
    }
}
