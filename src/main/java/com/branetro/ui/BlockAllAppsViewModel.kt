/*
 * Turns the blocking service's set of privileged apps into a list of display cells, with system
 * apps and other apps in separate sections, and passes on the service's all-blocked flag. Cells
 * start empty and are rebuilt on the background dispatcher each time the service's app set
 * changes. Building the view model starts one refresh of that set.
 */
package com.branetro.ui

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import au.com.branetro.R

import com.branetro.app.AppBlockingService
import com.branetro.helper.PrivilegedAppsUtils
import com.branetro.model.PrivilegedApp

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.commons.lang3.StringUtils

/**
 * Lists the device's privileged apps as cells and exposes whether all apps are blocked.
 */
class BlockAllAppsViewModel
/**
 * The dispatcher defaults to Dispatchers.Default, and JvmOverloads lets Java callers leave it out.
 */
@JvmOverloads constructor(
    private val appBlockingService: AppBlockingService,
    private val utils: PrivilegedAppsUtils,
    internal val backgroundDispatcher: CoroutineDispatcher = Dispatchers.Default
) : ViewModel() {

    val allAppsAreBlocked = appBlockingService.allAppsAreBlocked
    val cells: LiveData<List<CellType>>
    val inProgress: LiveData<Boolean>

    init {
        cells = MediatorLiveData<List<CellType>>().apply {
            value = emptyList()
            addSource(appBlockingService.privilegedApps) { privilegedApps ->
                viewModelScope.launch {
                    // The mapping runs on the background dispatcher, and the result is assigned
                    // back in viewModelScope, where setting value is allowed.
                    val cells = withContext(backgroundDispatcher) { appsToCells(privilegedApps) }
                    value = cells
                }
            }
        }
        // Every result of appsToCells holds at least the Header, so this stays true only until the
        // first build finishes.
        inProgress = Transformations.map(cells) { it.isEmpty() }
        viewModelScope.launch {
            appBlockingService.refreshPrivilegedApps()
        }
    }

    fun appsToCells(privilegedApps: Set<PrivilegedApp>): List<CellType> {
        // Apps for which isSystemApp is true go to the first list and all others go to the second.
        val (systemApps, userApps) = privilegedApps.partition(utils::isSystemApp)

        // Only system apps need a name; user apps with a null name are kept, and compareIgnoreCase
        // sorts null names first.
        val visibleSystemApps = systemApps
            .filter { it.name != null }
            .filter(utils::resolve)
            .sortedWith(Comparator { a, b -> StringUtils.compareIgnoreCase(a.name, b.name) })
        val visibleUserApps = userApps
            .filter(utils::resolve)
            .sortedWith(Comparator { a, b -> StringUtils.compareIgnoreCase(a.name, b.name) })

        val newCells = mutableListOf<CellType>(CellType.Header)
        if (visibleSystemApps.isNotEmpty()) {
            newCells += CellType.Title(R.string.system_apps)
            // Only the first app of a section gets no separator, so two system apps A and B give
            // Header, Title, App(A, false), App(B, true).
            visibleSystemApps.forEachIndexed { i, app ->
                newCells += CellType.App(app, i > 0)
            }
        }
        if (visibleUserApps.isNotEmpty()) {
            newCells += CellType.Title(R.string.other_apps)
            visibleUserApps.forEachIndexed { i, app ->
                newCells += CellType.App(app, i > 0)
            }
        }
        return newCells
    }

    // Each cell kind carries the layout that displays it.
    sealed class CellType(@LayoutRes val layoutRes: Int) {
        object Header : CellType(R.layout.apps_header)

        data class Title(@StringRes val stringRes: Int) :
            CellType(R.layout.list_item_separator)

        data class App(val app: PrivilegedApp, val showSeparator: Boolean) :
            CellType(R.layout.list_item_app)
    }
}
