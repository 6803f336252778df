// Stand-in for Google Maps: a plain view and a map object that keeps the markers it is given; nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<>();

	GoogleMap() {}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options, markers);
		markers.add(m);
		return m;
	}

	public void clear() { markers.clear(); }

	public void setMapType(int type) {}

	public void moveCamera(CameraUpdate update) {}

	public void setOnMarkerClickListener(OnMarkerClickListener l) {}
}
