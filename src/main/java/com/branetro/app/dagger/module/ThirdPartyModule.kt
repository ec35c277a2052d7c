/*
 * Builds single shared instances of third-party library objects for the graph. The network objects
 * chain together: the Logger feeds a LogInterceptor, the interceptor goes into the OkHttpClient,
 * the client backs Picasso's downloader, and ImageLoader wraps Picasso. Gson gets Joda date and
 * time adapters, and the module also exposes the default EventBus and a Firebase-backed analytics
 * adapter.
 */
package com.branetro.app.dagger.module

import android.app.Application
import android.content.Context

import com.branetro.analytics.AnalyticsAdapter
import com.branetro.analytics.FirebaseAdapter
import com.branetro.helper.DateTimeJsonConverter
import com.branetro.helper.ImageLoader
import com.branetro.helper.LocalDateJsonConverter
import com.branetro.helper.LocalTimeJsonConverter
import com.branetro.helper.Time
import com.branetro.helper.logger.Logger
import com.branetro.network.interceptors.LogInterceptor
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso

import dagger.Module
import dagger.Provides

import java.util.concurrent.TimeUnit

import javax.inject.Singleton

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import org.greenrobot.eventbus.EventBus
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.LocalTime

@Module
class ThirdPartyModule {

    /**
     * Only the DateTime adapter depends on the injected Time; the LocalDate and LocalTime
     * converters are created without arguments.
     */
    @Provides
    @Singleton
    fun provideGson(time: Time): Gson = GsonBuilder()
            .registerTypeAdapter(LocalDate::class.java, LocalDateJsonConverter())
            .registerTypeAdapter(LocalTime::class.java, LocalTimeJsonConverter())
            .registerTypeAdapter(DateTime::class.java, DateTimeJsonConverter(time))
            .create()

    @Provides
    @Singleton
    fun provideImageLoader(picasso: Picasso) = ImageLoader(picasso)

    @Provides
    @Singleton
    internal fun provideNetworkLogInterceptor(logger: Logger) = LogInterceptor(logger)

    /**
     * Passing no application interceptors leaves the optional log interceptor as the only one.
     * Picasso also downloads images through this client.
     */
    @Provides
    @Singleton
    internal fun provideNoAuthHttpClient(logInterceptor: LogInterceptor): OkHttpClient {
        return buildHttpClient(emptyList(), logInterceptor)
    }

    @Provides
    @Singleton
    internal fun providePicasso(application: Application, client: OkHttpClient): Picasso {
        val builder = Picasso.Builder(application)
        builder.downloader(OkHttp3Downloader(client))
        return builder.build()
    }

    internal fun buildHttpClient(appInterceptors: List<Interceptor>, logInterceptor: LogInterceptor): OkHttpClient {
        val builder = OkHttpClient.Builder()

        appInterceptors.forEach { builder.addInterceptor(it) }

        // This is checked once, when the singleton client is built, so changing isEnabled later
        // does not add or remove logging.
        if (logInterceptor.isEnabled) {
            builder.addNetworkInterceptor(logInterceptor)
        }

        // Connect and read each time out after 20 seconds; other timeouts keep OkHttp's defaults.
        builder.connectTimeout(20, TimeUnit.SECONDS)
        builder.readTimeout(20, TimeUnit.SECONDS)

        return builder.build()
    }

    @Provides
    @Singleton
    fun provideDefaultEventBus(): EventBus = EventBus.getDefault()

    @Provides
    @Singleton
    fun provideFirebaseAnalytics(context: Context): AnalyticsAdapter = FirebaseAdapter(context)

    companion object

}
