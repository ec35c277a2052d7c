// Host stand-in: Google Play services as a phone has them, which Robolectric lacks. install() puts the
// Play Store and Play services packages on the phone, signed with Google's key (the first of the
// certificates the library itself trusts) at a version newer than the libraries ask for, so that
// GoogleApiAvailability answers that they are available; and has the OS hand play-services-location's
// bindService the location service, through the broker Play services put in front of it. The service
// answers the location-settings check as a phone whose location is on; its other calls do nothing.
package au.com.branetro.host;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;
import com.google.android.gms.internal.location.zzao;
import com.google.android.gms.internal.location.zzaq;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public final class PlayServicesHost {
    private static final String GMS = "com.google.android.gms";

    private PlayServicesHost() {
    }

    public static void install(Application app) {
        Object[] googleCertificates = ReflectionHelpers.getStaticField(
            ReflectionHelpers.loadClass(PlayServicesHost.class.getClassLoader(), "com.google.android.gms.common.zzh"), "zzx");
        Signature google = new Signature((byte[]) ReflectionHelpers.callInstanceMethod(googleCertificates[0], "getBytes"));
        ShadowPackageManager pm = Shadow.extract(app.getPackageManager());
        for (String name : new String[] {"com.android.vending", GMS}) {
            PackageInfo p = new PackageInfo();
            p.packageName = name;
            p.versionCode = 210_000_000;
            p.signatures = new Signature[] {google};
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = name;
            p.applicationInfo.enabled = true;
            pm.installPackage(p);
        }
        IBinder location = service(zzao.class, "com.google.android.gms.location.internal.IGoogleLocationManagerService", (proxy, m, args) -> {
            if (args != null && args.length == 3 && args[0] instanceof LocationSettingsRequest) {
                LocationSettingsStates on = new LocationSettingsStates(true, true, true, true, true, true);
                ((zzaq) args[1]).zza(new LocationSettingsResult(Status.RESULT_SUCCESS, on));
            }
            return MapsHost.defaultFor(m.getReturnType());
        });
        IBinder broker = service(IGmsServiceBroker.class, "com.google.android.gms.common.internal.IGmsServiceBroker", (proxy, m, args) -> {
            ((IGmsCallbacks) args[0]).onPostInitComplete(0, location, null);
            return null;
        });
        DeviceHost.bind(new Intent("com.google.android.location.internal.GoogleLocationManagerService.START").setPackage(GMS), broker);
    }

    /** A service of Play services in this process: a binder whose local interface answers as the handler says. */
    private static IBinder service(Class<? extends IInterface> type, String descriptor, InvocationHandler answers) {
        Binder binder = new Binder();
        IInterface local = (IInterface) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, m, args) -> m.getName().equals("asBinder") ? binder : answers.invoke(proxy, m, args));
        binder.attachInterface(local, descriptor);
        return binder;
    }
}
