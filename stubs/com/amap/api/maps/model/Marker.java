// Stands in for the map SDK's Marker: a marker kept on the stand-in map until removed.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    public final MarkerOptions options;
    private final List<Marker> map;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.options = options;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }
}
