// Stands in for the location SDK's AMapLocation: a platform fix plus the address found for it.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    String address = "";

    public AMapLocation(Location fix) {
        super(fix);
    }

    public String getAddress() {
        return address;
    }
}
