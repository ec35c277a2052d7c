package com.branetro.app

import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Builds HTTP clients whose sockets bypass the filtering VPN: while it is connected they are made
 * by the VPN's protected socket factories, so the app's own calls are not filtered.
 */
class VpnBypassService private constructor() {

    fun createOkHttpClient(): OkHttpClient.Builder {
        val builder = OkHttpClient.Builder()
        val vpnMonitoringService = VpnMonitoringService.get()
        if (vpnMonitoringService.isConnected()) {
            builder.socketFactory(vpnMonitoringService.socketFactory())
            builder.sslSocketFactory(vpnMonitoringService.sslSocketFactory(), defaultTrustManager())
        }
        return builder
    }

    private fun defaultTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    companion object {
        private val singleton = VpnBypassService()

        @JvmStatic
        fun get() = singleton
    }
}
