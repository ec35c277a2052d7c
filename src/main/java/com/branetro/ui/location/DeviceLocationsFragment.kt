/*
 * Shows device locations on a Google map in two modes: the last-seen position of each device,
 * optionally limited to one owner, or one device's location history for a single day, browsed with
 * a seek bar and day buttons. The mode field decides which MapObjectManager draws the markers.
 * requestModeChange swaps managers, and each successful fetch writes into the shared
 * DeviceLocationsStore before onNewData asks the current manager to redraw. A self-rescheduling
 * runnable polls the server while the fragment is visible; it starts on resume and promote and
 * stops on pause and demote. The MapView receives each lifecycle callback by hand, and managers
 * are only created once onMapReady has stored the map.
 */
package com.branetro.ui.location

import android.content.Context
import android.graphics.Bitmap
import android.location.Geocoder
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import au.com.branetro.R

import com.branetro.analytics.AnalyticsScreen
import com.branetro.helper.Ui
import com.branetro.helper.VariableIncrementSeekBar
import com.branetro.network.Result
import com.branetro.network.model.DeviceLocationEventsResponse
import com.branetro.ui.DeviceLocationsDetailsFragment
import com.branetro.ui.showcase.ShowCaseFragment
import com.branetro.view.ChildFragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.launch

import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.Instant

private val TAG = DeviceLocationsFragment::class.java.simpleName

class DeviceLocationsFragment :
	ChildFragment(),
	OnMapReadyCallback,
	ViewTreeObserver.OnGlobalLayoutListener,
	SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Pin icons are built in onCreate and shared through the companion so marker classes such as
	 * LastSeenMarker can read them; they stay null until a fragment instance has run onCreate.
	 */
	companion object {
		internal var defaultPin: BitmapDescriptor? = null
			private set
		internal var defaultPinInactive: BitmapDescriptor? = null
			private set
		internal var defaultSmallPin: BitmapDescriptor? = null
			private set
		internal var defaultSmallPinInactive: BitmapDescriptor? = null
			private set
		
		/**
		 * Delay between the end of one poll and the start of the next, so polls are spaced 5 s
		 * after each response rather than on a fixed clock.
		 */
		private val AUTO_REFRESH_UI_INTERVAL = TimeUnit.SECONDS.toMillis(5)
		/**
		 * After a location request the refresh button spins for 15 s and stays disabled until the
		 * spin ends, unless the request fails first.
		 */
		private val REQUESTING_LOCATIONS_DURATION = TimeUnit.SECONDS.toMillis(15)
	}
	
	/**
	 * Set only in onMapReady; code that draws or moves the camera returns early or does nothing
	 * while it is null.
	 */
	private var map: GoogleMap? = null
	/**
	 * Owns the markers for the current mode; requestModeChange removes its markers and replaces
	 * it.
	 */
	private var mapObjectManager: MapObjectManager? = null
	
	/**
	 * Passed to LastSeenObjectManager, where null keeps the devices of every owner.
	 */
	private var ownerId: String? = null
	private var title = ""
	
	/**
	 * LastSeen shows the newest position of each device; VaporTrail shows one device's history for
	 * one calendar day.
	 */
	private var mode: Mode = Mode.LastSeen()
	
	/**
	 * While true, new data in LastSeen mode pans the camera to the marker whose info window is
	 * open. A map tap or a user camera gesture clears it; marker taps, the center button and the
	 * end of a mode change set it again.
	 */
	private var followMarker = true
	
	/**
	 * Shared location cache that both managers read from and that refreshData writes into.
	 */
	private val store by lazy { parentRepository.deviceLocationCache }
	
	private val handler = Handler()
	/**
	 * Fetches data and schedules itself again only after the response callback runs. The chain
	 * stops when the fragment is not visible, or when refreshData drops the callback because the
	 * view is gone.
	 */
	private val refreshRunnable = object : Runnable {
		override fun run() {
			if (!isVisible)
				return
			
			refreshData {
				handler?.postDelayed(this, AUTO_REFRESH_UI_INTERVAL)
			}
		}
	}
	
	/**
	 * Counts whole calendar days by comparing start-of-day values. For example, a time of
	 * yesterday 23:00 checked today at 01:00 gives 1, and any time today gives 0.
	 */
	private fun getDaysInThePast(time: DateTime) =
		Days.daysBetween(time.withTimeAtStartOfDay(), DateTime().withTimeAtStartOfDay()).days
	
	/**
	 * A new VaporTrail instance is created for every day or device change; existing instances are
	 * not changed.
	 */
	sealed class Mode {
		class LastSeen : Mode()
		class VaporTrail(val date: DateTime, val device: Device) : Mode()
		
		override fun toString() = when (this) {
			is LastSeen -> "LastSeen"
			is VaporTrail -> "VaporTrail(date: $date, device: $device)"
		}
	}
	
	/**
	 * Builds both pin sizes, 34 dp and 20 dp, from the vector drawable before any marker is drawn,
	 * then sets the initial title.
	 */
	override fun onCreate(bundle: Bundle?) {
		super.onCreate(bundle)
		
		ownerId = arguments?.getString("EXTRA_MEMBER_ID", null)
		
		// Maps must be initialised before BitmapDescriptorFactory is used below.
		MapsInitializer.initialize(activity)
		
		val imagePin = Ui.getBitmapFromVectorDrawable(
			requireContext(), R.drawable.location_pin,
			TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34f, resources.displayMetrics).toInt(),
			TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34f, resources.displayMetrics).toInt()
		)
		
		val imagePinInactive = Ui.getBitmapFromVectorDrawable(
			requireContext(), R.drawable.location_pin,
			TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34f, resources.displayMetrics).toInt(),
			TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34f, resources.displayMetrics).toInt()
		)
		
		val scalePin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34f, resources.displayMetrics).toInt()
		defaultPin = BitmapDescriptorFactory.fromBitmap(
			imagePin?.let { Bitmap.createScaledBitmap(it, scalePin, scalePin, true) }
		)
		defaultPinInactive = BitmapDescriptorFactory.fromBitmap(
			imagePinInactive?.let { Bitmap.createScaledBitmap(it, scalePin, scalePin, true) }
		)
		
		val scalePinSmall = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toInt()
		defaultSmallPin = BitmapDescriptorFactory.fromBitmap(
			imagePin?.let { Bitmap.createScaledBitmap(it, scalePinSmall, scalePinSmall, true) }
		)
		defaultSmallPinInactive = BitmapDescriptorFactory.fromBitmap(
			imagePinInactive?.let { Bitmap.createScaledBitmap(it, scalePinSmall, scalePinSmall, true) }
		)
		
		setTitle()
	}
	
	/**
	 * VaporTrail uses the device name. Otherwise it uses the owner's first name when the member is
	 * found, else the generic location title.
	 */
	private fun setTitle() {
		title = when (val mode = mode) {
			is Mode.VaporTrail -> {
				mode.device.name
			}
			else -> {
				parentRepository?.findMember(ownerId)?.let {
					getString(R.string.members_devices, it.firstName)
				} ?: getString(R.string.location)
			}
		}
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.fragment_device_locations, container, false)
	}
	
	/**
	 * Wires the buttons and the seek bar, forwards onCreate to the MapView (which must receive the
	 * host's lifecycle calls to work), and requests the map asynchronously.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		
		requireView().findViewById<FloatingActionButton>(R.id.button_refresh).setOnClickListener {
			requestLocations()
		}
		requireView().findViewById<FloatingActionButton>(R.id.button_center).setOnClickListener {
			onCenterButtonClick()
		}
		
		requireView().findViewById<VariableIncrementSeekBar<Instant>>(R.id.seek_bar).setOnSeekBarChangeListener(this)
		
		requireView().findViewById<ImageButton>(R.id.button_previous_day).setOnClickListener {
			onPreviousDayClick()
		}
		requireView().findViewById<ImageButton>(R.id.button_next_day).setOnClickListener {
			onNextDayClick()
		}
		
		requireView().findViewById<MapView>(R.id.map_view).onCreate(savedInstanceState)
		requireView().findViewById<MapView>(R.id.map_view).getMapAsync(this)
		
		// The location tutorial is shown once, anchored to the navigation action button, and only
		// when that button exists.
		if (!parentRepository.hasSeenTutorial("showcase_location")) {
			navigationLayout?.findViewById<Button>(R.id.action)?.let { anchor ->
				ShowCaseFragment()
					.follow(anchor)
					.withContent(R.drawable.circle_icon_location_pin_dark, R.layout.include_showcase_location, R.string.okay)
					.show(parentFragmentManager, "showcase_location")
				parentRepository.setTutorialSeen("showcase_location", true)
			}
		}
	}
	
	override fun onDestroyView() {
		super.onDestroyView()
		requireView().findViewById<MapView>(R.id.map_view).onDestroy()
	}
	
	override fun getTitle(context: Context) = title
	
	override fun getActionName(context: Context) = context.getString(R.string.devices)
	
	/**
	 * Each start asks the server to refresh locations and starts the spin on the refresh button.
	 */
	override fun onStart() {
		super.onStart()
		requireView().findViewById<MapView>(R.id.map_view).onStart()
		requestLocations()
	}
	
	override fun onStop() {
		super.onStop()
		requireView().findViewById<MapView>(R.id.map_view).onStop()
	}
	
	override fun onResume() {
		super.onResume()
		requireView().findViewById<MapView>(R.id.map_view).onResume()
		// Pending callbacks are removed first so that only one polling chain runs, even when
		// resume and promote both fire.
		handler?.removeCallbacks(refreshRunnable)
		refreshRunnable.run()
	}
	
	override fun onPause() {
		super.onPause()
		requireView().findViewById<MapView>(R.id.map_view).onPause()
		handler?.removeCallbacks(refreshRunnable)
	}
	
	/**
	 * Mirrors onPause.
	 */
	override fun onDemote() {
		super.onDemote()
		requireView().findViewById<MapView>(R.id.map_view).onPause()
		handler?.removeCallbacks(refreshRunnable)
	}
	
	/**
	 * Mirrors onResume.
	 */
	override fun onPromote() {
		super.onPromote()
		requireView().findViewById<MapView>(R.id.map_view).onResume()
		handler?.removeCallbacks(refreshRunnable)
		refreshRunnable.run()
	}
	
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		requireView().findViewById<MapView>(R.id.map_view).onSaveInstanceState(outState)
	}
	
	/**
	 * Always returns false, so the map still runs its default tap handling. In history mode it
	 * also moves the slider and the trail to the tapped point's instant.
	 */
	private fun onMarkerClicked(marker: Marker): Boolean {
		if (mode is Mode.LastSeen)
			followMarker = true
		
		val mapObjectManager = mapObjectManager
		val map = map ?: return false
		val seekBar = requireView().findViewById<View>(R.id.seek_bar)
		
		// The seek bar is visible only in VaporTrail mode with data, so this branch handles
		// history markers.
		if (seekBar.visibility == View.VISIBLE) {
			if (marker.tag !is MarkerObject)
				return false
			
			if (mapObjectManager !is VaporTrailObjectManager)
				return false
			
			(marker.tag as MarkerObject).let { markerObject ->
				(view?.findViewById<View>(R.id.seek_bar) as? VariableIncrementSeekBar<Instant>)?.moveTo(markerObject.location.instant)
				mapObjectManager.goToInstant(map, markerObject.location.instant, false)
			}
		}
		
		return false
	}
	
	override fun onActionClick() {
		log.d(TAG, "onActionClick")
		pushFragment(DeviceLocationsDetailsFragment().also {
			it.arguments = Bundle().also { args ->
				args.putString("EXTRA_MEMBER_ID", ownerId)
			}
		})
	}
	
	/**
	 * Supplies the whole info window, which the marker's own MarkerObject draws; every marker tag
	 * is expected to be a MarkerObject.
	 */
	private inner class LocationDetailInfoWindowAdapter : GoogleMap.InfoWindowAdapter {
		override fun getInfoContents(marker: Marker): View?
		{
			// Returning null here lets the map use its default window when getInfoWindow also
			// returns null.
			return null
		}
		
		override fun getInfoWindow(marker: Marker): View?
		{
			return getView(marker)
		}

		private fun getView(marker: Marker): View?
		{
			val inflater = LayoutInflater.from(activity)
			return (marker.tag as MarkerObject).createInfoWindow(activity ?: return null, inflater, requireView().findViewById(R.id.map_view))
		}
	}
	
	/**
	 * Configures the map, hooks every listener, waits for the MapView's next layout to place the
	 * camera, and loads LastSeen mode, which creates the first manager.
	 */
	override fun onMapReady(googleMap: GoogleMap)
	{
		log.i(TAG, "onMapReady")
		googleMap.apply {
			isBuildingsEnabled = true
			isIndoorEnabled = false
			uiSettings.isMapToolbarEnabled = false
			uiSettings.isZoomControlsEnabled = false
			// Capping zoom at 18.5 also limits how far fitting a tiny accuracy box can zoom in.
			setMaxZoomPreference(18.5f)
			
			setOnMapClickListener(::onMapClicked)
			setOnCameraMoveStartedListener(::onCameraMoveStartedListener)
			setOnMarkerClickListener(::onMarkerClicked)
			setOnInfoWindowClickListener(::onInfoMarkerClicked)
			
			// The camera is positioned in onGlobalLayout because bounds-based camera updates need
			// the map view to have a size.
			requireView().findViewById<MapView>(R.id.map_view).viewTreeObserver?.addOnGlobalLayoutListener(this@DeviceLocationsFragment)
			setInfoWindowAdapter(LocationDetailInfoWindowAdapter())
		}
		
		map = googleMap
		
		requestModeChange(Mode.LastSeen()) // loads initial data
	}
	
	/**
	 * Runs once because it unregisters itself. It then fits the manager's markers without
	 * animation or, with no markers, centers on the country.
	 */
	override fun onGlobalLayout() {
		requireView().findViewById<MapView>(R.id.map_view).viewTreeObserver?.removeOnGlobalLayoutListener(this)
		
		mapObjectManager?.fullBounds.let {
			if (it == null)
				centerCameraOnCountry()
			else
				centerCamera(it, false)
		}
	}
	
	/**
	 * LastSeen requests every device in the zone with no date; VaporTrail requests one device on
	 * its date. The callback is ignored once the fragment is being removed or has no view.
	 * Otherwise a success updates the store and redraws, and runAfter receives the success flag.
	 */
	private fun refreshData(runAfter: (Boolean) -> Unit) {
		log.i(TAG, "Fetching data for $mode")
		
		val result: ((Result<DeviceLocationEventsResponse>) -> Unit) = { response ->
			if (!isRemoving && view != null) {
				if (response is Result.Success) {
					response.value.let {
						store.update(it.devices)
						onNewData()
					}
				}
				
				runAfter(response.isSuccess)
			}
		}
		when (val mode = mode) {
			is Mode.LastSeen -> {
				parentRepository.proxy.getDeviceLocations(parentRepository.zoneId, null, result)
			}
			is Mode.VaporTrail -> {
				parentRepository.proxy.getDeviceLocations(
					listOf(mode.device.id),
					mode.date,
					result
				)
			}
		}
	}
	
	/**
	 * update returns whether any marker changed, and only then are the slider increments refreshed
	 * for a trail. The overlay is updated on every call, and the camera follows the focused marker
	 * only in LastSeen mode with followMarker set.
	 */
	private fun onNewData() {
		val map = this.map
		val mapObjectManager = mapObjectManager
		
		if (map != null && mapObjectManager != null && mapObjectManager.update(map)) {
			if (mapObjectManager is VaporTrailObjectManager)
				(view?.findViewById<View>(R.id.seek_bar) as VariableIncrementSeekBar<Instant>).setIncrements(mapObjectManager.sliderIncrements)
		}
		
		updateNoDataOverlay()
		
		mapObjectManager?.focusedMarker?.let {
			if (mode is Mode.LastSeen && followMarker) {
				map?.stopAnimation()
				map?.animateCamera(CameraUpdateFactory.newLatLng(it.position))
			}
		}
	}
	
	/**
	 * Moves the camera to the geocoded position of the default locale's country name, written in
	 * the root locale, at zoom 3. If geocoding fails or finds nothing, it keeps a fixed fallback
	 * point at the map's minimum zoom.
	 */
	private fun centerCameraOnCountry() {
		val map = map ?: return
		val marketLocale = Locale.ROOT
		val geocoder = Geocoder(activity, marketLocale)
		val countryCode = Locale.getDefault().getDisplayCountry(marketLocale)
		log.i(TAG, "Focusing on country code $countryCode")
		var target = LatLng(13.0, -170.0)
		var zoomLevel = map.minZoomLevel
		try {
			// Only one geocoder result is requested; an IOException leaves the fallback in place.
			for (address in geocoder.getFromLocationName(countryCode, 1)) {
				target = LatLng(address.latitude, address.longitude)
				zoomLevel = 3.0f
				log.i(TAG, "Country $countryCode resolved to $target")
			}
		} catch (e: IOException) {
			e.printStackTrace()
		}
		
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoomLevel))
	}
	
	private fun onMapClicked(lng: LatLng) {
		followMarker = false
	}
	
	/**
	 * Only user gestures stop following; camera moves made by the code itself leave it on.
	 */
	private fun onCameraMoveStartedListener(i: Int)
	{
		if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
			followMarker = false
		}
	}
	
	/**
	 * Tapping a last-seen info window opens today's history for that device. The first time, it
	 * also shows two chained tutorials: the slider, then the day selector. In history mode a tap
	 * does nothing.
	 */
	private fun onInfoMarkerClicked(marker: Marker)
	{
		val markerObject = marker.tag as? MarkerObject ?: return
		val device = markerObject.device
		if (mode is Mode.LastSeen) {
			requestModeChange(Mode.VaporTrail(DateTime(), device))
			if (!parentRepository.hasSeenTutorial("showcase_location_history"))
			{
				val tutorial1 = ShowCaseFragment().follow(requireView().findViewById(R.id.seek_bar))
					.withContent(R.drawable.circle_icon_clock, R.layout.include_showcase_location_slider, R.string.next)
				val tutorial2 = ShowCaseFragment().follow(requireView().findViewById(R.id.button_previous_day))
					.withContent(R.drawable.circle_icon_calendar, R.layout.include_showcase_location_date_selector)
				// tutorial2 is shown only after tutorial1 finishes.
				tutorial1.then {
					tutorial2.show(parentFragmentManager, "showcase_datetime")
				}
				tutorial1.show(parentFragmentManager, "showcase_slider")
				parentRepository.setTutorialSeen("showcase_location_history", true)
			}
		}
	}
	
	/**
	 * Fits the marker whose info window is open and resumes following it; otherwise it fits all
	 * markers. With neither, it does nothing.
	 */
	private fun onCenterButtonClick() {
		val mapObjectManager = mapObjectManager ?: return
		
		mapObjectManager.focusedMarker?.let {
			followMarker = true
			centerCamera(mapObjectManager.getBounds(it), true)
		} ?: mapObjectManager.fullBounds?.let {
			centerCamera(it, true)
		}
	}
	
	/**
	 * Steps are bounded by updateDateSelector, which disables previous at seven days back and next
	 * at today.
	 */
	private fun onPreviousDayClick() {
		(mode as? Mode.VaporTrail)?.let {
			requestModeChange(Mode.VaporTrail(it.date.minusDays(1), it.device))
		}
	}
	
	private fun onNextDayClick() {
		(mode as? Mode.VaporTrail)?.let {
			requestModeChange(Mode.VaporTrail(it.date.plusDays(1), it.device))
		}
	}
	
	/**
	 * Stores the new mode even before the map exists. With a map, it swaps managers: the old
	 * markers are removed, the new manager draws from the cached store, the camera fits them and
	 * the UI updates. It then fetches fresh data; the callback re-fits only if the bounds changed
	 * and resets the slider against the new increments.
	 */
	private fun requestModeChange(mode: Mode) {
		this.mode = mode
		
		val map = map ?: return
		
		val seekBar = requireView().findViewById<VariableIncrementSeekBar<Instant>>(R.id.seek_bar)
		
		mapObjectManager?.removeFromMap()
		val mapObjectManager = when (mode) {
			is Mode.LastSeen -> {
				LastSeenObjectManager(store, ownerId)
			}
			is Mode.VaporTrail -> {
				VaporTrailObjectManager(
					store,
					mode.device,
					getDaysInThePast(mode.date),
					null
				)
			}
		}
		this.mapObjectManager = mapObjectManager
		mapObjectManager.update(map)
		
		val bounds = mapObjectManager.fullBounds?.also {
			centerCamera(it, true)
		}
		
		updateUI()
		
		if (mapObjectManager is LastSeenObjectManager) {
			seekBar.clearAnimation()
			seekBar.visibility = View.INVISIBLE
			
		} else if (mapObjectManager is VaporTrailObjectManager) {
			seekBar.visibility = View.VISIBLE
			seekBar.setIncrements(mapObjectManager.sliderIncrements)
			
			// Today's trail starts at its latest point, while past days start at their earliest.
			if (getDaysInThePast((mode as Mode.VaporTrail).date) == 0) {
				seekBar.progress = seekBar.lastIncrementPosition()
			} else {
				seekBar.progress = seekBar.firstIncrementPosition()
			}
			seekBar.closestIncrement.second?.let { instant ->
				mapObjectManager.goToInstant(map, instant, false)
			}
		}
		
		// The lambda works on the manager and the mode parameter from this call, not on the
		// fields.
		refreshData {
			val currentMarkerBounds = mapObjectManager.fullBounds
			if (currentMarkerBounds == null)
				return@refreshData
			
			// bounds is the fit made from cached data above; equal bounds skip a second camera
			// animation.
			if (currentMarkerBounds != bounds)
				centerCamera(currentMarkerBounds, true)
			
			if (mapObjectManager is VaporTrailObjectManager && mode is Mode.VaporTrail) {
				seekBar.setIncrements(mapObjectManager.sliderIncrements)
				
				if (getDaysInThePast((mode as Mode.VaporTrail).date) == 0)
					seekBar.progress = seekBar.lastIncrementPosition()
				else
					seekBar.progress = seekBar.firstIncrementPosition()
				
				seekBar.closestIncrement.second?.let { instant ->
					mapObjectManager.goToInstant(map, instant, false)
				}
			}
			
			// Following resumes after every mode change.
			followMarker = true
		}
	}
	
	/**
	 * Back from history returns to LastSeen and consumes the event; only LastSeen passes it on.
	 */
	override fun onBackPressed(): Boolean {
		return if (mode is Mode.LastSeen) {
			super.onBackPressed()
		} else {
			requestModeChange(Mode.LastSeen())
			true
		}
	}
	
	/**
	 * Refresh is shown only in LastSeen; the title is recomputed and pushed to the navigation
	 * layout.
	 */
	private fun updateUI() {
		requireView().findViewById<FloatingActionButton>(R.id.button_refresh).visibility =
			if (mode is Mode.LastSeen) View.VISIBLE else View.INVISIBLE
		requireView().findViewById<FloatingActionButton>(R.id.button_center).visibility =
			View.VISIBLE
		
		updateDateSelector()
		
		setTitle()
		navigationLayout?.updateTitle()
	}
	
	/**
	 * The selector is shown only for VaporTrail. Previous is enabled while fewer than 7 days back
	 * and next while before today. Days 0 to 6 get a day-granularity relative prefix, exactly 7
	 * gets week granularity, and the formatted date follows without the year. The date is rebuilt
	 * from now minus the day count, so it carries today's time of day.
	 */
	private fun updateDateSelector() {
		val context = context ?: return
		
		requireView().findViewById<RelativeLayout>(R.id.date_selector).visibility =
			if (mode is Mode.VaporTrail) View.VISIBLE else View.GONE
		
		(mode as? Mode.VaporTrail)?.let {
			requireView().findViewById<ImageButton>(R.id.button_previous_day).let {
				it.isEnabled = getDaysInThePast((mode as Mode.VaporTrail).date) < 7
				it.setColorFilter(
					if (it.isEnabled)
						ContextCompat.getColor(context, R.color.blue_2)
					else
						ContextCompat.getColor(context, R.color.grey_2)
				)
			}
			requireView().findViewById<ImageButton>(R.id.button_next_day).let {
				it.isEnabled = getDaysInThePast((mode as Mode.VaporTrail).date) > 0
				it.setColorFilter(
					if (it.isEnabled)
						ContextCompat.getColor(context, R.color.blue_2)
					else
						ContextCompat.getColor(context, R.color.grey_2)
				)
			}
			val now = DateTime()
			val date = now.minusDays(getDaysInThePast(it.date))
			val relativeDate = if (getDaysInThePast(it.date) <= 7) {
				DateUtils.getRelativeTimeSpanString(
					date.millis,
					now.millis,
					if (getDaysInThePast(it.date) == 7) DateUtils.WEEK_IN_MILLIS else DateUtils.DAY_IN_MILLIS
				).toString() + ", "
			} else {
				""
			}
			val formattedDate = DateUtils.formatDateTime(activity, date.millis, DateUtils.FORMAT_NO_YEAR)
			requireView().findViewById<TextView>(R.id.date_label).text = relativeDate + formattedDate
		}
	}
	
	/**
	 * With no markers, it shows the overlay and hides the slider and both buttons; the title line
	 * shows the device name only in history mode. Otherwise it restores the normal visibility for
	 * the current mode.
	 */
	private fun updateNoDataOverlay() {
		val noData = mapObjectManager?.isEmpty ?: false
		if (noData) {
			requireView().findViewById<FrameLayout>(R.id.no_data_overlay).visibility = View.VISIBLE
			requireView().findViewById<VariableIncrementSeekBar<Instant>>(R.id.seek_bar).visibility = View.INVISIBLE
			requireView().findViewById<FloatingActionButton>(R.id.button_refresh).visibility = View.INVISIBLE
			requireView().findViewById<FloatingActionButton>(R.id.button_center).visibility = View.INVISIBLE
			when (val mode = mode) {
				is Mode.VaporTrail -> {
					requireView().findViewById<TextView>(R.id.no_data_title).visibility = View.VISIBLE
					requireView().findViewById<TextView>(R.id.no_data_title).text = mode.device.name
				}
				else -> {
					requireView().findViewById<TextView>(R.id.no_data_title).visibility = View.GONE
				}
			}
			requireView().findViewById<TextView>(R.id.no_data_message).text =
				if (mode is Mode.LastSeen)
					getString(R.string.no_data_available)
				else
					getString(R.string.no_data_available_for_this_day)
		} else {
			requireView().findViewById<FrameLayout>(R.id.no_data_overlay).visibility = View.GONE
			requireView().findViewById<VariableIncrementSeekBar<Instant>>(R.id.seek_bar).visibility =
				if (mode is Mode.VaporTrail) View.VISIBLE else View.INVISIBLE
			requireView().findViewById<FloatingActionButton>(R.id.button_refresh).visibility =
				if (mode is Mode.LastSeen) View.VISIBLE else View.INVISIBLE
			requireView().findViewById<FloatingActionButton>(R.id.button_center).visibility = View.VISIBLE
		}
	}
	
	/**
	 * Spins the refresh button six turns over 15 s and disables it, then asks the repository for a
	 * location update. Only an error stops the spin early, and that waits until the fragment is
	 * resumed.
	 */
	private fun requestLocations() {
		log.i(TAG, "Requesting device locations")
		view?.findViewById<FloatingActionButton>(R.id.button_refresh)?.let {
			it.isEnabled = false
			it.animate()
				.rotationBy(360f * 6)
				.setDuration(REQUESTING_LOCATIONS_DURATION)
				.withEndAction {
					view?.findViewById<FloatingActionButton>(R.id.button_refresh)?.isEnabled = true
				}
				.setInterpolator(LinearInterpolator())
				.start()
		}
		
		lifecycleScope.launch {
			val response = parentRepository.requestLocationsUpdate()
			if (response is Result.Error) {
				response.error
				lifecycleScope.launchWhenResumed {
					view?.findViewById<FloatingActionButton>(R.id.button_refresh)?.animate()?.cancel()
					view?.findViewById<FloatingActionButton>(R.id.button_refresh)?.isEnabled = true
				}
			}
		}
	}
	
	/**
	 * Does nothing without a view or while not visible. Exceptions from building or applying the
	 * update, such as bounds used before the map is laid out, are logged rather than thrown.
	 * Animated moves take 1500 ms.
	 */
	private fun centerCamera(bounds: LatLngBounds, animate: Boolean) {
		view?.findViewById<MapView>(R.id.map_view)
			?: return
		
		if (!isVisible)
			return
		
		try {
			val update = CameraUpdateFactory.newLatLngBounds(bounds, getPadding())
			if (animate) {
				map?.stopAnimation()
				map?.animateCamera(update, 1500, null)
			} else {
				map?.moveCamera(update)
			}
		} catch (e: Exception) {
			log.e(TAG, e.toString())
		}
		
	}
	
	/**
	 * A tenth of the view's shorter side plus the date selector's height when visible. For
	 * example, a 1080x1920 view with the selector hidden gets 108 px.
	 */
	private fun getPadding(): Int {
		val padding = requireView().measuredWidth.coerceAtMost(requireView().measuredHeight) / 10
		val dateSelector = requireView().findViewById<RelativeLayout>(R.id.date_selector)
		val dateSelectorHeight = if (dateSelector.visibility == View.VISIBLE) dateSelector.height else 0
		return padding + dateSelectorHeight
	}
	
	/**
	 * Unknown ids are ignored. In LastSeen it opens that device's info window and fits its
	 * accuracy box. In VaporTrail it switches the trail to that device on the same day.
	 */
	fun selectDevice(deviceId: String) {
		val device = store.findDevice(deviceId) ?: return
		
		when (val mode = mode) {
			is Mode.LastSeen -> {
				val manager = (mapObjectManager as? LastSeenObjectManager) ?: return
				val marker = manager.getLastSeenMarker(device) ?: return
				marker.showInfoWindow()
				centerCamera(manager.getBounds(marker), true)
			}
			is Mode.VaporTrail -> {
				requestModeChange(Mode.VaporTrail(mode.date, device))
			}
		}
	}
	
	override fun getAnalyticsScreen() = AnalyticsScreen.DEVICE_LOCATIONS

	// The seek bar's tag is true while the user is dragging it
	override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean)
	{
		// Only drag-driven changes move the trail; progress set by code is ignored.
		if (seekBar?.tag == true)
			showNearestMarkerInfoWindow()
	}

	override fun onStopTrackingTouch(seekBar: SeekBar)
	{
		seekBar.tag = false
		// Releasing the slider snaps it to its closest increment.
		showNearestMarkerInfoWindow(true)
	}

	override fun onStartTrackingTouch(seekBar: SeekBar)
	{
		seekBar.tag = true
		mapObjectManager?.focusedMarker?.hideInfoWindow()
	}
	
	/**
	 * Works only in history mode. It moves the trail to the slider's closest increment, snapping
	 * the slider first when snap is true, and gives haptic feedback when goToInstant returns true.
	 */
	private fun showNearestMarkerInfoWindow(snap: Boolean = false) {
		val map = map ?: return
		val mapObjectManager = mapObjectManager
		if (mapObjectManager !is VaporTrailObjectManager)
			return
		
		val bar = (view?.findViewById<View>(R.id.seek_bar) as? VariableIncrementSeekBar<Instant>) ?: return
		val pair = if (snap) bar.snapToClosestValue() else bar.closestIncrement
		pair.second?.let { instant ->
			if(mapObjectManager.goToInstant(map, instant, true)) {
				requireView().findViewById<VariableIncrementSeekBar<Instant>>(R.id.seek_bar).performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
			}
		}
	}
}
