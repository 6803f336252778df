// Stand-in for Google Maps: a plain view and a map object that keeps the markers it is given; nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final LatLng position;
	private final String title;
	private final List<Marker> owner;
	private Object tag;
	private boolean infoShown;

	/** Made by GoogleMap.addMarker; owner is the map's marker list. */
	public Marker(MarkerOptions o, List<Marker> owner) {
		position = o.position;
		title = o.title;
		this.owner = owner;
	}

	public LatLng getPosition() { return position; }

	public String getTitle() { return title; }

	public void setTag(Object t) { tag = t; }

	public Object getTag() { return tag; }

	/** Only one info window is open on a map at a time. */
	public void showInfoWindow() {
		for (Marker m : owner) m.infoShown = false;
		infoShown = true;
	}

	public boolean isInfoWindowShown() { return infoShown; }
}
