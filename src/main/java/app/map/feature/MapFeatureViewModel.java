/*
 * Holds two repositories, each with its own worker, so boundary and fault loads don't queue behind
 * each other. It also holds the current polyline SparseArray, and both workers are stopped when
 * the model is cleared.
 */
package app.map.feature;

import android.util.SparseArray;

import androidx.lifecycle.ViewModel;

import java.util.concurrent.atomic.AtomicReference;

public class MapFeatureViewModel extends ViewModel {
    public final MapFeatureRepository boundaryRepository = new MapFeatureRepository();
    public final MapFeatureRepository faultRepository = new MapFeatureRepository();
    private final AtomicReference polylines = new AtomicReference<>(new SparseArray());

    @Override
    protected void onCleared() {
        this.boundaryRepository.shutdown();
        this.faultRepository.shutdown();
    }

    public SparseArray getPolylines() {
        return (SparseArray) this.polylines.get();
    }

    public void setPolylines(SparseArray polylines) {
        // Null becomes an empty array, so getPolylines never returns null.
        this.polylines.set(polylines != null ? polylines : new SparseArray());
    }
}
