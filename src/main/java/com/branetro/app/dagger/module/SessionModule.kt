package com.branetro.app.dagger.module

import android.content.Context

import com.branetro.app.VpnMonitoringService
import com.branetro.helper.ContextResourceProvider
import com.branetro.helper.ResourceProvider
import com.branetro.model.DeviceModel
import com.branetro.repository.ParentRepository
import com.branetro.repository.Preferences
import com.branetro.repository.TodoItemManager
import com.branetro.repository.persistence.DeviceModelPersister
import com.branetro.repository.persistence.Persister

import dagger.Module
import dagger.Provides

@Module
class SessionModule {

    @Provides
    fun provideDeviceModelPersister(preferences: Preferences): Persister<DeviceModel> = DeviceModelPersister(preferences)

    @Provides
    fun provideTodoItemManager(parentRepository: ParentRepository): TodoItemManager = parentRepository.todoItemManager

    @Provides
    fun provideResourceProvider(context: Context): ResourceProvider = ContextResourceProvider(context)

    /**
     * Returns whatever VpnMonitoringService.get() yields instead of letting Dagger construct the
     * service.
     */
    @Provides
    fun provideVpnMonitoringService(): VpnMonitoringService {
        return VpnMonitoringService.get()
    }

}
