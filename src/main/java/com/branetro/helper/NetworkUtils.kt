/*
 * Answers questions about the device's network: its Wi-Fi MAC address, whether there is an active
 * connection, whether that connection is Wi-Fi, and the current SSID. The connectivity and Wi-Fi
 * system services are fetched lazily on first use and shared by the checks below. Most
 * connectivity checks build on getActiveNetworkInfo, which turns any failure into null, and
 * getWifiSsid first confirms Wi-Fi through activeNetworkIsWifi. The MAC lookup scans the JVM's
 * network interfaces and falls back to a random address on emulators.
 */
package com.branetro.helper

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.text.TextUtils
import com.branetro.helper.logger.Logger
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections
import java.util.Random

class NetworkUtils(val context: Application) {

    /**
     * Null if the service is missing or is not a ConnectivityManager; the safe cast keeps a wrong
     * type from throwing.
     */
    private val connectivityManager: ConnectivityManager? by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    private val wifiManager: WifiManager? by lazy {
        context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    }

    @SuppressLint("HardwareIds")
    fun getMacAddress(): String? {
        var macAddress: String? = null

        // Tries each interface name in order and keeps the first real address; the list holds only
        // wlan0.
        for (netInterface in arrayOf("wlan0")) {
            macAddress = getMacAddress(netInterface)
            if (macAddress != null) {
                break
            }
        }

        if (macAddress == null && DeviceInfo.deviceIsEmulator()) { // If the device is an emulator, and no MAC addresses are returned by interfaces, generate a random one using well known prefix
            macAddress = generateRandomMacAddress()
        }

        return macAddress
    }

    /**
     * Returns MAC address of the given interface name.
     * @param interfaceName name of the interface, e.g. wlan0
     * @return  mac address, or null if none was found
     */
    private fun getMacAddress(interfaceName: String): String? {
        val interfaces: List<NetworkInterface>
        try {
            // Collections.list turns the enumeration into a list so it can be both logged and
            // iterated.
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        } catch (ex: SocketException) {
            Logger.get().e(ex, TAG, "Exception raised while getting network interfaces.")
            return null
        }

        Logger.get().i(TAG, "Network interfaces: $interfaces")
        try {
            for (networkInterface in interfaces) {
                if (networkInterface.name.equals(interfaceName, ignoreCase = true)) {
                    // A SocketException here ends the whole lookup instead of trying later
                    // interfaces. A null address fails the non-null ByteArray type and is caught
                    // by the outer handler, so either way the result is null.
                    val macBytes: ByteArray = try {
                        networkInterface.hardwareAddress
                    } catch (exceptionDueToRestrictedAccessOfAddress: SocketException) {
                        Logger.get().e(exceptionDueToRestrictedAccessOfAddress, TAG, "Exception raised while getting hardware address for network interface $interfaceName")
                        return null
                    }

                    if (macAddressIsFake(macBytes)) {
                        continue // continue iterating since this mac address or the interface is a sham. We have to continue searching for other potentially better mac addresses.
                    }

                    // Each byte becomes two uppercase hex digits joined with colons, so bytes
                    // 0x0A,0x1B,0x2C,0x3D,0x4E,0x5F give 0A:1B:2C:3D:4E:5F. %X formats a negative
                    // Byte as unsigned, so -1 gives FF.
                    val mac = ArrayList<String>()
                    for (b in macBytes) {
                        mac.add(String.format("%02X", b))
                    }
                    return TextUtils.join(":", mac)

                }
            }
        } catch (ex: Exception) {
            Logger.get().e(ex, TAG, "Exception raised while iterating over network interfaces")
        }

        return null
    }

    /**
     * Rejects any address that is not exactly six bytes long. On an emulator only, it also rejects
     * the single fixed pattern listed byte by byte.
     */
    private fun macAddressIsFake(bs: ByteArray): Boolean {
        return bs.size != 6 ||
                bs[0] == 2.toByte() && bs[1] == 0.toByte() && bs[2] == 0.toByte() && bs[3] == 'D'.toByte() && bs[4] == 'U'.toByte() && bs[5] == 'f'.toByte() && DeviceInfo.deviceIsEmulator()
    }

    /**
     * Generates a random MAC address with "00:03:00" as the prefix.
     *
     * @return The generated MAC address
     */
    private fun generateRandomMacAddress(): String {
        // Only three bytes are random; for example 0x1A,0xFF,0x07 yields 00:03:00:1A:FF:07.
        val mac = ByteArray(3)
        Random().nextBytes(mac)
        val macBytes = ArrayList<String>()
        for (b in mac) {
            macBytes.add(String.format("%02X", b))
        }
        return "00:03:00:" + TextUtils.join(":", macBytes)
    }

    /**
     * A missing service and any exception from it both give null, so callers treat them as no
     * network.
     */
    fun getActiveNetworkInfo(): NetworkInfo? {
        return try {
            connectivityManager?.activeNetworkInfo
        } catch (e: Exception) {
            null
        }
    }

    fun getActiveNetworkType(): Int? {
        return getActiveNetworkInfo()?.type
    }

    fun isConnected(): Boolean {
        // Counts as connected only when the info exists and is both available and connected.
        return getActiveNetworkInfo().let {
            it != null && it.isAvailable && it.isConnected
        }
    }


    fun activeNetworkIsWifi(): Boolean {
        return isConnectedToWifiNetwork(getActiveNetworkInfo())
    }

    fun isConnectedToWifiNetwork(networkInfo: NetworkInfo?) : Boolean {
        // Null info gives false; otherwise the network must be connected and of type TYPE_WIFI.
        return networkInfo?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } ?: false
    }

    fun getWifiSsid(): String? {
        // Skips the Wi-Fi manager entirely unless the active network is Wi-Fi.
        if (!activeNetworkIsWifi()) {
            return null
        }

        try {
            val info = wifiManager?.connectionInfo ?: return null

            // strip the surrounding quotes, if any
            val wifiInfoName = info.ssid
            // For example "Home" in quotes becomes Home; a name that lacks either quote is
            // returned unchanged. Any exception while reading it gives null.
            return if (wifiInfoName.startsWith("\"") && wifiInfoName.endsWith("\"")) {
                wifiInfoName.substring(1, wifiInfoName.length - 1)
            } else {
                wifiInfoName
            }
        } catch (e: Exception) {
            return null
        }

    }

    companion object {

        private const val TAG = "ContentValues"

    }

}
