/*
 * Generic DiffUtil item callback that treats two items as the same, and unchanged, only when they
 * are equal.
 */
package com.branetro.helper

import androidx.recyclerview.widget.DiffUtil

class DiffUtilCallback<T> : DiffUtil.ItemCallback<T>() {

	override fun areItemsTheSame(oldItem: T, newItem: T): Boolean {
		return oldItem == newItem
	}

	override fun areContentsTheSame(oldItem: T, newItem: T): Boolean {
		return oldItem == newItem
	}

}
