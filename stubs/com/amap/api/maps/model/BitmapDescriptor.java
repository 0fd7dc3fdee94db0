// Stands in for the map SDK's BitmapDescriptor: the drawable an overlay is drawn with.
package com.amap.api.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
