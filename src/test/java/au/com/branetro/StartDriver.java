/*
 * The start driver (the phone's part of the README's start command, not a test of the app): starts the
 * stand-in server (stubs/server) on the port of BuildConfig.BACKEND_URL, starts the app from its
 * launcher SplashActivity under Robolectric (App, the manifest's Application), then reads steps from
 * the file -Dbranetro.steps names ("-" reads standard input, which needs -DforkCount=0; /dev/tty
 * reads the terminal):
 *   tap <id-name>        tap "<text>"        type <id-name> <text>        back
 *   tap marker "<title>" (the map's marker with this title or printed position, or a shown info window with this text)
 *   shot <file.png>      wait <milliseconds>  # comment
 *   restart (the app starts again from what it persisted)
 *   legacy-enrolment <mdmId> (the prefs an earlier app version left for the stand-in's legacy enrolment)
 *   event <kind> [args]  (the phone's own event, delivered to the app as the system would; see event())
 *   allow (the user allows the next system request the app makes: the grant is set as the system sets it)
 *   refresh (the user pulls down the refresh layout on screen)
 *   picture <file> (the next camera or gallery request answers with this picture, as the other app would)
 *   biometric success|fail|password (the system's biometric prompt: the sensor knows the finger, or not; or the
 *                        user taps its "use password" button)
 * After the start and after each step it prints the current activity, any shown dialogs, popups (menus) and
 * the biometric prompt, new toasts and intents to other apps, and the texts and map markers on screen. A tap on a view that
 * isn't clickable goes to its nearest clickable parent, as a finger's does; tap "<text>" takes a clickable
 * view before other text with it. A finished activity's result goes to the activity that asked for it when
 * that one is back on top; another app asked for a result answers as a user who backs out of it
 * (RESULT_CANCELED). Once the user has turned the accessibility service on, it is told of each
 * activity of the app that comes on top, as of any window on a phone. Skipped unless -Dbranetro.steps is set.
 */
package au.com.branetro;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.biometrics.BiometricPrompt;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.security.KeyChain;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.branetro.app.App;
import com.branetro.app.LocationMonitoringService;
import com.branetro.app.MessagingService;
import com.branetro.fc.core.FilterRig;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.messaging.RemoteMessage;
import au.com.branetro.services.WindowChangeAccessibilityService;
import com.branetro.ui.MainActivityParent;
import com.branetro.ui.SplashActivity;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executor;

import au.com.branetro.host.AndroidKeyStoreProvider;
import au.com.branetro.host.BrowserEngine;
import au.com.branetro.host.DeviceHost;
import au.com.branetro.host.MapsHost;
import au.com.branetro.host.SocketProtection;
import au.com.branetro.host.TunDevice;
import stubs.server.Backend;
import stubs.server.DnsStandIn;
import stubs.server.StandInServer;
import stubs.server.TlsRedirectStandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {TunDevice.class, SocketProtection.class, BrowserEngine.class, StartDriver.PopupWindowOnScreen.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartDriver {
    private static final long SETTLE_MAX_MS = Long.getLong("branetro.settle.ms", 15000);
    private static final long QUIET_MS = 500;
    private static final long TICK_MS = 20;
    /** What a runtime permission request (the system's permission screen) asks, and the grants its answer holds. */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private static StandInServer server;
    /** The address of the websites the phone's apps open (the stand-in server's, StandInServer.startSites). */
    private static InetAddress sites;

    /** A popup window (a popup menu) goes to the window manager as on a phone, which Robolectric's own shadow skips. */
    @Implements(PopupWindow.class)
    public static class PopupWindowOnScreen {
    }

    /** One activity the driver runs, and the request code it was started with (-1: none). */
    private static final class Running {
        final ActivityController<? extends Activity> controller;
        /** Where its result goes in the activity that asked for it, as Robolectric recorded at its start. */
        final String target;
        final int requestCode;
        /** The activity that asked for a result, which gets it back. */
        final Running requester;
        /** Results handed back to this activity (target, request code, result code, data), delivered when it is on top again (as a phone does). */
        final List<Object[]> results = new ArrayList<>();
        boolean stopped;
        /** In the phone's set-up's task, not the app's (the wizard the set-up started): a clear of the app's task leaves it. */
        boolean setupTask;

        Running(ActivityController<? extends Activity> controller, String target, int requestCode, Running requester) {
            this.controller = controller;
            this.target = target;
            this.requestCode = requestCode;
            this.requester = requester;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final List<Running> stack = new ArrayList<>();
    private int toastsSeen;
    /** The next system request is answered as a user who allows it (the allow step). */
    private boolean allowNext;
    private WindowChangeAccessibilityService accessibility;
    /** The activity the accessibility service last reported in front. */
    private Activity inFront;
    /** The picture the next camera or gallery request answers with (the picture step). */
    private File picture;

    @BeforeClass
    public static void startServer() throws Exception {
        Assume.assumeTrue("set -Dbranetro.steps=<file> to run the start", System.getProperty("branetro.steps") != null);
        URI backend = URI.create(System.getProperty("branetro.backend", "")); // BuildConfig's, which loads after the DNS servers' below
        if (!"127.0.0.1".equals(backend.getHost()) && !"localhost".equals(backend.getHost())) {
            throw new IllegalStateException("BuildConfig.BACKEND_URL is " + BuildConfig.BACKEND_URL
                + ": point it at this machine with -Dbranetro.backend=http://127.0.0.1:PORT/api/");
        }
        server = StandInServer.start(backend.getPort());
        // the filter inspects ports 53, 80 and 443: the DNS stand-in, BuildConfig's DNS servers (set before it
        // loads), answers on 53 of a loopback address of its own (root) each name with the websites' address,
        // another (80 and 443, run), off the filter's whitelist, which holds the DNS servers and the policy host
        sites = FilterRig.loopbackAlias();
        DnsStandIn dns = server.startDns(FilterRig.loopbackAlias(), 53);
        dns.others = List.of(sites);
        System.setProperty("branetro.dns1", dns.address().getHostAddress());
        System.setProperty("branetro.dns2", dns.address().getHostAddress());
        // the filter's TLS redirect (a blocked https name, once the CA certificate is granted) goes to BuildConfig's
        // block page, here the TLS redirect stand-in, whose certificate the platform's trust store holds, as in the
        // filter's tests (a blocked http request's 302 leads to the policy's block page, on the stand-in server)
        TlsRedirectStandIn redirect = TlsRedirectStandIn.start(InetAddress.getLoopbackAddress(), 0);
        System.setProperty("branetro.blockpage", redirect.url());
        redirect.trustedByPlatform();
        if (!BuildConfig.BACKEND_CLIENT_CREDENTIALS.isEmpty()) {
            server.backend.clientCredentials = new String(Base64.getDecoder().decode(BuildConfig.BACKEND_CLIENT_CREDENTIALS), StandardCharsets.UTF_8);
        }
        String seed = System.getProperty("branetro.seed");
        if (seed != null) server.seedFile(seed);
        System.out.println("[start] stand-in server on " + server.baseUrl());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) server.stop();
    }

    @Test
    public void run() throws Exception {
        // here the websites' TLS is the phone's provider (Conscrypt), which Robolectric puts first after
        // startServer; the JDK's own TLS then fails to start
        server.startSites(sites);
        // Robolectric reports each broadcast that no receiver takes on stderr; the phone shows none of it
        PrintStream err = System.err;
        System.setErr(new PrintStream(new FilterOutputStream(err) {
            private final StringBuilder line = new StringBuilder();

            @Override
            public void write(int b) {
                line.append((char) b);
                if (b != '\n') return;
                if (!line.toString().contains("; Matching wrappers: ")) err.print(line);
                line.setLength(0);
            }
        }, true));
        // the phone's "animations off" setting: endless loading animations end at once
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
        // frames come with the clock, as a phone's vsync does: a looping animation (the family list's
        // pulse) would otherwise have Robolectric advance the clock frame after frame without end
        ShadowChoreographer.setPaused(true);
        launch(new Intent(DeviceHost.start(), SplashActivity.class), -1);
        settle();
        print("start");
        String steps = System.getProperty("branetro.steps");
        BufferedReader in = new BufferedReader(new InputStreamReader(
            "-".equals(steps) ? System.in : new FileInputStream(steps), StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String step = line.trim();
            if (step.isEmpty() || step.startsWith("#")) continue;
            try {
                perform(step);
            } catch (RuntimeException e) {
                System.out.println("[start] step failed: " + step + ": " + e);
            }
            settle();
            print(step);
        }
    }

    // Steps

    private void perform(String step) throws Exception {
        String[] parts = step.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        switch (parts[0]) {
            case "tap":
                if (arg.startsWith("marker ")) tapMarker(unquote(arg.substring(7).trim()));
                else tap(arg);
                break;
            case "type": {
                String[] a = arg.split("\\s+", 2);
                type(a[0], a.length > 1 ? unquote(a[1]) : "");
                break;
            }
            case "back":
                back();
                break;
            case "shot":
                shot(arg);
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
                break;
            case "restart":
                restart();
                break;
            case "legacy-enrolment":
                legacyEnrolment(Integer.parseInt(arg));
                break;
            case "event":
                event(arg);
                break;
            case "allow":
                allowNext = true;
                break;
            case "refresh":
                refresh();
                break;
            case "picture":
                picture = new File(arg);
                if (!picture.isFile()) throw new IllegalArgumentException("no picture file " + picture.getAbsolutePath());
                break;
            case "biometric":
                biometric(arg);
                break;
            default:
                throw new IllegalArgumentException("unknown step (tap, type, back, shot, wait, restart, legacy-enrolment, event, allow, refresh, picture, biometric)");
        }
    }

    /** The phone is switched off and on: the app starts again from what it persisted, at its launcher. */
    private void restart() {
        while (!stack.isEmpty()) destroy(stack.remove(stack.size() - 1));
        App app = App.get();
        app.onCreate();
        launch(new Intent(app, SplashActivity.class), -1);
    }

    /** What an earlier version of the app left on the phone for the stand-in's legacy enrolment with this MDM id. */
    private void legacyEnrolment(int mdmId) {
        Backend.Device d = server.backend.legacyEnrolment(mdmId);
        if (d == null) throw new IllegalArgumentException("the stand-in holds no legacy enrolment " + mdmId);
        App.get().preferences.getStore().edit().putInt("device_id", mdmId).putBoolean("is_enrolled", true)
            .putString("device_uuid", d.id).putString("auth_token", d.legacyAuthToken).commit();
    }

    /**
     * The phone's own events, delivered to the app as the system would, then the notifications shown:
     *   boot | screen-off | screen-on                 the broadcasts (the screen also turns off/on)
     *   network wifi <ssid> | network mobile | network none    the active network changes, then its broadcast
     *   foreground <package>[/<activity class>]       a window comes to the front (the accessibility service's event)
     *   push [<key> <value>]                          a push message (Firebase), e.g. push notification {"id":"t1","title":"Hi"}
     *   push-token <token>                            Firebase hands the app a new push token
     *   shortcut <id>                                 the launcher opens the app's published shortcut with this id
     *   link <url>                                    the user taps a link into the app
     *   alarm                                         the next alarm the app set goes off now
     *   location <latitude> <longitude>               the location provider reports a fix to the app's request
     *   notification "<text>"                         the user taps a shown notification's action, or its body, with this text
     *   install <package> <label>                     the user installs a launchable app, then its package-added broadcast
     *   setup-wizard                                  the phone's own first set-up starts the app's wizard (a system app, set-up not complete)
     *                                                 in the set-up's task, which a clear of the app's task leaves; prints the result it gets
     *   dns <name> [<server>]                         an app asks the VPN's DNS server (or this one) through the tunnel; prints the answer
     *   http <url>                                    an app opens the url at the stand-in server's address through the tunnel; prints what came back
     * Services the app starts meanwhile are handed to their running instances (DeviceHost).
     */
    private void event(String arg) throws Exception {
        String[] a = arg.split("\\s+", 2);
        String rest = a.length > 1 ? a[1].trim() : "";
        App app = App.get();
        switch (a[0]) {
            case "boot":
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "screen-off":
            case "screen-on":
                shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(a[0].equals("screen-on"));
                app.sendBroadcast(new Intent(a[0].equals("screen-on") ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
                break;
            case "network": {
                String[] n = rest.split("\\s+", 2);
                boolean wifi = n[0].equals("wifi");
                NetworkInfo info = n[0].equals("none") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
                shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
                WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
                if (wifi) shadowOf(wifiInfo).setSSID(unquote(n[1]));
                shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
                app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                break;
            }
            case "foreground": {
                String[] c = rest.split("/", 2);
                windowInFront(c[0], c.length > 1 ? c[1] : c[0] + ".MainActivity");
                break;
            }
            case "push":
            case "push-token": {
                MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
                if (a[0].equals("push-token")) {
                    service.onNewToken(rest);
                    break;
                }
                RemoteMessage.Builder message = new RemoteMessage.Builder("stand-in@fcm.googleapis.com");
                String[] kv = rest.split("\\s+", 2);
                if (!rest.isEmpty()) message.addData(kv[0], kv.length > 1 ? kv[1] : "");
                service.onMessageReceived(message.build());
                break;
            }
            case "alarm": {
                ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
                ShadowAlarmManager.ScheduledAlarm next = null;
                for (ShadowAlarmManager.ScheduledAlarm s : alarms.getScheduledAlarms()) if (next == null || s.triggerAtTime < next.triggerAtTime) next = s;
                if (next == null) throw new IllegalStateException("no alarm is set");
                System.out.println("[start] the alarm set for " + new java.util.Date(next.triggerAtTime) + " goes off ("
                    + (alarms.getScheduledAlarms().size() - 1) + " more set)");
                alarms.fireAlarm(next);
                break;
            }
            case "location": {
                String[] ll = rest.split("\\s+");
                LocationMonitoringService service = LocationMonitoringService.get();
                if (!(Boolean) ReflectionHelpers.getField(service, "reporting")) throw new IllegalStateException("the app asks for no location updates");
                Location fix = new Location("fused");
                fix.setLatitude(Double.parseDouble(ll[0]));
                fix.setLongitude(Double.parseDouble(ll[1]));
                fix.setAccuracy(10);
                fix.setTime(System.currentTimeMillis());
                LocationCallback callback = ReflectionHelpers.getField(service, "locationCallback");
                callback.onLocationResult(LocationResult.create(java.util.Collections.singletonList(fix)));
                break;
            }
            case "install": {
                String[] p = rest.split("\\s+", 2);
                DeviceHost.installApp(p[0], unquote(p[1]));
                app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", p[0], null)));
                break;
            }
            case "setup-wizard":
                // the phone's own first set-up, on a phone that came with the app: a system app, set-up not complete
                app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
                shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
                Settings.Secure.putInt(app.getContentResolver(), "user_setup_complete", 0);
                int below = stack.size();
                launch(new Intent("android.intent.action.DEVICE_INITIALIZATION_WIZARD"), -1);
                if (stack.size() > below) stack.get(below).setupTask = true;
                break;
            case "notification": {
                String text = unquote(rest);
                PendingIntent tapped = null;
                for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                    if (n.actions != null) for (Notification.Action action : n.actions) if (text.equalsIgnoreCase(String.valueOf(action.title))) tapped = action.actionIntent;
                    CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
                    if (tapped == null && title != null && text.equalsIgnoreCase(title.toString())) tapped = n.contentIntent;
                    if (tapped != null) break;
                }
                if (tapped == null) throw new IllegalArgumentException("no notification shows \"" + text + "\"");
                tapped.send();
                break;
            }
            case "shortcut": { // the launcher starts the shortcut's intents, the first in a new task
                ShortcutInfo shortcut = null;
                for (ShortcutInfo s : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) if (s.getId().equals(rest)) shortcut = s;
                if (shortcut == null) throw new IllegalArgumentException("the app publishes no shortcut " + rest);
                for (Intent i : shortcut.getIntents()) app.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            }
            case "link": { // to the app's activity that declares the link, else to the parent app, which takes the app's links
                Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (app.getPackageManager().resolveActivity(new Intent(link).setPackage(app.getPackageName()), 0) == null) link.setClass(app, MainActivityParent.class);
                app.startActivity(link);
                break;
            }
            case "dns": {
                String[] d = rest.split("\\s+");
                System.out.println("[start] dns " + rest + ": " + AppTraffic.dns(d[0], InetAddress.getByName(d.length > 1 ? d[1] : BuildConfig.DNS_SERVER_1)));
                break;
            }
            case "http":
                System.out.println("[start] http " + rest + ": " + AppTraffic.http(URI.create(rest), sites));
                break;
            default:
                throw new IllegalArgumentException("unknown event (boot, screen-off, screen-on, network, foreground, push, push-token, alarm, location, notification, install, setup-wizard, shortcut, link, dns, http)");
        }
        shadowOf(Looper.getMainLooper()).idle();
        DeviceHost.deliverStartedServices();
        settle();
        DeviceHost.deliverStartedServices();
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            StringBuilder b = new StringBuilder("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE));
            CharSequence body = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (body != null) b.append(" | ").append(body);
            if (n.actions != null) for (Notification.Action action : n.actions) b.append(" [").append(action.title).append(']');
            System.out.println(b);
        }
    }

    /** The accessibility service's report that this window came to the front (one running service, as on a phone). */
    private void windowInFront(String packageName, String className) {
        if (accessibility == null) {
            accessibility = Robolectric.buildService(WindowChangeAccessibilityService.class).create().get();
            ReflectionHelpers.callInstanceMethod(accessibility, "onServiceConnected");
        }
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(packageName);
        e.setClassName(className);
        accessibility.onAccessibilityEvent(e);
    }

    /** An activity of the app came on top: a phone's accessibility service, once turned on, reports the app's own windows too. */
    private boolean reportActivityInFront() {
        Activity shown = top();
        if (shown == inFront) return false;
        inFront = shown;
        if (shown == null || !WindowChangeAccessibilityService.isPermitted(shown)) return false;
        windowInFront(shown.getPackageName(), shown.getClass().getName());
        return true;
    }

    private static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /** The windows on screen, topmost first: popups (a popup menu), shown dialogs, then the current activity. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        ShadowWindowManagerImpl windowManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        for (View v : windowManager.getViews()) if (popup(v) && v.isShown()) roots.add(0, v);
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && d.getWindow() != null) roots.add(d.getWindow().getDecorView());
        }
        Activity top = top();
        if (top != null) roots.add(top.getWindow().getDecorView());
        return roots;
    }

    /** A popup window's root (a sub-window over an activity's or dialog's, as a popup menu shows). */
    private static boolean popup(View root) {
        int type = root.getLayoutParams() instanceof WindowManager.LayoutParams ? ((WindowManager.LayoutParams) root.getLayoutParams()).type : 0;
        return type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW;
    }

    private void tap(String target) {
        if (target.startsWith("\"")) {
            String text = unquote(target);
            for (View root : windows()) {
                if (clickSpan(root, text)) return; // a link is what a finger on its text taps
                View v = findByText(root, text);
                for (View list : all(root)) { // not on screen: the user scrolls the window's lists through, from their tops
                    if (v != null || !shown(list) || !(list.canScrollVertically(1) || list.canScrollVertically(-1))) continue;
                    for (int i = 0; i < 100 && list.canScrollVertically(-1); i++) scroll(list, -list.getHeight());
                    for (int i = 0; i < 400 && (v = findByText(root, text)) == null && list.canScrollVertically(1); i++) scroll(list, list.getHeight() / 2);
                }
                if (v != null) {
                    click(v);
                    return;
                }
            }
            throw new IllegalArgumentException("no view shows \"" + text + "\"");
        }
        View v = findById(target);
        if (!v.isEnabled()) throw new IllegalArgumentException(target + " is disabled");
        click(v);
    }

    /** A finger on this view: its nearest clickable parent, or its list's row, takes the click. */
    private static void click(View v) {
        View clickable = v;
        while (clickable != null && !clickable.isClickable() && !(clickable.getParent() instanceof AdapterView)) {
            clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null;
        }
        if (clickable != null && clickable.getParent() instanceof AdapterView) { // a list's row
            AdapterView<?> list = (AdapterView<?>) clickable.getParent();
            int position = list.getPositionForView(clickable);
            list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
        } else {
            (clickable != null ? clickable : v).performClick();
        }
    }

    /** A finger on a map on screen: the marker with this title or position (as printed), else the shown info window with this text. */
    private void tapMarker(String text) throws Exception {
        for (MapsHost.HostMap map : MapsHost.maps()) {
            if (map.view == null || !shown(map.view)) continue;
            for (MapsHost.Shape m : map.shownMarkers()) {
                if (text.equalsIgnoreCase(String.valueOf(m.get("Title"))) || text.equals(where(m))) {
                    map.tapMarker(m);
                    return;
                }
            }
            for (MapsHost.Shape m : map.shownMarkers()) {
                if (Boolean.TRUE.equals(m.get("InfoWindowShown")) && texts(map.infoWindow(m)).contains('"' + text + '"')) {
                    map.tapInfoWindow(m);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no marker on a map on screen shows \"" + text + "\"");
    }

    /** The user pulls down the refresh layout on screen: it shows refreshing and tells its listener. */
    private void refresh() {
        for (View root : windows()) {
            for (View v : all(root)) {
                if (!(v instanceof SwipeRefreshLayout) || !shown(v) || !v.isEnabled()) continue;
                ((SwipeRefreshLayout) v).setRefreshing(true);
                ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(v, "mListener")).onRefresh();
                return;
            }
        }
        throw new IllegalArgumentException("no refresh layout on screen");
    }

    /** The system's biometric prompt the app asked for: the sensor knows the finger or not, or the user taps its negative button. */
    private void biometric(String answer) {
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        if (prompt == null) throw new IllegalStateException("no biometric prompt is shown");
        switch (answer) {
            case "success":
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                break;
            case "fail":
                ShadowBiometricPrompt.failCurrentSessionOnce();
                break;
            case "password": {
                Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
                DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
                ((Executor) ReflectionHelpers.getField(button, "executor")).execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
                break;
            }
            default:
                throw new IllegalArgumentException("biometric success|fail|password");
        }
    }

    private void type(String idName, String text) {
        View v = findById(idName); // a keyboard reaches only a field on screen
        EditText edit = v instanceof EditText ? (EditText) v : firstEditText(v);
        if (edit == null) throw new IllegalArgumentException(idName + " holds no text field");
        edit.requestFocus();
        edit.setText(text);
        edit.setSelection(edit.getText().length());
    }

    private void back() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                dialogs.get(i).onBackPressed();
                return;
            }
        }
        Activity top = top();
        if (top != null) top.onBackPressed();
    }

    private void shot(String file) throws Exception {
        Activity top = top();
        if (top == null) throw new IllegalStateException("no activity on screen");
        View root = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing() || d.getWindow() == null) continue;
            View w = d.getWindow().getDecorView();
            canvas.save();
            canvas.translate((root.getWidth() - w.getWidth()) / 2f, (root.getHeight() - w.getHeight()) / 2f);
            w.draw(canvas);
            canvas.restore();
        }
        File out = new File(file);
        if (out.getParentFile() != null) out.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("[start] screenshot " + out.getAbsolutePath());
    }

    // Finding views

    private View findById(String idName) {
        Activity top = top();
        Application app = RuntimeEnvironment.getApplication();
        int id = idName.startsWith("android:")
            ? app.getResources().getIdentifier(idName.substring(8), "id", "android")
            : app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) throw new IllegalArgumentException("no view id named " + idName);
        View fallback = null;
        for (View root : windows()) {
            for (View v : all(root)) {
                if (v.getId() != id) continue;
                if (reach(v)) return v;
                if (fallback == null) fallback = v;
            }
        }
        throw new IllegalArgumentException("no " + (fallback == null ? "" : "shown ") + "view " + idName + " in " + (top == null ? "no activity" : top.getClass().getSimpleName()));
    }

    /** A view with this text on screen, a clickable one (a button) before other text (a title). */
    private View findByText(View root, String text) {
        View found = null;
        for (View v : all(root)) {
            if (!(v instanceof TextView) || !((TextView) v).getText().toString().trim().equalsIgnoreCase(text) || !reach(v)) continue;
            if (v.isClickable()) return v;
            if (found == null) found = v;
        }
        return found;
    }

    /** Whether the view is on screen, once its scrolling parents are scrolled to it as a user scrolls. */
    private static boolean reach(View v) {
        if (v.isShown() && !shown(v)) v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        return shown(v);
    }

    private static void scroll(View list, int dy) {
        if (list instanceof AbsListView) ((AbsListView) list).scrollListBy(dy);
        else list.scrollBy(0, dy);
    }

    /** A link inside a text (a ClickableSpan over exactly this text). */
    private boolean clickSpan(View root, String text) {
        for (View v : all(root)) {
            if (!(v instanceof TextView) || !shown(v)) continue;
            CharSequence cs = ((TextView) v).getText();
            if (!(cs instanceof Spanned)) continue;
            Spanned s = (Spanned) cs;
            for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
                String covered = s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().trim();
                if (covered.equalsIgnoreCase(text)) {
                    span.onClick(v);
                    return true;
                }
            }
        }
        return false;
    }

    private static EditText firstEditText(View v) {
        for (View c : all(v)) if (c instanceof EditText) return (EditText) c;
        return null;
    }

    private static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private static boolean shown(View v) {
        return v.isShown() && v.getGlobalVisibleRect(new Rect());
    }

    // The activities

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    private void launch(Intent intent, int requestCode) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        // an intent that names nothing (Robolectric's VPN consent request) is the system's, not the launcher's
        if (component == null && (intent.getAction() != null || intent.getData() != null)) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && info.activityInfo != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (component == null || !app.getPackageName().equals(component.getPackageName())) {
            System.out.println("[start] intent to another app: " + intent);
            // the other app's screen is not on this phone: its answer is the one of a user who backs out,
            // or, after the allow step, of one who allows what it asks
            Intent data = requestCode >= 0 ? picture(intent) : null;
            int answer = data != null || allowNext && grant(app, intent) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
            Running requester = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            String[] asked = intent.getStringArrayExtra(PERMISSION_NAMES); // the system's runtime permission request, answered here
            if (answer == Activity.RESULT_OK && asked != null) data = new Intent().putExtra(PERMISSION_NAMES, asked).putExtra(PERMISSION_RESULTS, new int[asked.length]);
            if (requestCode >= 0 && requester != null) requester.results.add(new Object[] {resultTarget(intent), requestCode, answer, data});
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("[start] no activity class " + component.getClassName());
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) { // the app's task: the set-up's keeps its wizard
            for (int i = stack.size() - 1; i >= 0; i--) if (!stack.get(i).setupTask) destroy(stack.remove(i));
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).activity().getClass() == type) {
                    while (stack.size() > i) destroy(stack.remove(stack.size() - 1));
                    break;
                }
            }
        }
        Running below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.stopped) {
            below.controller.pause().stop();
            below.stopped = true;
        }
        Intent explicit = new Intent(intent).setComponent(component);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, explicit);
        shadowOf(controller.get()).setIsTaskRoot(stack.stream().allMatch(r -> r.setupTask)); // the app's task: only its first activity is its root
        String target = requestCode >= 0 ? resultTarget(intent) : null;
        stack.add(new Running(controller.setup(), target, requestCode, requestCode >= 0 ? below : null));
    }

    /** After the picture step, a camera's (a thumbnail) or a gallery's (a content URI) answer with its picture; else null. */
    private Intent picture(Intent intent) {
        Intent asked = intent.hasExtra(Intent.EXTRA_INTENT) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent; // a chooser's
        String action = String.valueOf(asked.getAction());
        boolean camera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        if (picture == null || !camera && !action.equals(Intent.ACTION_PICK) && !action.equals(Intent.ACTION_GET_CONTENT)) return null;
        File file = picture;
        picture = null;
        System.out.println("[start] " + (camera ? "the camera" : "the gallery") + " answers with " + file);
        if (camera) return new Intent().putExtra("data", BitmapFactory.decodeFile(file.getPath()));
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(file.getName().hashCode() & 0xffff));
        try {
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        } catch (java.io.FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return new Intent().setData(uri);
    }

    /**
     * The target (a fragment's, the permission request's, or none) that Robolectric recorded for this start for a
     * result. Read at the start: a later start of an equal intent takes its place in Robolectric's record.
     */
    private static String resultTarget(Intent intent) {
        Object recorded = ReflectionHelpers.callInstanceMethod(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
            "getTargetAndRequestCodeForIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        return ReflectionHelpers.getField(recorded, "target");
    }

    /** Sets what the system screen this intent opens grants when the user allows it; false: not a grant this phone knows. */
    private boolean grant(Application app, Intent intent) {
        allowNext = false;
        String action = String.valueOf(intent.getAction());
        if (DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(action)) {
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        } else if (Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(action)) {
            shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        } else if (action.contains("BATTERY_OPTIMIZATION")) {
            shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        } else if (Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(action)) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, WindowChangeAccessibilityService.class).flattenToString());
        } else if (intent.hasExtra(KeyChain.EXTRA_CERTIFICATE)) {
            try {
                AndroidKeyStoreProvider.installCaCertificate(CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(intent.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE))));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        } else if (intent.hasExtra(PERMISSION_NAMES)) {
            shadowOf(app).grantPermissions(intent.getStringArrayExtra(PERMISSION_NAMES)); // each PERMISSION_GRANTED in the answer
        } else if (intent.getComponent() == null && intent.getAction() == null && intent.getData() == null) {
            ShadowVpnService.setPrepareResult(null); // the VPN consent
        } else {
            return false;
        }
        System.out.println("[start] allowed: " + intent);
        return true;
    }

    private static void destroy(Running r) {
        try {
            Activity a = r.activity();
            if (a.isDestroyed()) return;
            if (!r.stopped) r.controller.pause().stop();
            r.controller.destroy();
        } catch (RuntimeException e) {
            System.out.println("[start] while closing " + r.activity().getClass().getSimpleName() + ": " + e);
        }
    }

    /** Starts what was started, closes what finished, passes results back. */
    private boolean updateActivities() {
        boolean changed = false;
        // Robolectric records each start in two lists, in step: the application's list of all starts and
        // the instrumentation's list with request codes. Each start is launched once, in the order made,
        // so an activity that starts another for a result from its onCreate is on top when it is read.
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ShadowActivity.IntentForResult started = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult");
            launch(intent, started != null && started.intent == intent ? started.requestCode : -1);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Running r = stack.get(i);
            if (!r.activity().isFinishing() && !r.activity().isDestroyed()) continue;
            stack.remove(i);
            destroy(r);
            // its result goes back to the activity that asked for it, wherever that is in the stack
            if (r.requestCode >= 0 && r.requester != null && stack.contains(r.requester)) {
                ShadowActivity finished = shadowOf(r.activity());
                r.requester.results.add(new Object[] {r.target, r.requestCode, finished.getResultCode(), finished.getResultIntent()});
            }
            if (r.setupTask) {
                int code = shadowOf(r.activity()).getResultCode();
                System.out.println("[start] the phone's set-up gets the wizard's result: " + (code == Activity.RESULT_OK ? "RESULT_OK" : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : code));
            }
            changed = true;
        }
        stack.stream().filter(r -> !r.setupTask).findFirst().ifPresent(r -> shadowOf(r.activity()).setIsTaskRoot(true));
        Running top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && (top.stopped || !top.results.isEmpty())) {
            // back on screen: onRestart and onStart, the results it asked for, onResume
            if (top.stopped) top.controller.restart();
            else top.controller.pause();
            while (!top.results.isEmpty()) {
                Object[] result = top.results.remove(0);
                shadowOf(top.activity()).internalCallDispatchActivityResult((String) result[0], (Integer) result[1], (Integer) result[2], (Intent) result[3]);
            }
            top.controller.resume();
            top.stopped = false;
            changed = true;
        }
        return reportActivityInFront() || changed;
    }

    /** Runs the main looper with the clock until the app and the stand-in have been quiet for a while. */
    private void settle() {
        long start = System.currentTimeMillis();
        long quietSince = start;
        while (System.currentTimeMillis() - start < SETTLE_MAX_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
            boolean busy = updateActivities()
                || server.inFlight() > 0
                || server.millisSinceLastRequest() < QUIET_MS
                || !shadowOf(Looper.getMainLooper()).isIdle()
                || ShadowChoreographer.getNextVsyncTimeNanos() != 0;
            long now = System.currentTimeMillis();
            if (busy) quietSince = now;
            else if (now - quietSince >= QUIET_MS) return;
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // Printing

    private void print(String step) {
        StringBuilder b = new StringBuilder();
        b.append("== ").append(step).append('\n');
        Activity top = top();
        b.append("activity: ").append(top == null ? "(none: the app closed)" : top.getClass().getName()).append('\n');
        int count = ShadowToast.shownToastCount();
        if (count > toastsSeen) {
            b.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            toastsSeen = count;
        }
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        if (prompt != null) b.append("biometric prompt: \"").append(prompt.getTitle()).append("\" [").append(prompt.getNegativeButtonText()).append("]\n");
        List<View> roots = windows();
        for (View root : roots) {
            boolean isDialog = top == null || root != top.getWindow().getDecorView();
            b.append(popup(root) ? "popup:\n" : isDialog ? "dialog:\n" : "screen:\n");
            for (View v : all(root)) {
                if (!(v instanceof TextView) || !shown(v)) continue;
                TextView t = (TextView) v;
                String text = t.getText().toString().trim();
                String hint = t.getHint() == null ? "" : t.getHint().toString().trim();
                if (text.isEmpty() && hint.isEmpty()) continue;
                b.append("  ");
                String id = idName(v);
                if (id != null) b.append('[').append(id).append("] ");
                b.append(v.getClass().getSimpleName()).append(": ");
                if (!text.isEmpty()) b.append('"').append(text.replace("\n", "\\n")).append('"');
                if (v instanceof EditText && !hint.isEmpty()) b.append(text.isEmpty() ? "" : " ").append("(hint \"").append(hint).append("\")");
                if (!v.isEnabled()) b.append(" (disabled)");
                b.append('\n');
            }
            for (MapsHost.HostMap map : MapsHost.maps()) {
                if (map.view == null || map.view.getRootView() != root || !shown(map.view)) continue;
                for (MapsHost.Shape m : map.shownMarkers()) {
                    b.append("  marker");
                    if (m.get("Title") != null) b.append(" \"").append(m.get("Title")).append('"');
                    if (m.get("Snippet") != null) b.append(" (").append(m.get("Snippet")).append(')');
                    b.append(" at ").append(where(m)).append('\n');
                    if (Boolean.TRUE.equals(m.get("InfoWindowShown"))) b.append("    info window:").append(texts(map.infoWindow(m))).append('\n');
                }
            }
        }
        System.out.print(b);
        System.out.flush();
    }

    /** Where a marker is, as printed: latitude,longitude. */
    private static String where(MapsHost.Shape marker) {
        return MapsHost.position(marker).latitude + "," + MapsHost.position(marker).longitude;
    }

    /** The texts a view shows (a map's info window: the map draws it, unattached), each quoted. */
    private static String texts(View window) {
        StringBuilder b = new StringBuilder();
        if (window != null) {
            for (View v : all(window)) {
                if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).length() > 0) b.append(" \"").append(((TextView) v).getText()).append('"');
            }
        }
        return b.toString();
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
