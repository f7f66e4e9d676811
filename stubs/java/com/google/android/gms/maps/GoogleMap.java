/*
 * Stand-in for the Maps GoogleMap, for running under Robolectric here: no rendering; it keeps the
 * markers and the camera target and writes them as plain text into its fragment's TextView.
 */
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraUpdate camera;
	private TextView textView;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		showText();
		return marker;
	}

	public void animateCamera(CameraUpdate update) {
		camera = update;
		showText();
	}

	/**
	 * The markers added so far, oldest first.
	 */
	public List<Marker> getMarkers() {
		return markers;
	}

	/**
	 * Set by SupportMapFragment once its view exists; the text is written then and on each change.
	 */
	void setTextView(TextView textView) {
		this.textView = textView;
		showText();
	}

	/**
	 * One line per marker, "title: snippet (lat, lng)" (title and snippet left out when unset),
	 * then the camera target.
	 */
	private void showText() {
		if (textView == null) {
			return;
		}
		StringBuilder text = new StringBuilder();
		for (Marker marker : markers) {
			if (marker.getTitle() != null) {
				text.append(marker.getTitle()).append(": ");
			}
			if (marker.getSnippet() != null) {
				text.append(marker.getSnippet()).append(' ');
			}
			text.append(format(marker.getPosition())).append('\n');
		}
		if (camera != null) {
			text.append("Camera: ").append(format(camera.target)).append(" zoom ").append(camera.zoom);
		}
		textView.setText(text);
	}

	private static String format(LatLng latLng) {
		return "(" + latLng.latitude + ", " + latLng.longitude + ")";
	}
}
