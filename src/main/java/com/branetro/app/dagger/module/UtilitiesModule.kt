/*
 * Binds Logger to Logger.get(), which is called anew on each request because the provider is
 * unscoped.
 */
package com.branetro.app.dagger.module

import com.branetro.helper.logger.Logger

import dagger.Module
import dagger.Provides

@Module
class UtilitiesModule {

    @Provides
    fun provideLogger() : Logger {
        return Logger.get()
    }

}
