/*
 * Shows a Google map either of crime locations for the institute or of one bus's current position.
 * Which one is chosen on each resume by comparing the intent's "title" extra with
 * R.string.busroute_map_title. onCreate builds the screen and tries to obtain the map; onResume
 * retries the map, then sends a Volley POST whose response adds markers and zooms the camera. A
 * shared SmoothProgressBar shows while a request is pending and is hidden on success or error.
 * When Consts.IS_EMERGENCY_ARRIVED is set, resuming closes the screen instead of loading anything.
 */
package com.peldevo.shield.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.peldevo.shield.AppController;
import com.peldevo.shield.Consts;
import com.peldevo.shield.R;
import com.peldevo.shield.preferences.PrefEntity;
import com.peldevo.shield.preferences.Preferences;
import com.peldevo.shield.smoothprogressbar.SmoothProgressBar;
import com.peldevo.shield.utils.CommonUtils;
import com.peldevo.shield.utils.GPSTracker;
import com.peldevo.shield.utils.ToastUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class to show the Crime locations on the Google map.
 */
public class BasicMapDemoActivity extends BaseActivity implements GoogleMap.OnInfoWindowClickListener {

	private GoogleMap mMap;
	private SmoothProgressBar progressBarSupport;

	double latitude, longitude;
	GPSTracker gpsTracker;
	LatLng myLatLng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_crime_map);
			// The title and back views exist here because BaseActivity.onCreate has already
			// inflated the custom bar.
			tvScreenTitle.setText(getString(R.string.crime_map_title));
			tvScreenBack.setVisibility(View.VISIBLE);

			progressBarSupport = (SmoothProgressBar) findViewById(R.id.progressBarCrimeMap);
			// Requests set progress to 10 of this 100 as a started marker and reset it to 0 when
			// they finish.
			progressBarSupport.setMax(100);

			// May leave mMap null if the fragment's map is not ready yet; onResume tries again.
			setUpMapIfNeeded();

			View.OnClickListener backListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			};

			tvScreenBack.setOnClickListener(backListener);
	}

	/**
	 * Does not call super, so nothing is written to outState for this screen.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();
		// Goes straight to the superclass back handling, skipping the slide-out animation added in
		// this class's onBackPressed.
		if (Consts.IS_EMERGENCY_ARRIVED) {
			super.onBackPressed();
		} else {
			// With no extras, no request is made. When extras exist, a "title" string is required
			// because equals is called on it; the bus branch also reads "busid".
			if (getIntent().getExtras() != null) {
				if (getIntent().getExtras().getString("title").equals(getString(R.string.busroute_map_title))) {
					tvScreenTitle.setText(getIntent().getExtras().getString("title"));
					getBusNextStop(getIntent().getExtras().getString("busid"));
				} else {
					tvScreenTitle.setText(getIntent().getExtras().getString("title"));

					getCrimeCities();
				}
			}
		}
	}

	/**
	 * Call service to fetch the Crime city locations on the map. It is called
	 * when the screen is not opened for a bus route.
	 */
	private void getCrimeCities() {
		// Without a network only a toast is shown, and the map is left as it is.
		if (CommonUtils.isNetworkAvailable(this)) {
			progressBarSupport.setVisibility(View.VISIBLE);
			progressBarSupport.setProgress(10);

			String urlString = Preferences.getPreference(this, PrefEntity.INSTITUTE_SERVER_URL);
			// The query is appended directly to the stored server URL, so that preference must
			// already end where a parameter can follow.
			String url = urlString + "api_name=crime_map&inst_id=" + Preferences.getPreference(this, PrefEntity.INSTITUTE_ID);

			StringRequest strReq = new StringRequest(Method.POST, url, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					progressBarSupport.setVisibility(View.GONE);
					progressBarSupport.setProgress(0);
					try {
						if (Consts.IS_DEBUG) Log.d("Log", "Responce : " + response);
						if (response.length() > 0) {
							// The body must be a JSON array whose elements each have "lat",
							// "long", "title" and "description", with coordinates as numeric
							// strings. Any parse error lands in the catch below, and markers added
							// before it stay on the map.
							JSONArray mainJSONObject = new JSONArray(response);
							if (mainJSONObject.length() > 0) {
								for (int i = 0; i < mainJSONObject.length(); i++) {
									JSONObject crimeObject = mainJSONObject.getJSONObject(i);
									String lat = crimeObject.getString("lat");
									String lng = crimeObject.getString("long");
									// The field is overwritten for each element, so after the loop
									// it holds the last crime's position.
									myLatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
									MarkerOptions marker = new MarkerOptions().position(myLatLng).title(crimeObject.getString("title")).snippet(crimeObject.getString("description"));
									marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_pin));
									mMap.addMarker(marker);
								}
								// Zooms to level 9 on the last element; for example, three crimes
								// leave the camera on the third one.
								if (mMap != null) mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 9));
							} else {
								// An empty array falls back to the device position from
								// GPSTracker, marked with the title "You".
								GPSTracker gpsTracker = new GPSTracker(BasicMapDemoActivity.this);
								latitude = gpsTracker.getLatitude();
								longitude = gpsTracker.getLongitude();

								// creating a LatLng Object to store Coordinates
								LatLng myLatLng = new LatLng(latitude, longitude);

								MarkerOptions marker = new MarkerOptions().position(myLatLng).title("You").snippet("Your current location");
								marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_pin));
								// adding marker to the map
								if (mMap != null) {
									mMap.addMarker(marker);
									mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 9));
								}
							}
						} else {
							// An empty body also falls back to the device position, but this
							// marker has no title or snippet.
							GPSTracker gpsTracker = new GPSTracker(BasicMapDemoActivity.this);
							latitude = gpsTracker.getLatitude();
							longitude = gpsTracker.getLongitude();
							
							// creating a LatLng Object to store Coordinates
							LatLng myLatLng = new LatLng(latitude, longitude);
							
							if (mMap != null) {
								mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 9));
								MarkerOptions markers = new MarkerOptions().position(myLatLng);
								markers.icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_pin));
								mMap.addMarker(markers);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					progressBarSupport.setVisibility(View.GONE);
					progressBarSupport.setProgress(0);
					ToastUtils toastUtils = new ToastUtils(BasicMapDemoActivity.this);
					toastUtils.showToast(getString(R.string.something_wrong_alert));
				}
			});
			// Queued on the app-wide Volley queue from AppController under this tag; the listeners
			// run later, after this method has returned.
			AppController.getInstance().addToRequestQueue(strReq, "CRIME_MAP_LOCATION");
		} else {
			ToastUtils toast = new ToastUtils(this);
			toast.showToast(getResources().getString(R.string.check_internet_alert));
		}
	}

	/**
	 * Call service to fetch the current location of a bus and show it on the
	 * map. It is called when the screen is opened for a bus route.
	 * 
	 * @param busid
	 *            Id of the Bus.
	 */
	private void getBusNextStop(String busid) {
		if (CommonUtils.isNetworkAvailable(this)) {
			progressBarSupport.setVisibility(View.VISIBLE);
			progressBarSupport.setProgress(10);

			String urlString = Preferences.getPreference(this, PrefEntity.INSTITUTE_SERVER_URL);
			// busid comes from the "busid" extra and is appended as given.
			String url = urlString + "api_name=busCurrentLocation&bus_id=" + busid;

			StringRequest strReq = new StringRequest(Method.POST, url, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					progressBarSupport.setVisibility(View.GONE);
					progressBarSupport.setProgress(0);
					if (Consts.IS_DEBUG) Log.d("Log", "Result : " + response);

					try {
						// Expects a JSON object; without a "data" key nothing is drawn. Its "lat"
						// and "long" strings become one default marker at zoom 9, and each resume
						// adds another marker from a fresh request.
						JSONObject mainJSONObject = new JSONObject(response);
						if (mainJSONObject.has("data")) {

							String lat = mainJSONObject.getJSONObject("data").getString("lat");
							String lng = mainJSONObject.getJSONObject("data").getString("long");
							myLatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
							if (mMap != null) {
								mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 9));
								mMap.addMarker(new MarkerOptions().position(myLatLng));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					progressBarSupport.setVisibility(View.GONE);
					progressBarSupport.setProgress(0);
					ToastUtils toastUtils = new ToastUtils(BasicMapDemoActivity.this);
					toastUtils.showToast(getString(R.string.something_wrong_alert));
				}
			});
			AppController.getInstance().addToRequestQueue(strReq, "FETCH_BUS_LOCATION");
		} else {
			ToastUtils toast = new ToastUtils(this);
			toast.showToast(getResources().getString(R.string.check_internet_alert));
		}
	}

	/**
	 * Initialize Google map.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			// setting up map.
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applied after super.onBackPressed, using R.anim.stay for the screen returned to and
		// R.anim.slide_out_up for this one.
		overridePendingTransition(R.anim.stay, R.anim.slide_out_up);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
	}

	private void setCurrentLocation() {
		// Centres at zoom 9 on the GPSTracker position and drops a blue pin there; the local
		// LatLng leaves the myLatLng field untouched.
		GPSTracker gpsTracker = new GPSTracker(this);
		latitude = gpsTracker.getLatitude();
		longitude = gpsTracker.getLongitude();
		
		// creating a LatLng Object to store Coordinates
		LatLng myLatLng = new LatLng(latitude, longitude);
		
		if (mMap != null) {
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 9));
			// adding marker to the map
			mMap.addMarker(new MarkerOptions().position(myLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.blue_pin)));
		}
	}
}
