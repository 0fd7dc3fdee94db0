/*
 * Handles location fixes for several unrelated features, and the mode fixed at construction
 * decides which one. Mode 0 takes the one-second run updates and hands each fix to another thread.
 * Mode 1 centres the map on the first fix and drops a start marker. Mode 2 uses the fix's address
 * to watermark and save a photo. Any other mode checks whether the fix is near enough to a
 * check-in point to run a CheckInTask.
 */
package app.run;

import android.graphics.Bitmap;
import android.view.View;

import app.task.ModeRunnable;
import app.text.StringBuilders;
import app.util.CheckInTask;
import app.util.FilePaths;
import app.util.ToastUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.R;
import com.example.hongqingting.util.JavaScriptinterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class LocationCallback
   implements AMapLocationListener {

   /**
    * Its type depends on mode: it is cast to RunFragment2 in modes 1 and 2, and to
    * JavaScriptinterface in the default branch. Mode 0 only passes it on to ModeRunnable.
    */
   public final Object target;
   public final int mode;

   public LocationCallback(int mode, Object obj) {
      this.mode = mode;
      this.target = obj;
   }

   @Override
   public final void onLocationChanged(AMapLocation location) {
      double lng, lat;

      switch(this.mode) {
         case 0:
            // Each fix in mode 0 starts a fresh thread for ModeRunnable task 14, so the listener
            // returns at once. With the 1000 ms interval set by RunFragment2.startLocation, that
            // is about one thread per second.
            Runnable task = new ModeRunnable(14, this, location, false);
            (new Thread(task)).start();
            break;
         case 1:
            lng = location.getLongitude();
            lat = location.getLatitude();
            RunFragment2 oo;
            // Only the first fix after startTracking sets this static flag is handled. The flag is
            // cleared at the end, so later fixes from the same client are ignored.
            if(RunFragment2.firstFixPending) {
               oo = (RunFragment2) this.target;
               LatLng x;
               // A latitude of Double.MIN_VALUE is treated as a failed fix. The start button is
               // hidden, and stopTracking resets the screen and calls startTracking, which sets
               // firstFixPending again for another try.
               if(lat == Double.MIN_VALUE) {
                  ToastUtil.show(Pedometer.currentActivity, "定位失败,请开启定位权限");
                  RunFragment2.stopTracking(oo);
                  oo.startButton.setVisibility(View.GONE);
               } else {
                  oo.startButton.setVisibility(View.VISIBLE);
               }

               x = new LatLng(lat, lng);
               // Zoom 17 centres the map on the fix, and the start drawable marks where the run
               // begins.
               oo.aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(x, 17.0F));
               MarkerOptions opts = new MarkerOptions();
               opts.position(x);
               opts.icon(BitmapDescriptorFactory.fromResource(R.drawable.start));
               oo.aMap.addMarker(opts);
               RunFragment2.firstFixPending = false;
            }
            break;
         case 2:
            String addr = location.getAddress();
            // The photo name combines the user id and the last run's endTime, so a second photo
            // before the next run ends replaces the first file.
            StringBuilder o = StringBuilders.joinWith(MainActivity.dbHelper.getUserId(), "-");
            o.append(RunFragment2.endTime);
            String photoName = o.toString();
            oo = (RunFragment2) this.target;
            // The directory is created before the stream opens, because FileOutputStream throws
            // FileNotFoundException when the photo directory is missing.
            File directory = new File(FilePaths.photoDir);
            if(!directory.exists()) {
               directory.mkdirs();
            }
            String path = FilePaths.photoDir + "/" + photoName + ".jpg";
            File img = new File(path);
            try (FileOutputStream foutimg = new FileOutputStream(img)) {
               // Draws the current time and this fix's address onto oo.photo, which
               // onActivityResult decoded before starting this client, then writes it as JPEG at
               // quality 100. Errors are only logged.
               RunFragment2.addWatermark(oo.photo, addr).compress(Bitmap.CompressFormat.JPEG, 100, foutimg);
               foutimg.flush();
               foutimg.close();
            } catch (FileNotFoundException ex) {
               ex.printStackTrace();
            } catch (IOException ex) {
               ex.printStackTrace();
            }
            break;
         default:
            lng = location.getLongitude();
            lat = location.getLatitude();
            JavaScriptinterface bridge=(JavaScriptinterface)this.target;
            // bridge.point must read "longitude,latitude", with longitude first. Without a comma
            // the check-in is refused with a toast.
            if( (bridge.point.contains(",")))
            {
               double lng_0 = Double.parseDouble(bridge.point.split(",")[0]);
               double lat_0 = Double.parseDouble(bridge.point.split(",")[1]);
               // Haversine distance on a sphere of radius 6378.137 km, rounded to four decimals,
               // which is 0.1 m. Example: fixes 0.001° apart in latitude give 6378.137 × 0.001 ×
               // π/180 ≈ 0.11132 km, which rounds to 0.1113 km, or 111.3 m.
               double a = (lat * Math.PI) / 180.0;
               double b = (lat_0 * Math.PI) / 180.0;
               double lngA = (lng * Math.PI) / 180.0;
               double lngB = (lng_0 * Math.PI) / 180.0;
               double distanceKm = 0;
               try{
                  double tmp = a - b;
                  double tmp2 = lngA - lngB;
                  double deltaLat = Math.pow(Math.sin(tmp / 2.0), 2.0);
                  double lngCos = Math.cos(a) * Math.cos(b) * Math.pow(Math.sin(tmp2 / 2.0), 2.0);

                  double haversine = deltaLat + lngCos;
                  distanceKm = 2.0 * Math.asin(Math.sqrt(haversine));
                  distanceKm *= 6378.137;
                  distanceKm = (double) Math.round(distanceKm * 10000.0);
                  distanceKm /= 10000.0;
               }
               catch (Exception e) {
                  e.printStackTrace();
                  distanceKm = 0;
               }

               double distanceMetres = distanceKm * 1000.0;

               // maxDistance is in metres and the test is strict. A distance of 111.3 m passes
               // when maxDistance is 200, but not when it is 111.3.
               if(Double.parseDouble(bridge.maxDistance) > distanceMetres) {
                  String latitude=""+lat;
                  String longitude=""+lng;
                  // The fix's own coordinates are sent, not the target point, together with the id
                  // and data held by the bridge.
                  CheckInTask checkIn = new CheckInTask();
                  checkIn.activity = Pedometer.currentActivity;
                  checkIn.latitude = latitude;
                  checkIn.longitude = longitude;
                  checkIn.checkInId = bridge.checkInId;
                  checkIn.checkInData = bridge.checkInData;
                  checkIn.execute(new String[0]);
               } else {
                  ToastUtil.show(JavaScriptinterface.activity, "距离过远,打卡失败");
               }
            }
            else
            {
               ToastUtil.show(JavaScriptinterface.activity, "点位信息不完整");
            }
            break;
      }
   }

}
