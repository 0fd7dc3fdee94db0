/*
 * Starts an AMap location client when the location test button is tapped. Each fix goes to a
 * LocationCallback with code 1 that wraps the first fragment of the hosting Pedometer. The client
 * is stored in SettingsFragment.locationClient, so a later tap or the fragment's onDestroy can
 * release it.
 */
package app.run;

import android.view.View;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.example.hongqingting.Pedometer;

public final class LocationStartListener implements View.OnClickListener {
    public final SettingsFragment fragment;

    public LocationStartListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        try {
            SettingsFragment f = fragment;
            LocationCallback callback = new LocationCallback(1, ((Pedometer) f.getActivity()).fragments[0]);
            Pedometer activity = (Pedometer) f.getActivity();
            // a new tap replaces the client of the last one, and the fragment releases it at destroy
            if (f.locationClient != null) {
                f.locationClient.onDestroy();
            }
            AMapLocationClient client = f.locationClient = new AMapLocationClient(activity);
            client.setLocationListener(callback);
            AMapLocationClientOption option = new AMapLocationClientOption();
            // Requests a fix every 1000 ms, with no address lookup, an 8000 ms network timeout and
            // no cached locations.
            option.setInterval(1000L);
            option.setNeedAddress(false);
            option.setHttpTimeOut(8000L);
            option.setLocationCacheEnable(false);
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
            client.setLocationOption(option);
            client.startLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
