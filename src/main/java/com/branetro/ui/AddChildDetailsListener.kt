/*
 * Host callbacks that end the add-child step, with a created child or a skip.
 */
package com.branetro.ui

import com.branetro.network.model.UserDetailDto

interface AddChildDetailsListener {
    fun onAddChildComplete(child: UserDetailDto)
    fun onSkipAddingChild()
}
