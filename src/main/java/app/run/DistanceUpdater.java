/*
 * Runnable that does one of two jobs, chosen by its constructor. For the run kinds 0 and 1, it
 * recomputes the run's distance from RunFragment2.trackPoints on each pass, shows distance and
 * speed, shows a completion message once the gender target from MainActivity.dbHelper is passed,
 * and saves a record that also includes RunFragment2.beginTime. It then reposts itself on the
 * fragment's uiHandler every 2 seconds, so one posting starts a loop. For the menu kind it runs
 * once: it closes the open cascading menu at once, then opens the hovered item's submenu.
 */
package app.run;

import android.widget.Chronometer;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.R;

import menu.CascadingMenuInfo;
import menu.HoverListener;
import menu.MenuBuilder;
import menu.MenuItemImpl;
import util.GeoUtils;

import java.util.ArrayList;

public final class DistanceUpdater implements Runnable {
   /**
    * 0 and 1 run the track-update loop; any other value, which only the menu constructor sets (to
    * 2), runs the menu branch.
    */
   public final int kind;
   public final Object owner;
   /**
    * The three view fields are typed Object because each kind stores different things in them, and
    * run() casts them back. In the menu kind they hold the CascadingMenuInfo, the MenuItemImpl and
    * the MenuBuilder.
    */
   public final Object distanceView;
   public final Object speedView;
   public final Object timer;

   /**
    * The caller must pass 0 or 1 here; any other value would send run() to the menu branch, where
    * casting these views fails.
    */
   public DistanceUpdater(RunFragment2 fragment, TextView distanceText, Chronometer chronometer, TextView speedText, int kind) {
      this.kind = kind;
      this.owner = fragment;
      this.distanceView = distanceText;
      this.timer = chronometer;
      this.speedView = speedText;
   }

   /**
    * Always kind 2, so run() goes to the default branch.
    */
   public DistanceUpdater(HoverListener listener, CascadingMenuInfo menuInfo, MenuItemImpl item, MenuBuilder menu) {
      this.kind = 2;
      this.owner = listener;
      this.distanceView = menuInfo;
      this.speedView = item;
      this.timer = menu;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0: {
         RunFragment2 fragment = (RunFragment2)this.owner;

         try {
            // With fewer than two points nothing is computed or saved, but the finally block still
            // reposts, so the loop waits for more points.
            if (fragment.trackPoints.size() >= 2) {
               int index = 0;
               double distance = 0.0;
               // Adds up the segments between consecutive points; index is increased before the
               // second point is read, so each pass measures the pair (index, index+1). With 3
               // points it adds (0,1) and (1,2).
               while (index < fragment.trackPoints.size() - 1) {
                  double longitude = ((LatLng)fragment.trackPoints.get(index)).longitude;
                  double latitude = ((LatLng)fragment.trackPoints.get(index)).latitude;
                  ArrayList points = fragment.trackPoints;
                  index++;
                  distance += GeoUtils.distance(longitude, latitude, ((LatLng)points.get(index)).longitude, ((LatLng)fragment.trackPoints.get(index)).latitude);
               }

               // Only the two stored gender values pick a stored target; any other gender uses
               // 1500.
               String gender = MainActivity.dbHelper.getGender();
               boolean isMale = gender.equals("男");
               String defaultMiles = "1500";
               String targetMiles;
               if (isMale) {
                  targetMiles = MainActivity.dbHelper.getMaleMiles();
               } else if (gender.equals("女")) {
                  targetMiles = MainActivity.dbHelper.getFemaleMiles();
               } else {
                  targetMiles = "1500";
               }

               // An empty stored target falls back to 1500, in kind 1 as well.
               if (distance > Double.parseDouble(!targetMiles.equals("") ? targetMiles : defaultMiles)) {
                  ((TextView)fragment.getView().findViewById(R.id.msg)).setText("恭喜您,跑步计划完成,可以上传数据");
               }

               double distanceKm = distance / 1000.0;
               // Double.toString switches to scientific notation below 0.001 (for example
               // "5.0E-4"), so zeroing such values keeps the text in plain decimal form for the
               // cut below.
               if (distanceKm < 0.001) {
                  distanceKm = 0.0;
               }

               String distanceText = String.valueOf(distanceKm);
               if (distanceText.contains(".")) {
                  // Truncates, rather than rounds, to at most two decimals: 1.23789 becomes
                  // "1.23", while "1.0" stays "1.0" because of the Math.min bound.
                  distanceText = distanceText.substring(0, Math.min(distanceText.length(), distanceText.indexOf(".") + 3));
               }

               ((TextView)this.distanceView).setText(distanceText);
               // 计时格式为 分:秒，速度单位为 km/h
               String timeText = ((Chronometer)this.timer).getText().toString();
               // Reads the chronometer as minutes:seconds, or hours:minutes:seconds after an hour, so
               // speed is km per hour. For example, 1.5 km at "10:00" gives 1.5 / (10/60) = 9.0. At
               // "00:00" the result is "Infinity", which has no '.', so the speed view keeps its old
               // text.
               String[] timeParts = timeText.split(":");
               // Three parts mean hours:minutes:seconds, so "01:02:30" gives 62 minutes plus 30
               // seconds from the last part. Two parts take minutes from the first part.
               double minutes = timeParts.length == 3 ? Double.parseDouble(timeParts[0]) * 60.0 + Double.parseDouble(timeParts[1]) : Double.parseDouble(timeParts[0]);
               String speedText = String.valueOf(distanceKm / (Double.parseDouble(timeParts[timeParts.length - 1]) / 60.0 / 60.0 + minutes / 60.0));
               if (speedText.contains(".")) {
                  speedText = speedText.substring(0, Math.min(speedText.length(), speedText.indexOf(".") + 3));
                  ((TextView)this.speedView).setText(speedText);
               }

               // The record is built as text. pointList is the list's toString output, and
               // strSpeed is the cut value, or the raw one when it had no '.'.
               fragment.saveRecord("{\"pointList\":\"" + fragment.trackPoints + "\",\"strDistance\":\"" + distanceText + "\",\"showTime\":\"" + timeText + "\",\"strSpeed\":\"" + speedText + "\",\"begintime\":\"" + RunFragment2.beginTime + "\"}");
            }
         } catch (Exception e) {
            // An error skips the save for this pass only, because the finally block still posts
            // the next update.
            e.printStackTrace();
            return;
         } finally {
            // 每 2 秒刷新一次
            fragment.uiHandler.postDelayed(this, 2000L);
         }

         return;
      }
      // Repeats kind 0 step for step, with the same target rule, the same output, the same saved
      // record and the same 2-second repost.
      case 1: {
         RunFragment2 fragment = (RunFragment2)this.owner;

         try {
            if (fragment.trackPoints.size() >= 2) {
               double distance = 0.0;
               int index = 0;
               while (index < fragment.trackPoints.size() - 1) {
                  double longitude = ((LatLng)fragment.trackPoints.get(index)).longitude;
                  double latitude = ((LatLng)fragment.trackPoints.get(index)).latitude;
                  ArrayList points = fragment.trackPoints;
                  index++;
                  distance += GeoUtils.distance(longitude, latitude, ((LatLng)points.get(index)).longitude, ((LatLng)fragment.trackPoints.get(index)).latitude);
               }

               String gender = MainActivity.dbHelper.getGender();
               String targetMiles = "1500";
               if (gender.equals("男")) {
                  targetMiles = MainActivity.dbHelper.getMaleMiles();
               } else if (gender.equals("女")) {
                  targetMiles = MainActivity.dbHelper.getFemaleMiles();
               }

               if (distance > Double.parseDouble(!targetMiles.equals("") ? targetMiles : "1500")) {
                  ((TextView)fragment.getView().findViewById(R.id.msg)).setText("恭喜您,跑步计划完成,可以上传数据");
               }

               double distanceKm = distance / 1000.0;
               if (distanceKm < 0.001) {
                  distanceKm = 0.0;
               }
               String distanceText = String.valueOf(distanceKm);
               if (distanceText.contains(".")) {
                  distanceText = distanceText.substring(0, Math.min(distanceText.length(), distanceText.indexOf(".") + 3));
               }

               ((TextView)this.distanceView).setText(distanceText);
               String timeText = ((Chronometer)this.timer).getText().toString();
               String[] timeParts = timeText.split(":");
               double minutes = timeParts.length == 3 ? Double.parseDouble(timeParts[0]) * 60.0 + Double.parseDouble(timeParts[1]) : Double.parseDouble(timeParts[0]);
               String speedText = String.valueOf(distanceKm / (Double.parseDouble(timeParts[timeParts.length - 1]) / 60.0 / 60.0 + minutes / 60.0));
               if (speedText.contains(".")) {
                  speedText = speedText.substring(0, Math.min(speedText.length(), speedText.indexOf(".") + 3));
                  ((TextView)this.speedView).setText(speedText);
               }

               fragment.saveRecord("{\"pointList\":\"" + fragment.trackPoints + "\",\"strDistance\":\"" + distanceText + "\",\"showTime\":\"" + timeText + "\",\"strSpeed\":\"" + speedText + "\",\"begintime\":\"" + RunFragment2.beginTime + "\"}");
            }
         } catch (Exception e) {
            e.printStackTrace();
            return;
         } finally {
            // Reposting in finally keeps the loop alive after an exception, just as in kind 0.
            fragment.uiHandler.postDelayed(this, 2000L);
         }

         return;
      }
      default: {
         // menuInfo may be null when no cascading menu is open, and then only the submenu step
         // runs.
         CascadingMenuInfo menuInfo = (CascadingMenuInfo)this.distanceView;
         if (menuInfo != null) {
            HoverListener listener = (HoverListener)this.owner;
            // The popup flag is set only around this close(false) and reset right after, so later
            // closes behave as before.
            listener.popup.shouldCloseImmediately = true;
            menuInfo.menu.close(false);
            listener.popup.shouldCloseImmediately = false;
         }

         MenuItemImpl item = (MenuItemImpl)this.speedView;
         // Items that are disabled or have no submenu are left alone after the close.
         if (item.isEnabled() && item.hasSubMenu()) {
            ((MenuBuilder)this.timer).performItemAction(item, null, 4);
         }
      }
      }

   }
}
