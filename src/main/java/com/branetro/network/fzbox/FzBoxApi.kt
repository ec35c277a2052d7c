package com.branetro.network.fzbox

import com.branetro.helper.NetworkUtils
import com.branetro.helper.logger.Logger
import com.branetro.repository.Preferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * Probes the FZ box: its probe URL (from Preferences) answers only on the box's own network.
 */
class FzBoxApi(
    private val preferences: Preferences,
    private val networkUtils: NetworkUtils,
    private val logger: Logger
) {
    private val tag = FzBoxApi::class.java.simpleName

    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * BehindBox when the probe URL answers with a 2xx, NotBehindBox when there is no probe URL, the
     * box can't be reached or it answers otherwise, and Unknown when offline or the probe fails
     * some other way.
     */
    suspend fun runFzBoxProbe(): FzBoxProbeResult = withContext(Dispatchers.IO) {
        if (!networkUtils.isConnected()) return@withContext FzBoxProbeResult.Unknown
        val url = preferences.getFzBoxProbeUrl() ?: return@withContext FzBoxProbeResult.NotBehindBox

        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                logger.d(tag, "FzBox probe $url answered ${response.code}")
                if (response.isSuccessful) FzBoxProbeResult.BehindBox else FzBoxProbeResult.NotBehindBox
            }
        } catch (e: UnknownHostException) {
            FzBoxProbeResult.NotBehindBox
        } catch (e: ConnectException) {
            FzBoxProbeResult.NotBehindBox
        } catch (e: IOException) {
            logger.w(e, tag, "FzBox probe failed: ${e.message}")
            FzBoxProbeResult.Unknown
        }
    }
}
