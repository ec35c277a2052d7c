/*
 * Fetches a zone's device locations, keeps only this member's location-tracked devices that have
 * at least one fix, and draws each one on a map the user cannot move: an accuracy circle, a pin
 * and a name label. If the member has no such devices, the map is hidden and placeholder text is
 * shown instead. setup must be called first, because it stores the views, hides both, asks for the
 * map and starts the first fetch. Three inputs arrive in any order: the fetched devices, the
 * GoogleMap from onMapReady, and the first layout pass. Each arrival calls showDevicesOnMap, which
 * returns early until the map and devices are present and the view is tall enough.
 */
package com.branetro.ui.memberdetail

import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import au.com.branetro.R
import com.branetro.helper.Ui
import com.branetro.model.DeviceType
import com.branetro.model.ZoneMember
import com.branetro.network.FzApiProxy
import com.branetro.network.FzSession
import com.branetro.network.Result
import com.branetro.network.getProxy
import com.branetro.network.model.DeviceLocationsDto
import com.branetro.ui.location.Device
import com.branetro.ui.location.Location
import com.branetro.view.LocationInfoWindowBackgroundDrawable
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.SphericalUtil
import com.google.maps.android.ui.IconGenerator

class MemberDeviceLocationPresenter(
    session: FzSession,
    private val zone: String,
    private val member: ZoneMember
) : OnMapReadyCallback, ViewTreeObserver.OnGlobalLayoutListener {

    private val proxy: FzApiProxy = session.getProxy()
    private lateinit var view: MapView
    private lateinit var placeholder: TextView
    private var map: GoogleMap? = null
    /**
     * Stays null until the first successful fetch; an empty map means the fetch succeeded but
     * found nothing, which shows the placeholder.
     */
    private var devices: Map<Device, Location>? = null

    fun setup(view: MapView, placeholder: TextView) {
        this.view = view
        this.placeholder = placeholder
        // Both views stay hidden until showDevicesOnMap decides which one to show; the placeholder
        // text includes the member's first name.
        this.view.visibility = View.INVISIBLE
        this.placeholder.visibility = View.GONE
        this.placeholder.text = view.context.getString(R.string.does_not_have_tracked_devices, member.firstName)
        view.getMapAsync(this)
        refresh()
    }

    /**
     * Reloads the zone's device locations and shows the member's tracked devices on the map.
     * */
    fun refresh() {

        // Only a Result.Success updates the state, so a failed fetch keeps whatever devices and
        // drawing were there before.
        proxy.getDeviceLocations(zone, null) { result ->
            if (result is Result.Success) {
                devices = convertResponse(result.value.devices, member)
                showDevicesOnMap(view, map, devices)
            }
        }
    }

    override fun onMapReady(map: GoogleMap) {
        this.map = map
        configureMap(map)
        // Waiting for a layout pass gives the view a measured size, which the camera padding and
        // the height check need; onGlobalLayout removes the listener, so this runs once.
        this.view.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    override fun onGlobalLayout() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        showDevicesOnMap(view, map, devices)
    }

    private fun configureMap(map: GoogleMap) {
        map.isBuildingsEnabled = false
        map.isIndoorEnabled = false
        map.uiSettings.run {
            setAllGesturesEnabled(false)
            isMapToolbarEnabled = false
            isZoomControlsEnabled = false
        }
        map.setMaxZoomPreference(16f)
    }

    private fun showDevicesOnMap(
        view: MapView?,
        map: GoogleMap?,
        deviceMap: Map<Device, Location>?
    ) {
        if (view == null) return
        if (map == null) return
        if (deviceMap == null) return
        // The view must be taller than Ui.toPx(100) pixels; otherwise the call returns and leaves
        // both views as they are.
        if (view.height <= Ui.toPx(100)) return
        when {
            deviceMap.isEmpty() -> {
                view.visibility = View.GONE
                placeholder.visibility = View.VISIBLE
                return
            }
            else -> {
                // Clearing first stops a repeated refresh from stacking duplicate circles and
                // markers.
                map.clear()
                view.visibility = View.VISIBLE
                placeholder.visibility = View.GONE
            }
        }

        // The pin is a square 26 dp wide; on a screen with density 3 that is 78 px.
        val length = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            26f,
            view.context.resources.displayMetrics
        ).toInt()
        val bitmap = Ui.getBitmapFromVectorDrawable(
            view.context,
            R.drawable.location_pin,
            length,
            length
        )
        // The maps SDK has to be initialized before BitmapDescriptorFactory can build descriptors.
        MapsInitializer.initialize(view.context)
        val iconDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
        val fillColor = Color.argb(128, 94, 171, 226)

        // One inflated label view is reused for every device; its text is set just before each
        // makeIcon call, which renders the current contents into a bitmap.
        val iconGenerator = IconGenerator(view.context)
        val markerView = LayoutInflater.from(view.context)
            .inflate(R.layout.location_detail_info_view_minimal, view, false)
        val textView = markerView.findViewById<TextView>(R.id.location_name)
        markerView.background = LocationInfoWindowBackgroundDrawable(view.context.resources)

        iconGenerator.setBackground(null)
        iconGenerator.setContentView(markerView)

        deviceMap.forEach { (device, data) ->

            val circle = CircleOptions()
                .center(data.latLng)
                .fillColor(fillColor)
                .strokeColor(Color.TRANSPARENT)
                .strokeWidth(0f)
                .radius(data.accuracy)

            textView.text = device.name
            // The same MarkerOptions object is added twice: first as a centered pin, then, after
            // being changed, as the name label whose anchor of 0.95 puts its bottom edge on the
            // position. Each addMarker call uses the options as they are at that moment.
            val marker = MarkerOptions()
                .position(data.latLng)
                .icon(iconDescriptor)
                .alpha(0.9f)
                .anchor(0.5f, 0.5f)
                .flat(true)
            map.addCircle(circle)
            map.addMarker(marker)
            val bmp = iconGenerator.makeIcon()
            marker.alpha(1f).icon(BitmapDescriptorFactory.fromBitmap(bmp))
                .anchor(0.5f, 0.95f)
            map.addMarker(marker)
        }
        centerCamera(map, deviceMap)
    }

    private fun centerCamera(
        map: GoogleMap,
        deviceMap: Map<Device, Location>?
    ) {

        if (deviceMap == null) return
        val builder = LatLngBounds.Builder()
        deviceMap.values.forEach {
            val radius = it.accuracy
            // Including the points north, east, south and west at the accuracy radius makes the
            // bounds cover each whole circle; for example, a 50 m accuracy gives a box about 100 m
            // across.
            builder.include(SphericalUtil.computeOffset(it.latLng, radius, 0.0))
            builder.include(SphericalUtil.computeOffset(it.latLng, radius, 90.0))
            builder.include(SphericalUtil.computeOffset(it.latLng, radius, 180.0))
            builder.include(SphericalUtil.computeOffset(it.latLng, radius, 270.0))
        }
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), getPadding()))
    }

    private fun getPadding(): Int {
        // The padding is a tenth of the smaller measured side; for a 1080×600 view that is 60 px.
        return view.measuredWidth
            .coerceAtMost(view.measuredHeight) / 10
    }

    /**
     * A device is kept only if it is tracked and owned by this member, and it is dropped if its
     * locations list is null or empty; the last entry in that list is taken as its current
     * position.
     */
    private fun convertResponse(list: List<DeviceLocationsDto>, member: ZoneMember): Map<Device, Location> {
        return list
            .filter { it.locationTracked }
            .filter { it.owner.id == member.id }
            .mapNotNull {
                val location = it.locations?.lastOrNull()
                    ?: return@mapNotNull null
                Pair(
                    Device(
                        id = it.id,
                        name = it.name,
                        ownerName = it.owner.name?.getDisplayName() ?: "",
                        ownerId = it.owner.id,
                        type = DeviceType.fromString(it.type),
                        isTracked = true
                    ),
                    Location(
                        latLng = LatLng(location.lat, location.lon),
                        accuracy = location.accuracy,
                        instant = location.time.toInstant()
                    )
                )
            }.toMap()
    }
}
