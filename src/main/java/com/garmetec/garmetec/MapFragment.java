package com.garmetec.garmetec;

import android.app.Fragment;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import app.data.DatabaseHelper;
import app.data.Quake;
import app.data.QuakeLists;
import app.data.Volcano;
import app.data.VolcanoCache;

/**
 * Tab 1: the stored quakes (the archive while the date filter is set) and volcanoes as markers,
 * following the map prefs of ActivityMapLayers: mapType, showOnMap (0 both, 1 quakes, 2
 * volcanoes), mapQuickfilter (minimum magnitude, 0 all) and minLevel (lowest volcano status).
 * A pending selection of MainActivity (selectedEqId, selectedVolcanoId, selectedLocation) is
 * shown when the map refreshes. A tapped marker opens its card.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {

	private MapView mapView;
	private GoogleMap map;
	/** Markers by quake uid and by volcano uid. */
	final SparseArray<Marker> eqMarkers = new SparseArray<>();
	final SparseArray<Marker> volcanoMarkers = new SparseArray<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(getActivity());
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);
		return mapView;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.setOnMarkerClickListener(marker -> {
			MainActivity a = (MainActivity) getActivity();
			if (a != null) a.showEqById((Integer) marker.getTag(), eqMarkers.get((Integer) marker.getTag()) == marker ? 0 : 1);
			return false;
		});
		refresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		refresh();
	}

	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		mapView.onDestroy();
		map = null;
		super.onDestroyView();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) refresh();
	}

	/** Shows the map if it was hidden (wide layout: the map panel) and applies the pending selection. */
	public void reveal() {
		if (isHidden()) getFragmentManager().beginTransaction().show(this).commitAllowingStateLoss();
		refresh();
	}

	/**
	 * Reads the stored quakes (and changed volcanoes) again, redraws the markers and shows a
	 * pending selection.
	 */
	public void refresh() {
		MainActivity a = (MainActivity) getActivity();
		if (map == null || a == null) return;
		refreshMarkers(true);
		if (!a.pendingRefresh) return;
		a.pendingRefresh = false;
		if (a.selectedEqId > 0) showEq(a.selectedEqId, true, false);
		else if (a.selectedVolcanoId > 0) select(volcanoMarkers.get(a.selectedVolcanoId), true);
		else if (a.selectedLocation != null)
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(a.selectedLocation.latitude, a.selectedLocation.longitude), 6f));
	}

	/**
	 * Redraws the markers, with reload from the stored rows and volcanoes (else from the lists in
	 * memory). The marker that was open is opened again.
	 */
	public void refreshMarkers(boolean reload) {
		MainActivity a = (MainActivity) getActivity();
		if (map == null || a == null) return;
		if (reload && a.dateFilterSet) QuakeLists.archiveQuakes = DatabaseHelper.queryRows("earthquakes_archive", "parentid=0");
		else if (reload) QuakeLists.recentQuakes = DatabaseHelper.queryRows("earthquakes", "parentid=0");
		if (reload) VolcanoCache.refresh();
		int selEq = 0, selVolcano = 0;
		for (int i = 0; i < eqMarkers.size(); i++) if (eqMarkers.valueAt(i).isInfoWindowShown()) selEq = eqMarkers.keyAt(i);
		for (int i = 0; i < volcanoMarkers.size(); i++)
			if (volcanoMarkers.valueAt(i).isInfoWindowShown()) selVolcano = volcanoMarkers.keyAt(i);
		map.clear();
		eqMarkers.clear();
		volcanoMarkers.clear();
		int mapType = MyApplication.getIntPrefOrZero("mapType");
		map.setMapType(mapType > 0 ? mapType : GoogleMap.MAP_TYPE_SATELLITE);
		int showOnMap = MyApplication.getIntPrefOrZero("showOnMap");
		if (showOnMap != 2) {
			int minMag = MyApplication.getIntPrefOrZero("mapQuickfilter");
			List<Quake> quakes = a.dateFilterSet ? QuakeLists.archiveQuakes : QuakeLists.recentQuakes;
			for (Quake q : quakes) {
				if (q.hidden || q.magnitude < minMag) continue;
				Marker m = map.addMarker(new MarkerOptions().position(new LatLng(q.latitude, q.longitude))
						.title("M" + q.magnitude + " " + q.location)
						.snippet(DateUtils.getRelativeTimeSpanString(q.time * 1000L).toString())
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
				m.setTag(q.id);
				eqMarkers.put(q.id, m);
			}
		}
		if (showOnMap != 1 && MyApplication.hasVolcanoes()) {
			int minLevel = MyApplication.getIntPrefOrZero("minLevel");
			for (Object o : VolcanoCache.volcanoes.values()) {
				Volcano v = (Volcano) o;
				if (v.status < minLevel) continue;
				Marker m = map.addMarker(new MarkerOptions().position(new LatLng(v.lat, v.lon)).title(v.name)
						.snippet(v.volcanoType).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
				m.setTag(v.uid);
				volcanoMarkers.put(v.uid, m);
			}
		}
		if (selEq > 0) select(eqMarkers.get(selEq), false);
		else if (selVolcano > 0) select(volcanoMarkers.get(selVolcano), false);
	}

	/** Opens the quake's marker, centres the map on it with moveCamera, and its card with openCard. */
	public boolean showEq(int uid, boolean moveCamera, boolean openCard) {
		if (!select(eqMarkers.get(uid), moveCamera)) return false;
		if (openCard) ((MainActivity) getActivity()).showEqById(uid, 0);
		return true;
	}

	private boolean select(Marker m, boolean moveCamera) {
		if (m == null || map == null) return false;
		m.showInfoWindow();
		if (moveCamera) map.moveCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), 6f));
		return true;
	}
}
