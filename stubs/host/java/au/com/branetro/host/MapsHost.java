// Host stand-in: the Google Maps service a phone's Play services give play-services-maps, which
// Robolectric lacks. install() gives the maps library its bitmap and camera factories (as
// MapsInitializer does on a phone) and the service's map views, so a MapView's getMapAsync gets a map
// of newMap() (lastMap(), maps()); newMap() is a GoogleMap whose delegate keeps the markers and lines the
// app draws and its info-window adapter, so a test can see them and play the map's part (marker and
// info-window taps, the info windows shown).
package au.com.branetro.host;

import android.content.Context;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IMapViewDelegate;
import com.google.android.gms.maps.internal.zzap;
import com.google.android.gms.maps.internal.zzbz;
import com.google.android.gms.maps.internal.zze;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MapsHost {
    private static final List<HostMap> drawn = new ArrayList<>();

    private MapsHost() {
    }

    /** One thing drawn on the map (a marker or a line): what the app set on it. */
    public static final class Shape {
        public final Map<String, Object> properties = new LinkedHashMap<>();
        public final Object options;
        public boolean removed;
        final Object remote;

        Shape(Class<?> remoteType, Object options) {
            this.options = options;
            this.remote = Proxy.newProxyInstance(remoteType.getClassLoader(), new Class<?>[]{remoteType}, this::shapeCall);
        }

        private Object shapeCall(Object proxy, Method m, Object[] args) {
            String name = m.getName();
            if (name.equals("remove")) {
                removed = true;
                return null;
            }
            if (name.equals("showInfoWindow") || name.equals("hideInfoWindow")) {
                properties.put("InfoWindowShown", name.equals("showInfoWindow"));
                return null;
            }
            if (args != null && args.length == 1 && m.getReturnType() == boolean.class) return proxy == args[0]; // equals
            if (args == null && m.getReturnType() == int.class) return System.identityHashCode(proxy); // hashCode
            // The marker's tag travels as zze (set) and zzk (get) in play-services-maps 17.0.0; other wrapped values (icons) by their own names
            if (args != null && args.length == 1 && m.getParameterTypes()[0].getName().endsWith("IObjectWrapper")) {
                properties.put(name.equals("zze") ? "Tag" : name, args[0]);
                return null;
            }
            if (args != null && args.length == 1 && name.startsWith("set")) {
                properties.put(name.substring(3), args[0]);
                return null;
            }
            if (name.equals("zzk")) return properties.get("Tag");
            String property = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : name;
            Object value = properties.get(property);
            return value != null ? value : defaultFor(m.getReturnType());
        }

        public Object get(String property) {
            return properties.get(property);
        }
    }

    /** The map the app draws on, and the listeners it set (by the GoogleMap setter's name). */
    public static final class HostMap {
        public final GoogleMap map;
        final IGoogleMapDelegate delegate;
        public final List<Shape> markers = new ArrayList<>();
        public final List<Shape> lines = new ArrayList<>();
        final Map<String, Object> listeners = new LinkedHashMap<>();
        /** The view the map service drew the map in (null for a map of newMap() alone). */
        public View view;

        HostMap() {
            delegate = (IGoogleMapDelegate) Proxy.newProxyInstance(IGoogleMapDelegate.class.getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, this::mapCall);
            map = new GoogleMap(delegate);
        }

        private Object mapCall(Object proxy, Method m, Object[] args) throws Exception {
            String name = m.getName();
            if (name.equals("addMarker")) {
                Shape s = new Shape(m.getReturnType(), args[0]);
                markers.add(s);
                com.google.android.gms.maps.model.MarkerOptions options = (com.google.android.gms.maps.model.MarkerOptions) args[0];
                s.properties.put("Position", options.getPosition());
                s.properties.put("Title", options.getTitle());
                s.properties.put("Snippet", options.getSnippet());
                return s.remote;
            }
            if (name.equals("addPolyline")) {
                Shape s = new Shape(m.getReturnType(), args[0]);
                lines.add(s);
                s.properties.put("Points", new ArrayList<>(((com.google.android.gms.maps.model.PolylineOptions) args[0]).getPoints()));
                return s.remote;
            }
            if ((name.startsWith("setOn") || name.equals("setInfoWindowAdapter")) && args != null && args.length == 1) {
                listeners.put(name, args[0]);
                return null;
            }
            if (name.startsWith("add")) return new Shape(m.getReturnType(), args == null ? null : args[0]).remote;
            return stub(m.getReturnType());
        }

        /** The markers still on the map. */
        public List<Shape> shownMarkers() {
            List<Shape> shown = new ArrayList<>();
            for (Shape s : markers) if (!s.removed) shown.add(s);
            return shown;
        }

        /** The lines still on the map. */
        public List<Shape> shownLines() {
            List<Shape> shown = new ArrayList<>();
            for (Shape s : lines) if (!s.removed) shown.add(s);
            return shown;
        }

        /** The person taps the info window of this marker. */
        public void tapInfoWindow(Shape marker) throws Exception {
            callListener("setOnInfoWindowClickListener", marker);
        }

        /** The person taps this marker: the app's marker click, then, unless that took the tap, the map shows its info window (one at a time). */
        public void tapMarker(Shape marker) throws Exception {
            if (listeners.containsKey("setOnMarkerClickListener") && (Boolean) callListener("setOnMarkerClickListener", marker)) return;
            for (Shape s : markers) s.properties.put("InfoWindowShown", s == marker);
        }

        /** This marker's info window as the app's adapter makes it (getInfoWindow, else getInfoContents: zzh, zzi in 17.0.0); null: the map's own. */
        public View infoWindow(Shape marker) {
            com.google.android.gms.maps.internal.zzh adapter = (com.google.android.gms.maps.internal.zzh) listeners.get("setInfoWindowAdapter");
            if (adapter == null) return null;
            try {
                View window = (View) ObjectWrapper.unwrap(adapter.zzh((com.google.android.gms.internal.maps.zzt) marker.remote));
                return window != null ? window : (View) ObjectWrapper.unwrap(adapter.zzi((com.google.android.gms.internal.maps.zzt) marker.remote));
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }

        private Object callListener(String setter, Shape marker) throws Exception {
            Object listener = listeners.get(setter);
            if (listener == null) throw new IllegalStateException("the app set no " + setter);
            for (Method m : listener.getClass().getMethods()) {
                if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0] != Object.class && m.getParameterTypes()[0].isInstance(marker.remote)) {
                    m.setAccessible(true); // the listener wrapper is the library's package-private class
                    return m.invoke(listener, marker.remote);
                }
            }
            throw new IllegalStateException("no marker callback on " + listener);
        }
    }

    /** Gives the maps library the factories a phone's maps service gives it, and its creator of map views. */
    public static void install() {
        BitmapDescriptorFactory.zza((com.google.android.gms.internal.maps.zze) stub(com.google.android.gms.internal.maps.zze.class));
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) stub(ICameraUpdateFactoryDelegate.class));
        ReflectionHelpers.setStaticField(zzbz.class, "zzcl", Proxy.newProxyInstance(zze.class.getClassLoader(), new Class<?>[]{zze.class},
            (proxy, m, args) -> m.getReturnType() == IMapViewDelegate.class ? mapView((Context) ObjectWrapper.unwrap((IObjectWrapper) args[0])) : defaultFor(m.getReturnType())));
    }

    /** A MapView's map service: its view, and a new map once drawn (on the main looper, after getMapAsync). */
    private static IMapViewDelegate mapView(Context context) {
        View view = new View(context);
        return (IMapViewDelegate) Proxy.newProxyInstance(IMapViewDelegate.class.getClassLoader(), new Class<?>[]{IMapViewDelegate.class}, (proxy, m, args) -> {
            if (m.getName().equals("getView")) return ObjectWrapper.wrap(view);
            if (m.getName().equals("getMapAsync")) {
                HostMap map = newMap();
                map.view = view;
                drawn.add(map);
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        ((zzap) args[0]).zza(map.delegate);
                    } catch (RemoteException e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
            return defaultFor(m.getReturnType());
        });
    }

    /** The map last handed to a MapView's getMapAsync. */
    public static HostMap lastMap() {
        return drawn.isEmpty() ? null : drawn.get(drawn.size() - 1);
    }

    /** The maps handed to MapViews so far. */
    public static List<HostMap> maps() {
        return drawn;
    }

    /** A map as MapView.getMapAsync hands it over once the map service has drawn it. */
    public static HostMap newMap() {
        return new HostMap();
    }

    /** An object of the service's interface whose calls do nothing and answer plain values (wrapped ones for wrappers). */
    static Object stub(Class<?> type) {
        if (!type.isInterface()) return defaultFor(type);
        InvocationHandler h = (proxy, m, args) -> {
            if (m.getReturnType().getName().endsWith("IObjectWrapper")) return ObjectWrapper.wrap(args == null ? m.getName() : args[0]);
            if (IInterface.class.isAssignableFrom(m.getReturnType())) return stub(m.getReturnType());
            return defaultFor(m.getReturnType());
        };
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, h);
    }

    static Object defaultFor(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (IInterface.class.isAssignableFrom(type)) return stub(type);
        return null;
    }

    public static LatLng position(Shape marker) {
        return (LatLng) marker.get("Position");
    }
}
