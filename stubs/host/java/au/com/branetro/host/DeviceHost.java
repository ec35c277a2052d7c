// Host stand-in: what a phone's OS gives the app and Robolectric lacks, set up around the app's start.
// Before App starts: the "AndroidKeyStore" (AndroidKeyStoreProvider) and the native library loader
// (SoLoader in its JVM mode: conceal's natives are built for the phone), the maps service's factories (MapsHost). After: the bindings of the
// app's own bound services (FcvlService, StickyService), which the OS hands to bindService.
// Tests and the start command run with @LazyApplication(ON) and start the app through start().
package au.com.branetro.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;


import com.branetro.app.StickyService;
import com.branetro.fc.core.FcvlService;
import com.facebook.soloader.SoLoader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.android.controller.ServiceController;

public final class DeviceHost {
    private DeviceHost() {
    }

    /** Starts the app (App.onCreate) on this host and returns it. */
    public static Application start() {
        AndroidKeyStoreProvider.install();
        SoLoader.setInTestMode();
        MapsHost.install();
        // App.onCreate binds the VPN service: its binding is registered first.
        FcvlService vpn = new FcvlService();
        Intent vpnIntent = intentFor(FcvlService.class);
        bind(vpnIntent, vpn.onBind(vpnIntent));
        Application app = RuntimeEnvironment.getApplication();
        ServiceController.of(vpn, vpnIntent).create();
        Intent stickyIntent = intentFor(StickyService.class);
        StickyService sticky = ServiceController.of(new StickyService(), stickyIntent).create().get();
        bind(stickyIntent, sticky.onBind(stickyIntent));
        return app;
    }

    private static Intent intentFor(Class<? extends Service> service) {
        return new Intent().setComponent(new ComponentName("au.com.branetro", service.getName()));
    }

    /** The OS's binding of one of the app's own services: bindService hands over what its onBind returned. */
    private static void bind(Intent intent, IBinder binder) {
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        ReflectionHelpers.callInstanceMethod(instrumentation, "setComponentNameAndServiceForBindServiceForIntent",
            ClassParameter.from(Intent.class, intent), ClassParameter.from(ComponentName.class, intent.getComponent()),
            ClassParameter.from(IBinder.class, binder));
    }
}
