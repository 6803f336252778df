// Stand-in for Google Maps: a plain view and a map object that keeps the markers it is given; nothing is drawn.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	String title;

	public MarkerOptions position(LatLng p) { position = p; return this; }

	public MarkerOptions title(String t) { title = t; return this; }

	public MarkerOptions snippet(String s) { return this; }

	public MarkerOptions icon(BitmapDescriptor i) { return this; }
}
