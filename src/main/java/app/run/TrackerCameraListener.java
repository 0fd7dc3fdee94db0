/*
 * Keeps the tracking fragment's mapZoom in step with the map camera. Only finished moves record
 * their zoom; moves in progress are ignored.
 */
package app.run;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;

public final class TrackerCameraListener implements AMap.OnCameraChangeListener {
   public final RunFragment2 tracker;

   public TrackerCameraListener(RunFragment2 tracker) {
      this.tracker = tracker;
   }

   @Override
   public final void onCameraChange(CameraPosition position) {
   }

   @Override
   public final void onCameraChangeFinish(CameraPosition position) {
      this.tracker.mapZoom = position.zoom;
   }
}
