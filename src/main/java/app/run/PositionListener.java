/*
 * Receives platform location fixes and, only while no run is active, converts each with
 * convertToGcj, moves the position marker and animates the camera there at zoom 17.
 */
package app.run;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;

/** Shows the phone's position on the map while no run is going on. */
public final class PositionListener implements LocationListener {
    public final RunFragment fragment;

    public PositionListener(RunFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onLocationChanged(Location location) {
        if (fragment.isRunning) {
            return;
        }
        try {
            fragment.currentLatLng = fragment.convertToGcj(new LatLng(location.getLatitude(), location.getLongitude()));
        } catch (Exception e) {
            return;
        }
        RunFragment.updatePositionMarker(fragment);
        fragment.aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(fragment.currentLatLng, 17.0F));
    }

    /**
     * Provider and status changes need no handling here.
     */
    @Override public final void onProviderEnabled(String provider) {}
    @Override public final void onProviderDisabled(String provider) {}
    @Override public final void onStatusChanged(String provider, int status, Bundle extras) {}
}
