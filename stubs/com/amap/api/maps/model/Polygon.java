// Stands in for the map SDK's Polygon: an area kept on the stand-in map until removed.
package com.amap.api.maps.model;

import java.util.List;

public final class Polygon {
    public final PolygonOptions options;
    private final List<Polygon> map;

    public Polygon(PolygonOptions options, List<Polygon> map) {
        this.options = options;
        this.map = map;
    }

    public boolean contains(LatLng point) {
        List<LatLng> p = options.points;
        boolean inside = false;
        for (int i = 0, j = p.size() - 1; i < p.size(); j = i++) {
            LatLng a = p.get(i), b = p.get(j);
            if ((a.latitude > point.latitude) != (b.latitude > point.latitude)
                    && point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }

    public void remove() {
        map.remove(this);
    }
}
