package com.branetro.helper

import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * A simple [RecyclerView.ViewHolder] implementation that also provides access to the associated item view.
 *
 */

class ViewHolder
/**
 * @param containerView the view associated with this ViewHolder.
 */
(val containerView: View) : RecyclerView.ViewHolder(containerView)
