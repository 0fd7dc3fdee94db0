package route;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;

/** The last few positions of a run, oldest dropped once the capacity is reached. */
public final class RouteBuffer {
    public final ArrayList<LatLng> points = new ArrayList<>();
    public final int capacity;

    public RouteBuffer(int capacity) {
        this.capacity = capacity;
    }

    public final void add(LatLng point) {
        points.add(point);
        if (points.size() > capacity) {
            points.remove(0);
        }
    }
}
