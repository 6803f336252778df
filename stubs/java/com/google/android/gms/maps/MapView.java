// Stand-in for Google Maps: a plain view and a map object that keeps the markers it is given; nothing is drawn.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

/** An empty view; the map is handed out once the view has been created. */
public class MapView extends FrameLayout {
	private final GoogleMap map = new GoogleMap();
	private boolean created;

	public MapView(Context context) {
		super(context);
	}

	public void onCreate(Bundle savedInstanceState) { created = true; }

	public void onResume() {}

	public void onPause() {}

	public void onDestroy() { created = false; }

	public void getMapAsync(OnMapReadyCallback callback) {
		post(() -> {
			if (created) callback.onMapReady(map);
		});
	}
}
