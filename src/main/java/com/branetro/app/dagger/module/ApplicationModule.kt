/*
 * Exposes the Application given to the constructor, its application context and the device policy
 * manager to the graph, so the module must be created with the Application when the component is
 * built.
 */
package com.branetro.app.dagger.module

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.Context

import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class ApplicationModule(private val application: Application) {

    @Singleton @Provides
    fun provideApplication(): Application = application

    @Singleton @Provides
    fun provideContext(): Context = application.applicationContext

    @Provides
    fun provideDevicePolicyManager(app: Application): DevicePolicyManager {
        return app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    }
}
