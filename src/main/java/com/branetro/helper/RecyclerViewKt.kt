/*
 * Computes a DiffUtil diff between two lists and sends the resulting insert, remove, move and
 * change notifications to this adapter.
 */
package com.branetro.helper

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

fun <T: RecyclerView.ViewHolder, U> RecyclerView.Adapter<T>.applyDiff(
                                            oldList: List<U>,
                                            newList: List<U>,
                                            areItemsTheSame: (old: U, new: U) -> Boolean = { old: U, new: U -> old == new }) {
    DiffUtil.calculateDiff(object : DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            areItemsTheSame(oldList[oldItemPosition], newList[newItemPosition])

        // Contents always compare with equals, so items matched by a custom identity test but
        // unequal are reported as changed.
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition] == newList[newItemPosition]
    }).dispatchUpdatesTo(this)
}
