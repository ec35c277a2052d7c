// Host stand-in: what a phone's OS gives the app and Robolectric lacks, set up around the app's start.
// Before App starts: the "AndroidKeyStore" (AndroidKeyStoreProvider) and the native library loader
// (SoLoader in its JVM mode: conceal's natives are built for the phone); the maps service's factories (MapsHost); Retrofit's Android platform,
// which hands call results to the main thread as on a phone (OkHttp keeps the JVM's). After: the bindings of the
// app's own bound services (FcvlService, StickyService), which the OS hands to bindService; the phone's
// device-admin feature, its Settings screens the app opens, and the install-time permission to ask for
// leaving battery optimisation; the
// starts of the running StickyService (deliverStartedServices), which the OS hands to its onStartCommand;
// other apps the user installs (installApp), each with its launcher activity.
// Tests and the start command run with @LazyApplication(ON) and start the app through start().
package au.com.branetro.host;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.os.IBinder;


import com.branetro.app.StickyService;
import com.branetro.fc.core.FcvlService;
import com.facebook.soloader.SoLoader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.android.controller.ServiceController;

public final class DeviceHost {
    private static StickyService sticky;

    private DeviceHost() {
    }

    /** Starts the app (App.onCreate) on this host and returns it. */
    public static Application start() {
        AndroidKeyStoreProvider.install();
        AndroidKeyStoreProvider.clearCaCertificates();
        SoLoader.setInTestMode();
        retrofitOnMainThread();
        MapsHost.install();
        // App.onCreate binds the VPN service: its binding is registered first.
        FcvlService vpn = new FcvlService();
        Intent vpnIntent = intentFor(FcvlService.class);
        bind(vpnIntent, vpn.onBind(vpnIntent));
        Application app = RuntimeEnvironment.getApplication();
        ServiceController.of(vpn, vpnIntent).create();
        Intent stickyIntent = intentFor(StickyService.class);
        sticky = ServiceController.of(new StickyService(), stickyIntent).create().get();
        bind(stickyIntent, sticky.onBind(stickyIntent));
        phone(app);
        PlayServicesHost.install(app);
        return app;
    }

    /**
     * Retrofit picks its platform once, by the VM's name: on the phone's it calls back on the main
     * thread; on this JVM's it would call back on OkHttp's threads. OkHttp's own platform is settled
     * first, as the JVM's.
     */
    private static void retrofitOnMainThread() {
        okhttp3.internal.platform.Platform.Companion.get();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, DeviceHost.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** What a phone has that the app asks for: device administration, the Settings app's screens, install-time permissions. */
    private static void phone(Application app) {
        ShadowPackageManager pm = Shadow.extract(app.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN, true);
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        pm.addActivityIfNotPresent(settings);
        for (String action : new String[] {Settings.ACTION_SETTINGS, Settings.ACTION_USAGE_ACCESS_SETTINGS,
            Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(settings, filter);
        }
        IntentFilter forPackage = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        forPackage.addAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        forPackage.addCategory(Intent.CATEGORY_DEFAULT);
        forPackage.addDataScheme("package");
        pm.addIntentFilterForActivity(settings, forPackage);
        ((ShadowApplication) Shadow.extract(app)).grantPermissions(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    }

    /** Installs another app with a launcher activity named by its package and the default icon, as the user installs one. */
    public static void installApp(String packageName, String label) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = Shadow.extract(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        pm.setApplicationIcon(packageName, app.getDrawable(android.R.drawable.sym_def_app_icon));
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** Hands the starts of StickyService the app asked for since the last call to its running instance, as the OS does. */
    public static void deliverStartedServices() {
        Intent started;
        while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (sticky != null && intentFor(StickyService.class).getComponent().equals(started.getComponent())) {
                sticky.onStartCommand(started, 0, 1);
            }
        }
    }

    private static Intent intentFor(Class<? extends Service> service) {
        return new Intent().setComponent(new ComponentName("au.com.branetro", service.getName()));
    }

    /** The OS's binding of one of the app's own services: bindService hands over what its onBind returned. */
    static void bind(Intent intent, IBinder binder) {
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        ReflectionHelpers.callInstanceMethod(instrumentation, "setComponentNameAndServiceForBindServiceForIntent",
            ClassParameter.from(Intent.class, intent), ClassParameter.from(ComponentName.class, intent.getComponent()),
            ClassParameter.from(IBinder.class, binder));
    }
}
