// Stand-in for Google Maps: a plain view and a map object that keeps the markers it is given; nothing is drawn.
package com.google.android.gms.maps;

public final class CameraUpdate {
	CameraUpdate() {}
}
