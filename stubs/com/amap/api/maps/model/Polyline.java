// Stands in for the map SDK's Polyline: a line kept on the stand-in map until removed.
package com.amap.api.maps.model;

import java.util.List;

public final class Polyline {
    public final PolylineOptions options;
    public float zIndex;
    private final List<Polyline> map;

    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.options = options;
        this.map = map;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void remove() {
        map.remove(this);
    }
}
