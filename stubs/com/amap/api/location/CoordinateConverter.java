// Stands in for the location SDK's CoordinateConverter: a pass-through, since the stand-in map draws in the GPS system.
package com.amap.api.location;

import android.content.Context;

public class CoordinateConverter {
    private DPoint point;

    public enum CoordType { GPS }

    public CoordinateConverter(Context context) {
    }

    public CoordinateConverter from(CoordType type) {
        return this;
    }

    public CoordinateConverter coord(DPoint point) {
        this.point = point;
        return this;
    }

    public DPoint convert() {
        return point;
    }
}
