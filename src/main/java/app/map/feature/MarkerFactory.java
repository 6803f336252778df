/*
 * Builds MarkerOptions for Volcano items, with alpha, order and icon size chosen by type. Icons
 * come from ParseUtils bitmaps, or from a hue-tinted default marker, and are cached by type and
 * rounded scale.
 */
package app.map.feature;

import app.data.Volcano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garmetec.garmetec.ParseUtils;

public abstract class MarkerFactory {
    /**
     * Static and shared by all callers; beyond 64 entries the least recently used descriptor is
     * evicted.
     */
    private static final LruCache iconCache = new LruCache<>(64);

    private static BitmapDescriptor createIcon(Context context, int type, float scale) {
        String cacheKey = cacheKey(type, scale);
        BitmapDescriptor bitmapDescriptor = (BitmapDescriptor) iconCache.get(cacheKey);
        if (bitmapDescriptor != null) {
            return bitmapDescriptor;
        }
        Bitmap bitmap = ParseUtils.createBitmap(context, type, scale, true);
        // Fall back to a default marker tinted by type
        BitmapDescriptor descriptor = bitmap != null ? BitmapDescriptorFactory.fromBitmap(bitmap) : BitmapDescriptorFactory.defaultMarker(angleForType(type));
        // The fallback is cached too, so a failed bitmap is not retried until its entry is
        // evicted.
        iconCache.put(cacheKey, descriptor);
        return descriptor;
    }

    /**
     * Hue in degrees for defaultMarker: type 0 gives 240, 2 gives 60, 3 gives 30, 4 and 5 give 0,
     * and 1 or any other type gives 120.
     */
    private static float angleForType(int type) {
        if (type != 0) {
            if (type != 2) {
                return type != 3 ? (type == 4 || type == 5) ? 0.0f : 120.0f : 30.0f;
            }
            return 60.0f;
        }
        return 240.0f;
    }

    public static MarkerOptions createMarkerOptions(Context context, Volcano volcano, float scale, boolean bringToFront) {
        if (context == null || volcano == null) {
            return null;
        }
        int type = volcano.type;
        String name = volcano.name;
        double latitude = volcano.latitude;
        double longitude = volcano.longitude;
        float alpha;
        // Final alpha is this times 0.85: type 0 ends at 0.51, type 5 at 0.85.
        if (type == 2 || type == 3 || type == 4) {
            alpha = 0.9f;
        } else if (type == 0) {
            alpha = 0.6f;
        } else if (type == 5) {
            alpha = 1.0f;
        } else {
            alpha = 0.8f;
        }
        // Type 3 gives 3, or 10003 with bringToFront; its icon scale at 1.0 is 1 + 2 × 0.08 =
        // 1.16.
        int order = bringToFront ? type + 10000 : type;
        // Higher types get larger icons
        BitmapDescriptor bitmapDescriptor = createIcon(context, type, type >= 2 ? scale * ((((float) (type - 1)) * 0.08f) + 1.0f) : scale);
        return new MarkerOptions().R0(name).position(new LatLng(latitude, longitude)).icon(bitmapDescriptor).e0(alpha * 0.85f).S0(order);
    }

    /**
     * Scale 1.16 rounds to 12, giving "3_12"; scales 1.12 and 1.14 both give 11 and share one
     * icon.
     */
    private static String cacheKey(int type, float scale) {
        return type + "_" + Math.round(scale * 10.0f);
    }
}
