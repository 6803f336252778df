/*
 * Loads fault and boundary line features from the local database for the visible bounds and zoom,
 * and keeps a map's polylines in step with them. requestFaults and requestBoundaries queue work on
 * one background thread and return a Future; results or errors are posted to the main thread
 * through the matching callback. The static query methods build a where clause from the bounds
 * plus a margin, filter by type and minimum length by zoom, and cap the row count. The static
 * update methods then diff a uid-keyed SparseArray against a result list, adding new polylines and
 * dropping stale ones.
 */
package app.map.feature;

import app.data.Alert;
import app.data.DatabaseHelper;
import app.data.Fault;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MapFeatureRepository {

    /**
     * Called on the main thread; onError gets query failures and also any exception thrown by
     * onLoaded.
     */
    public interface BoundaryCallback {
        void onLoaded(List boundaries);

        void onError(Throwable error);
    }

    /**
     * Same contract as BoundaryCallback, for fault results.
     */
    public interface FaultCallback {
        void onLoaded(List faults);

        void onError(Throwable error);
    }

    /**
     * One worker and an unbounded queue, so requests run strictly one at a time in submit order
     * and are not rejected while the pool is running.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), runnable -> newIoThread(runnable));
    /**
     * Every callback goes through this handler, so callbacks run on the main thread whichever
     * worker produced the result.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Syncs the polylines map to boundaries. Any key not among their uids is removed, so the map
     * must hold only this method's polylines. Existing entries are kept as they are, so width and
     * map type apply only to newly created ones.
     */
    public static void updateBoundaries(List boundaries, SparseArray polylines, GoogleMap googleMap, float zoom) {
        // Null inputs make the call a no-op and leave existing polylines untouched.
        if (googleMap == null || boundaries == null || polylines == null) {
            return;
        }
        // Wider lines at low zoom levels
        int width = zoom < 5.0f ? Math.max(1, 7 - Math.round(zoom)) : 1;
        // false for the normal (1) and terrain (3) map types
        boolean satelliteMap = !(googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL || googleMap.getMapType() == GoogleMap.MAP_TYPE_TERRAIN);
        // Width from the line above: zoom 3.0 gives 7-3=4, zoom 4.6 rounds to 5 and gives 2, zoom
        // 0 gives 7, and any zoom of 5 or more gives 1.
        int size = boundaries.size();
        // A capacity of twice the list size, at least 16, keeps the id set from rehashing as uids
        // are added.
        HashSet currentIds = new HashSet(Math.max(16, size * 2));
        for (int i = 0; i < size; i++) {
            Alert boundary = (Alert) boundaries.get(i);
            int uid = boundary.uid;
            currentIds.add(uid);
            // Only uids without an entry get a polyline. If createPolyline returns null nothing is
            // stored, so that uid is tried again on the next call.
            if (polylines.get(uid) == null) {
                Polyline newPolyline = Alert.createPolyline(boundary, googleMap, width, satelliteMap);
                if (newPolyline != null) {
                    // e receives the positive uid here, while updateFaults passes -uid.
                    newPolyline.e(uid);
                    polylines.put(uid, newPolyline);
                }
            }
        }
        int polylineCount = polylines.size();
        // Stale keys are gathered first and removed in a second pass, because removing from a
        // SparseArray while walking it by index would shift later entries and skip some.
        ArrayList staleIds = new ArrayList(polylineCount);
        for (int i = 0; i < polylineCount; i++) {
            int keyAt = polylines.keyAt(i);
            if (!currentIds.contains(keyAt)) {
                staleIds.add(keyAt);
            }
        }
        int staleCount = staleIds.size();
        for (int i = 0; i < staleCount; i++) {
            int intValue = ((Integer) staleIds.get(i)).intValue();
            Polyline polyline = (Polyline) polylines.get(intValue);
            if (polyline != null) {
                polyline.d();
            }
            // The key is removed even when its stored value is null, so no empty entries remain.
            polylines.remove(intValue);
        }
    }

    /**
     * Same sync as updateBoundaries for Fault items: keys absent from faults are dropped, so the
     * map must hold only fault polylines, and existing entries keep the width and map type they
     * were created with.
     */
    public static void updateFaults(List faults, SparseArray polylines, GoogleMap googleMap, float zoom) {
        if (googleMap == null || faults == null || polylines == null) {
            return;
        }
        // Wider lines at low zoom levels
        int width = zoom < 5.0f ? Math.max(1, 7 - Math.round(zoom)) : 1;
        // false for the normal (1) and terrain (3) map types
        boolean satelliteMap = !(googleMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL || googleMap.getMapType() == GoogleMap.MAP_TYPE_TERRAIN);
        int size = faults.size();
        HashSet currentIds = new HashSet(Math.max(16, size * 2));
        for (int i = 0; i < size; i++) {
            Fault fault = (Fault) faults.get(i);
            int uid = fault.uid;
            currentIds.add(uid);
            if (polylines.get(uid) == null) {
                Polyline newPolyline = Fault.createPolyline(fault, googleMap, width, satelliteMap);
                if (newPolyline != null) {
                    // e receives the negated uid, but the map key stays the positive uid, so the
                    // lookups and stale checks use uid.
                    newPolyline.e(-uid);
                    polylines.put(uid, newPolyline);
                }
            }
        }
        int polylineCount = polylines.size();
        ArrayList staleIds = new ArrayList(polylineCount);
        for (int i = 0; i < polylineCount; i++) {
            int keyAt = polylines.keyAt(i);
            if (!currentIds.contains(keyAt)) {
                staleIds.add(keyAt);
            }
        }
        int staleCount = staleIds.size();
        for (int i = 0; i < staleCount; i++) {
            int intValue = ((Integer) staleIds.get(i)).intValue();
            Polyline polyline = (Polyline) polylines.get(intValue);
            if (polyline != null) {
                polyline.d();
            }
            polylines.remove(intValue);
        }
    }

    /**
     * Runs on the main thread, posted by loadFaults after the query succeeds.
     */
    private static void deliverFaults(FaultCallback faultCallback, List list) {
        // An exception thrown by onLoaded goes to onError, which is not guarded.
        try {
            faultCallback.onLoaded(list);
        } catch (Throwable error) {
            faultCallback.onError(error);
        }
    }

    private static void deliverFaultError(FaultCallback faultCallback, Throwable error) {
        faultCallback.onError(error);
    }

    /**
     * Runs on the worker thread. Any throwable from the query, such as a database error or a
     * missing column, is posted as onError. If the thread was interrupted, nothing is posted, so a
     * cancelled request gets neither onLoaded nor onError.
     */
    private void loadFaults(LatLngBounds latLngBounds, float zoom, boolean majorOnly, FaultCallback faultCallback) {
        try {
            List faults = queryFaults(latLngBounds, zoom, majorOnly);
            // queryFaults stops reading rows on interrupt and returns a partial list; this check
            // keeps that partial list from being delivered.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            this.mainHandler.post(() -> deliverFaults(faultCallback, faults));
        } catch (Throwable error) {
            this.mainHandler.post(() -> deliverFaultError(faultCallback, error));
        }
    }

    /**
     * Main-thread delivery for boundaries. An exception from onLoaded is passed to onError, and
     * one thrown by onError propagates out of the posted runnable.
     */
    private static void deliverBoundaries(BoundaryCallback boundaryCallback, List list) {
        try {
            boundaryCallback.onLoaded(list);
        } catch (Throwable error) {
            boundaryCallback.onError(error);
        }
    }

    private static void deliverBoundaryError(BoundaryCallback boundaryCallback, Throwable error) {
        boundaryCallback.onError(error);
    }

    /**
     * Worker-thread counterpart of loadFaults: an interrupted run posts nothing, and a failure
     * posts onError.
     */
    private void loadBoundaries(LatLngBounds latLngBounds, float zoom, BoundaryCallback boundaryCallback) {
        try {
            List boundaries = queryBoundaries(latLngBounds, zoom);
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            this.mainHandler.post(() -> deliverBoundaries(boundaryCallback, boundaries));
        } catch (Throwable error) {
            this.mainHandler.post(() -> deliverBoundaryError(boundaryCallback, error));
        }
    }

    /**
     * Daemon, so the worker does not keep the JVM alive; the fixed name identifies it in thread
     * listings.
     */
    private static Thread newIoThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "MapFeatureRepository-IO");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Zoom below 4 returns an empty list without querying. Otherwise latitude is padded by 2
     * degrees and longitude by lonMargin. Types below 25 are kept except 14 to 17, and a length
     * filter is added only when minLength is at least 20.
     */
    public static List queryFaults(LatLngBounds latLngBounds, float zoom, boolean majorOnly) {
        int minLength;
        if (zoom < 4.0f) {
            return new ArrayList(0);
        }
        // Above zoom 7 up to 2500 rows are read; from 4 to 7, up to 1500.
        int limit = zoom > 7.0f ? 2500 : 1500;
        // Wider longitude margin towards the poles
        int lonMargin = 2;
        // Views lying wholly north of 60 or south of -60 latitude use 20 degrees, beyond 50 they
        // use 10, and all others 2. Bounds from 62 to 70 latitude pad longitude by 20 on each
        // side.
        if (latLngBounds.southwest.latitude > 60.0d || latLngBounds.northeast.latitude < -60.0d) {
            lonMargin = 20;
        } else if (latLngBounds.southwest.latitude > 50.0d || latLngBounds.northeast.latitude < -50.0d) {
            lonMargin = 10;
        }
        StringBuilder sb = new StringBuilder(256);
        sb.append("centerlat>").append(latLngBounds.southwest.latitude - 2.0d);
        sb.append(" AND centerlat<").append(latLngBounds.northeast.latitude + 2.0d);
        // Bounds crossing the antimeridian
        if (latLngBounds.southwest.longitude > latLngBounds.northeast.longitude) {
            // Example: southwest longitude 170 and northeast -170 with margin 2 gives
            // (centerlon>168 OR centerlon<-168). The parentheses keep the OR from escaping the AND
            // chain.
            sb.append(" AND (centerlon>").append(latLngBounds.southwest.longitude - lonMargin);
            sb.append(" OR centerlon<").append(latLngBounds.northeast.longitude + lonMargin).append(")");
        } else {
            sb.append(" AND centerlon>").append(latLngBounds.southwest.longitude - lonMargin);
            sb.append(" AND centerlon<").append(latLngBounds.northeast.longitude + lonMargin);
        }
        sb.append(" AND type<25");
        if (majorOnly) {
            // With majorOnly, a view at zoom 10 or more whose southwest corner is west of -150
            // longitude and whose latitudes lie between 15 and 25 gets 15. Other views get 60
            // above zoom 4, and 100 at exactly 4.
            minLength = (zoom >= 10.0f && latLngBounds.southwest.longitude < -150.0d && latLngBounds.southwest.latitude > 15.0d && latLngBounds.northeast.latitude < 25.0d) ? 15 : zoom > 4.0f ? 60 : 100;
        } else if (zoom > 8.0f) {
            // Without majorOnly the threshold falls as zoom rises: zoom 6.5 gives 20, zoom 7.5
            // gives 5, and zoom 9 gives 0.
            minLength = 0;
        } else if (zoom > 7.0f) {
            minLength = 5;
        } else if (zoom > 6.0f) {
            minLength = 20;
        } else if (zoom > 5.0f) {
            minLength = 50;
        } else {
            minLength = zoom > 4.0f ? 60 : 100;
        }
        // Thresholds below 20 (0, 5 and the majorOnly 15) add no length clause, so those views
        // read faults of any length.
        if (minLength >= 20) {
            sb.append(" AND length>").append(minLength);
        }
        sb.append(" AND type NOT IN(14,15,16,17)");
        ArrayList arrayList = new ArrayList(256);
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.query("uid,type,length,linestring", "faults", sb.toString(), null, limit, 0, false);
            // A null cursor yields an empty list rather than an error.
            if (cursor == null) {
                return arrayList;
            }
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column. The
            // finally block still closes the cursor, and loadFaults reports the exception through
            // onError.
            int uidColumn = cursor.getColumnIndexOrThrow("uid");
            int typeColumn = cursor.getColumnIndexOrThrow("type");
            int lengthColumn = cursor.getColumnIndexOrThrow("length");
            int linestringColumn = cursor.getColumnIndexOrThrow("linestring");
            // Checking for an interrupt before each row lets a cancelled Future end the scan
            // early.
            while (!Thread.currentThread().isInterrupted() && cursor.moveToNext()) {
                Fault fault = new Fault();
                fault.uid = cursor.getInt(uidColumn);
                fault.type = cursor.getInt(typeColumn);
                fault.length = cursor.getInt(lengthColumn);
                fault.linestring = cursor.getString(linestringColumn);
                arrayList.add(fault);
            }
            return arrayList;
        } finally {
            DatabaseHelper.closeCursor(cursor);
        }
    }

    /**
     * Pads bounds by 1 degree in latitude and longitude, or by 2 degrees in longitude when they
     * cross the antimeridian. Unlike queryFaults it queries at every zoom.
     */
    public static List queryBoundaries(LatLngBounds latLngBounds, float zoom) {
        StringBuilder sb = new StringBuilder(192);
        sb.append("centerlat>").append(latLngBounds.southwest.latitude - 1.0d);
        sb.append(" AND centerlat<").append(latLngBounds.northeast.latitude + 1.0d);
        // Bounds crossing the antimeridian
        if (latLngBounds.southwest.longitude > latLngBounds.northeast.longitude) {
            sb.append(" AND (centerlon>").append(latLngBounds.southwest.longitude - 2.0d);
            sb.append(" OR centerlon<").append(latLngBounds.northeast.longitude + 2.0d).append(")");
        } else {
            sb.append(" AND centerlon>").append(latLngBounds.southwest.longitude - 1.0d);
            sb.append(" AND centerlon<").append(latLngBounds.northeast.longitude + 1.0d);
        }
        // Below zoom 5 only types 32 and up are read; from zoom 5 on, types 25 to 31 are read.
        if (zoom < 5.0d) {
            sb.append(" AND type>=32");
        } else {
            sb.append(" AND type>=25");
            sb.append(" AND type<=31");
        }
        // Zoom 2 gives length>100, zoom 3.5 gives length>50, and zoom 4 or more adds no length
        // clause.
        int minLength = zoom < 3.0d ? 100 : zoom < 4.0d ? 50 : 0;
        if (minLength > 0) {
            sb.append(" AND length>").append(minLength);
        }
        int limit = zoom < 4.0d ? 500 : 1500;
        String where = sb.toString();
        ArrayList arrayList = new ArrayList(256);
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.query("uid,type,length,linestring", "pboundaries", where, null, limit, 0, false);
            if (cursor != null) {
                int uidColumn = cursor.getColumnIndexOrThrow("uid");
                int typeColumn = cursor.getColumnIndexOrThrow("type");
                int lengthColumn = cursor.getColumnIndexOrThrow("length");
                int linestringColumn = cursor.getColumnIndexOrThrow("linestring");
                while (!Thread.currentThread().isInterrupted() && cursor.moveToNext()) {
                    Alert boundary = new Alert();
                    boundary.uid = cursor.getInt(uidColumn);
                    boundary.type = cursor.getInt(typeColumn);
                    boundary.length = cursor.getInt(lengthColumn);
                    boundary.linestring = cursor.getString(linestringColumn);
                    arrayList.add(boundary);
                }
            }
        } finally {
            DatabaseHelper.closeCursor(cursor);
        }
        // Empty if the cursor was null, and partial if the thread was interrupted mid-scan.
        return arrayList;
    }

    /**
     * Queues a fault load behind any pending request. cancel(true) interrupts a running load so no
     * callback fires, and cancelling before it starts skips it. A result that was already posted
     * still reaches the callback.
     */
    public Future requestFaults(LatLngBounds latLngBounds, float zoom, boolean majorOnly, FaultCallback faultCallback) {
        return this.executor.submit(() -> {
            loadFaults(latLngBounds, zoom, majorOnly, faultCallback);
        });
    }

    public Future requestBoundaries(LatLngBounds latLngBounds, float zoom, BoundaryCallback boundaryCallback) {
        return this.executor.submit(() -> {
            loadBoundaries(latLngBounds, zoom, boundaryCallback);
        });
    }

    /**
     * Interrupts the running load and discards queued ones, whose callbacks never fire. Later
     * requests are rejected by the executor with RejectedExecutionException.
     */
    public void shutdown() {
        this.executor.shutdownNow();
    }
}
