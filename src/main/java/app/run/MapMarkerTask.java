/*
 * Runs one of two jobs for a RunFragment, chosen by mode: mode 1 draws map markers for newly added
 * record points, mode 0 starts location listening and launches the update service, and other modes
 * do nothing. ServerDataTask posts mode 1 through the fragment's main handler after it adds
 * points.
 */
package app.run;

import android.content.Intent;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.R;
import com.jebysun.updater.service.UpdateService;

import config.ConfigStore;
import model.RecordPoint;
import update.UpdateRequest;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class MapMarkerTask implements Runnable {
    public final RunFragment owner;
    public final int mode;

    public MapMarkerTask(RunFragment owner, int mode) {  
        this.mode = mode;
        this.owner = owner;
    }
    @Override
    public final void run() {
        switch(mode) { 
            case 1:
                for (int i = 0; i < owner.recordPoints.size(); i++) {
                    RecordPoint recordPoint = owner.recordPoints.get(i);
                    // State 1 marks a point that was added but not yet drawn; switching it to 2
                    // after adding the marker keeps later runs from drawing it again.
                    if (recordPoint.state == 1) {
                        LatLng pos = new LatLng(recordPoint.latitude, recordPoint.longitude);
                        // timestamp holds epoch seconds and is shown as local time, e.g. 3600
                        // prints 09:00:00 in a UTC+8 zone.
                        LocalTime localTime = Instant.ofEpochSecond(recordPoint.timestamp).atZone(ZoneId.systemDefault()).toLocalTime();
                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");

                        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.checkin_marker);
                        MarkerOptions markerOptions = new MarkerOptions().position(pos).title(recordPoint.machineSn).snippet(localTime.format(formatter)).icon(markerIcon);
                        owner.aMap.addMarker(markerOptions);
                        recordPoint.state = 2;
                        owner.recordPoints.set(i, recordPoint);
                    }
                }
                break;
            case 0:   
                 


                owner.startLocationListening();

                // The request is kept in ConfigStore.updateRequest, and its context, taken from
                // Pedometer.currentActivity, both builds and starts the service intent, which
                // carries the host URL as the host_url extra.
                UpdateRequest updateRequest = UpdateRequest.create(Pedometer.currentActivity);
                updateRequest.hostUrl = "https://update-server.example/android/app_latest_version.json";
                updateRequest.forceUpdate = false;
                ConfigStore.updateRequest = updateRequest;
                Intent updateServiceStartIntent = new Intent(updateRequest.context, UpdateService.class);
                updateServiceStartIntent.putExtra("host_url", updateRequest.hostUrl);
                updateRequest.context.startService(updateServiceStartIntent); //start service 
                break;
            default:   
                 
                break;
        }
    }

}
