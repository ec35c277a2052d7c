/*
 * Builds the grouped list of owner cells for the edit-owner screen and records the owner the user
 * picks. A liveData block loads the owners from DeviceEditRepository when the list is first
 * observed. Transformations.map then turns them into header and selector cells. Picking an owner
 * logs a click event and writes the owner into the repository's deviceOwner field, which the
 * repository later compares with the stored device.
 */
package com.branetro.ui.devices

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import au.com.branetro.R
import com.branetro.analytics.EventLogger

class DeviceEditOwnerViewModel(
    private val eventLogger: EventLogger,
    private val deviceEditRepository: DeviceEditRepository,
) : ViewModel() {
    /**
     * Each selector's selected flag is worked out once, when the cells are built. It reflects the
     * repository's owner at load time, and ownerClicked does not refresh it.
     */
    val cellsToShow: LiveData<List<DeviceCellType>> = Transformations.map(liveData(viewModelScope.coroutineContext) {
        emit(deviceEditRepository.getDeviceOwners())
    }) {
        generateCells(it)
    }

    enum class ClickId(val eventName: String) {
        OWNER_CLICKED("user_action_device_owner_selected"),
    }

    // Groups owners into parents, children and guests, each under its own header
    private fun generateCells(deviceOwners: List<DeviceOwner>): List<DeviceCellType> {
        val cells: MutableList<DeviceCellType> = mutableListOf()
        // The guest flag wins over isParent: an owner with both set appears only among guests. An
        // empty group gets no header. For one parent, one child and one guest the result is six
        // cells, with a header before each owner.
        val parents = deviceOwners.filter { it.isParent && !it.isGuest }
        if (parents.isNotEmpty()) {
            cells.add(DeviceCellType.Header(R.string.parents))
            cells.addAll(parents.map {
                DeviceCellType.DeviceOwnerSelector(
                    it,
                    deviceEditRepository.isThisTheCurrentOwner(it)
                )
            })
        }
        val children = deviceOwners.filter { !it.isParent && !it.isGuest }
        if (children.isNotEmpty()) {
            cells.add(DeviceCellType.Header(R.string.children))
            cells.addAll(children.map {
                DeviceCellType.DeviceOwnerSelector(
                    it,
                    deviceEditRepository.isThisTheCurrentOwner(it)
                )
            })
        }
        val guests = deviceOwners.filter { it.isGuest }
        if (guests.isNotEmpty()) {
            cells.add(DeviceCellType.Header(R.string.guest))
            cells.addAll(guests.map {
                DeviceCellType.DeviceOwnerSelector(
                    it,
                    deviceEditRepository.isThisTheCurrentOwner(it)
                )
            })
        }
        return cells
    }

    fun ownerClicked(deviceOwner: DeviceOwner) {
        eventLogger.sendClickEvent(ClickId.OWNER_CLICKED.eventName)
        deviceEditRepository.deviceOwner = deviceOwner
    }
}
