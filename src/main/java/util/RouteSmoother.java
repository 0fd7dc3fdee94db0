/*
 * Returns a new list and leaves the input list as it is; null entries are removed first, so
 * neighbours are the adjacent non-null points.
 */
package util;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;

/** Smooths a track of LatLng: each inner point becomes the mean of itself and its neighbours. */
public class RouteSmoother {
    public ArrayList smooth(ArrayList points) {
        ArrayList<LatLng> in = new ArrayList<>();
        for (Object p : points) {
            if (p != null) {
                in.add((LatLng) p);
            }
        }
        ArrayList<LatLng> out = new ArrayList<>();
        for (int i = 0; i < in.size(); i++) {
            if (i == 0 || i == in.size() - 1) {
                out.add(in.get(i));
            } else {
                // Neighbours are read from the unsmoothed list, so each average uses original
                // values; latitudes 0, 3, 0 give 1 in the middle. One or two points come back
                // unchanged.
                LatLng a = in.get(i - 1), b = in.get(i), c = in.get(i + 1);
                out.add(new LatLng((a.latitude + b.latitude + c.latitude) / 3, (a.longitude + b.longitude + c.longitude) / 3));
            }
        }
        return out;
    }
}
