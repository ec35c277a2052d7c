// Host stand-in: what a phone's OS gives the app and Robolectric lacks, set up around the app's start.
// Before App starts: the "AndroidKeyStore" (AndroidKeyStoreProvider) and the native library loader
// (SoLoader in its JVM mode: conceal's natives are built for the phone). After: the binding of the
// app's own VPN service (FcvlService), which the OS hands to FilterClientService's bindService.
// Tests and the start command run with @LazyApplication(ON) and start the app through start().
package au.com.branetro.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;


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
        // The binding is registered before App.onCreate binds the service.
        FcvlService vpn = new FcvlService();
        ComponentName name = new ComponentName("au.com.branetro", FcvlService.class.getName());
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        ReflectionHelpers.callInstanceMethod(instrumentation, "setComponentNameAndServiceForBindService",
            ClassParameter.from(ComponentName.class, name), ClassParameter.from(IBinder.class, vpn.onBind(new Intent().setComponent(name))));
        Application app = RuntimeEnvironment.getApplication();
        ServiceController.of(vpn, new Intent(app, FcvlService.class)).create();
        return app;
    }
}
