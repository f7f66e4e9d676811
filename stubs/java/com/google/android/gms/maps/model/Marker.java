/*
 * Stand-in for the Maps Marker, for running under Robolectric here: a marker kept by the text map
 * stand-in, readable by tests.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;
	private final String snippet;

	public Marker(MarkerOptions options) {
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
