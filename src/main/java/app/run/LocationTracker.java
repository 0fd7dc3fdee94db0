/*
 * Passes each location update from the platform location service to the RunFragment it was built
 * with. Provider and status callbacks are ignored.
 */
package app.run;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

// --- LOCATION TRACKER ---
public final class LocationTracker implements LocationListener {
    public final RunFragment tracker;

    public LocationTracker(RunFragment tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onLocationChanged(Location it) {
        // onLocationChanged cannot declare checked exceptions, so any exception from
        // handleLocation, checked or not, is rethrown wrapped as unchecked.
        try {
            tracker.handleLocation(it);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override public final void onProviderEnabled(String provider) {}
    @Override public final void onProviderDisabled(String s) {}
    @Override public final void onStatusChanged(String s, int i, Bundle bundle) {}
}
