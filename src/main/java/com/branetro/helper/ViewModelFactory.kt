package com.branetro.helper

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import javax.inject.Provider

/**
 * Simple [ViewModelProvider.Factory] that creates the ViewModel through a [Provider].
 * VM - ViewModel for the factory to create
 */

class ViewModelFactory<VM : ViewModel>
/**
 * Creates a factory backed by the given [Provider].
 *
 * @param provider    [Provider] used to create the ViewModel.
 */
(private val provider: Provider<VM>) : ViewModelProvider.Factory {

    /**
     * modelClass is ignored: every call returns the provider's instance cast to T, so this factory
     * suits only requests for VM's own class.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>) = provider.get() as T

}
