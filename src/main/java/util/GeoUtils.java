/*
 * Two static helpers: a haversine distance in metres on a 6371 km sphere, and a lookup that turns
 * an implicit service intent into an explicit one.
 */
package util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/** Great-circle distance and explicit service intents. */
public class GeoUtils {
    /**
     * Longitude comes before latitude. Example: at latitude 39.9097, longitudes 116.3975 and
     * 116.3995 are about 170.6 m apart.
     */
    public static double distance(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(a));
    }

    public static Intent toExplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        // Gives null unless exactly one service matches, so no match and several matches both give
        // null.
        if (services == null || services.size() != 1) {
            return null;
        }
        ResolveInfo info = services.get(0);
        Intent explicit = new Intent(implicitIntent);
        explicit.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        return explicit;
    }
}
