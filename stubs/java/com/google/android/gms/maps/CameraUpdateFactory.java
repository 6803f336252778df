// Stand-in for Google Maps: a plain view and a map object that keeps the markers it is given; nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {}

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		return new CameraUpdate();
	}
}
