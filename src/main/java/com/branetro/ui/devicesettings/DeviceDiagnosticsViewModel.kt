/*
 * Builds the cell list for the diagnostics screen. On creation it publishes the local device
 * details followed by a spinner. In `viewModelScope` it fetches remote diagnostics and replaces
 * the spinner with them. Remote groups are sorted and flattened into titles and rows.
 */
package com.branetro.ui.devicesettings

import android.os.Build

import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.branetro.helper.DeviceInfo
import com.branetro.helper.ResourceProvider
import com.branetro.network.mdmapi.dto.DeviceDiagnosticsDto
import com.branetro.repository.DeviceRepository
import com.branetro.ui.devicesettings.DeviceDiagnosticsActivity.CellType

import au.com.branetro.R

import kotlinx.coroutines.launch

class DeviceDiagnosticsViewModel(
        private val deviceInfo: DeviceInfo,
        private val deviceRepository: DeviceRepository,
        private val resourceProvider: ResourceProvider
): ViewModel() {

    val cells = MutableLiveData<List<CellType>>()

    init {
        val staticList = buildStaticList()
        // The spinner stays at the end of the list until the fetch finishes.
        cells.value = staticList + CellType.Spinner
        viewModelScope.launch {
            // The same static list is reused, so the diff sees only the tail change from the
            // spinner to the remote rows.
            cells.value = staticList + fetchRemoteItems()
        }
    }

    private fun getString(@StringRes id: Int, vararg args: Any) = resourceProvider.getString(id, args)

    private fun buildStaticList(): List<CellType> {
        val fullAppVersion = deviceInfo.fullAppVersion
        return listOf(CellType.SectionTitle(resourceProvider.getString(R.string.device_information))) +
            listOf(
                    "Family Zone Connect" to fullAppVersion,
                    getString(R.string.model_name) to Build.MODEL,
                    getString(R.string.platform_version) to deviceInfo.osVersion,
                    getString(R.string.mac_address) to deviceRepository.device?.mac,
                    getString(R.string.vpn_ip_address) to deviceRepository.device?.vpnIp,
                    getString(R.string.device_id) to deviceRepository.enrolment?.deviceUuid
            ).mapIndexed { index, pair -> CellType.Item(pair.first, pair.second, index > 0) }
    }

    private suspend fun fetchRemoteItems(): List<CellType> {
        // A failed fetch yields an empty list, so the spinner is removed and only the static rows
        // remain.
        val displayItems = deviceRepository.retrieveDeviceDiagnostics().getOrNull() ?: emptyList()
        return sortAndFlatten(displayItems)
    }

    // Sorts by order and flattens nested groups into a section title followed by its items
    private fun sortAndFlatten(items: List<DeviceDiagnosticsDto.DisplayItem>): List<CellType> {
        val list = mutableListOf<CellType>()
        // `sortedBy` keeps the original order among items with equal `order`.
        for (item in items.sortedBy { it.order }) {
            // An item with children becomes a title followed by its own sorted children. Because
            // the recursion starts a new empty list, the first child of each group has no top
            // divider. At the top level, for example, the orders [2, 1] produce row 1 without a
            // divider and row 2 with one.
            if (item.items != null) {
                list += CellType.SectionTitle(item.label)
                list += sortAndFlatten(item.items)
            } else
                list += CellType.Item(item.label, item.value, list.isNotEmpty())
        }
        return list
    }
}
