// Stands in for the location SDK's AMapLocationClient: hands the platform LocationManager's fixes to its listener on the main thread.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

public class AMapLocationClient {
    private final Context context;
    private final LocationManager manager;
    private final LocationListener platformListener = this::deliver;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        stopLocation();
        String[] providers = option.mode == AMapLocationClientOption.AMapLocationMode.Device_Sensors
                ? new String[]{LocationManager.GPS_PROVIDER}
                : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            manager.requestLocationUpdates(provider, option.interval, 0f, platformListener, Looper.getMainLooper());
        }
        started = true;
    }

    public void stopLocation() {
        manager.removeUpdates(platformListener);
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver(Location fix) {
        if (!started || listener == null || (fix.isMock() && !option.mockEnable)) {
            return;
        }
        // The platform fix is wrapped unchanged, so coordinates stay in the GPS system; the real
        // SDK reports coordinates converted to its own system inside mainland China.
        AMapLocation location = new AMapLocation(fix);
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty() && found.get(0).getMaxAddressLineIndex() >= 0) {
                    location.address = found.get(0).getAddressLine(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        listener.onLocationChanged(location);
    }
}
