/*
 * Shows a device's MAC, VPN IP and IMEI in DeviceDetail rows from a serialized ZoneDevice passed
 * in the arguments, and opens the support centre portal when the summary title is tapped. The
 * device is read and the rows refilled on every resume.
 */
package com.branetro.ui.devices

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView

import au.com.branetro.R

import com.branetro.analytics.AnalyticsScreen
import com.branetro.model.WebUrlKey
import com.branetro.model.ZoneDevice
import com.branetro.view.ChildFragment

class DeviceDetailTroubleshootingFragment :
    ChildFragment(R.layout.fragment_device_detail_troubleshooting) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.device_detail_summary_title).setOnClickListener {
            showSupportPage()
        }
    }

    override fun onResume() {
        super.onResume()

        // Missing or wrongly typed arguments throw instead of showing an empty screen; the as?
        // cast turns a mismatch into null so the elvis reaches the throw.
        val zoneDevice = arguments?.getSerializable("device_state") as? ZoneDevice
                ?: throw IllegalArgumentException("DeviceDetailTroubleshootingFragment expects a DeviceDetailModel in the arguments")

        updateUi(zoneDevice)
    }

    override fun getAnalyticsScreen() = AnalyticsScreen.DEVICE_DETAILS_TROUBLESHOOTING

    private fun updateUi(zoneDevice: ZoneDevice) {
        // A null MAC is shown as an empty row, while an empty or null VPN IP or IMEI shows the
        // unknown string.
        requireView().findViewById<DeviceDetail>(R.id.device_detail_device_mac).text = zoneDevice.mac ?: ""
        if (zoneDevice.vpnIp.isNullOrEmpty()) {
            requireView().findViewById<DeviceDetail>(R.id.device_detail_device_vpn_ip).text = getString(R.string.unknown)
        } else {
            requireView().findViewById<DeviceDetail>(R.id.device_detail_device_vpn_ip).text = zoneDevice.vpnIp!!
        }
        if (zoneDevice.imei.isNullOrEmpty()) {
            requireView().findViewById<DeviceDetail>(R.id.device_detail_device_imei).text = getString(R.string.unknown)
        } else {
            requireView().findViewById<DeviceDetail>(R.id.device_detail_device_imei).text = zoneDevice.imei
        }
    }

    override fun getTitle(context: Context) = context.getString(R.string.troubleshooting_capitalized)

    private fun showSupportPage() {
        val key = WebUrlKey.SUPPORT_CENTRE
        showProgressDialog("", R.string.please_wait)
        // The callback's second value is ignored; the dialog shown before the call is dismissed
        // first, then a null url falls back to a fixed address so the tap still opens a page.
        parentRepository.getWebUrl(key) { url, _ ->
            dismissProgressDialog()
            if (url != null) {
                pushPortalFragment(
                    key,
                    getString(R.string.support_centre),
                    url,
                    false
                )
            } else {
                // No URL from the repository: fall back to a fixed support page
                pushPortalFragment(
                    key,
                    getString(R.string.support_centre),
                    "https://portal.vendor.example/#support",
                    false
                )
            }
        }
    }
}
