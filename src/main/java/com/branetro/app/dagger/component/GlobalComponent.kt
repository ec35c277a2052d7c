/*
 * Declares the application-wide Dagger component. It is assembled from ApplicationModule,
 * ThirdPartyModule and UtilitiesModule, and its @Singleton bindings live as long as the built
 * component instance. Provision properties hand out shared objects and view-model factories
 * directly. Each inject method fills the @Inject members of an object created elsewhere, such as
 * the App, services, a receiver, activities, fragments and two helpers. A target must call its
 * inject method before it reads any injected field.
 */
package com.branetro.app.dagger.component

import au.com.branetro.services.WindowChangeAccessibilityService

import com.branetro.app.App
import com.branetro.app.FzNotificationChannels
import com.branetro.app.LocationMonitoringService
import com.branetro.app.MessagingService
import com.branetro.app.NotificationActionReceiver
import com.branetro.app.SafeZoneMonitoringService
import com.branetro.app.StickyService
import com.branetro.app.dagger.module.ApplicationModule
import com.branetro.app.dagger.module.ThirdPartyModule
import com.branetro.app.dagger.module.UtilitiesModule
import com.branetro.helper.Billing
import com.branetro.helper.ViewModelFactory
import com.branetro.ui.AddChildDetailsFragment
import com.branetro.ui.AssignDeviceFragment
import com.branetro.ui.BaseActivity
import com.branetro.ui.BaseFragment
import com.branetro.ui.BlockAllAppsActivity
import com.branetro.ui.CreateGuestFragment
import com.branetro.ui.MainActivityDevice
import com.branetro.ui.MainActivityDeviceViewModel
import com.branetro.ui.biometricauth.BiometricAuth
import com.branetro.ui.biometricauth.BiometricAuthActivity
import com.branetro.ui.changecontrol.ChangeControlFragment
import com.branetro.ui.devices.DeviceDetailViewModel
import com.branetro.ui.devices.DeviceEditOwnerViewModel
import com.branetro.ui.devices.DeviceEditTypeViewModel
import com.branetro.ui.devices.DeviceEditViewModel
import com.branetro.ui.devices.DeviceListViewModel
import com.branetro.ui.devicesettings.DeviceDiagnosticsViewModel
import com.branetro.ui.devicesettings.PermissionsViewModel
import com.branetro.ui.memberedit.MemberEditFragment
import com.branetro.ui.todo.TodoDetailViewModel

import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(
    modules = [
        ApplicationModule::class,
        ThirdPartyModule::class,
        UtilitiesModule::class
    ]
)
interface GlobalComponent {
    // App Root
    fun inject(target: App)

    val safeZoneMonitoringService: SafeZoneMonitoringService
    /**
     * Despite the property name, this supplies the factory for MainActivityDeviceViewModel.
     */
    val welcomeViewModelFactory: ViewModelFactory<MainActivityDeviceViewModel>

    // Utilities
    val fzNotificationChannels: FzNotificationChannels

    // Device
    val deviceListViewModelFactory: ViewModelFactory<DeviceListViewModel>
    val deviceDetailViewModelFactory: ViewModelFactory<DeviceDetailViewModel>
    /**
     * This property and the next return view-model factories even though their names omit the word
     * factory.
     */
    val permissionsViewModel: ViewModelFactory<PermissionsViewModel>
    val deviceDiagnosticsViewModel: ViewModelFactory<DeviceDiagnosticsViewModel>
    val deviceEditViewModelFactory: ViewModelFactory<DeviceEditViewModel>
    val deviceEditOwnerViewModelFactory: ViewModelFactory<DeviceEditOwnerViewModel>
    val deviceEditTypeViewModelFactory: ViewModelFactory<DeviceEditTypeViewModel>

    // Todo
    val todoDetailViewModelFactory: ViewModelFactory<TodoDetailViewModel>

    // Services
    fun inject(target: LocationMonitoringService)
    /**
     * The accessibility service lives in another package but is injected from this same graph.
     */
    fun inject(target: WindowChangeAccessibilityService)
    fun inject(target: StickyService)
    fun inject(target: NotificationActionReceiver)

    // Messaging
    fun inject(target: MessagingService)

    // View
    fun inject(target: BaseActivity)
    /**
     * MainActivityDevice has its own method because injecting through BaseActivity would skip
     * fields declared in MainActivityDevice itself.
     */
    fun inject(target: MainActivityDevice)
    /**
     * Dagger injects by the declared parameter type, so this fills only members declared in
     * BaseFragment and its superclasses. Fragments that declare their own injected fields need the
     * specific methods below.
     */
    fun inject(target: BaseFragment)
    fun inject(target: BlockAllAppsActivity)
    fun inject(target: BiometricAuthActivity)

    // Member
    fun inject(target: MemberEditFragment)

    // Fragments
    fun inject(target: AddChildDetailsFragment)
    fun inject(target: AssignDeviceFragment)
    fun inject(target: ChangeControlFragment)
    fun inject(target: CreateGuestFragment)

    // Helpers
    fun inject(target: Billing)
    fun inject(target: BiometricAuth)
}
