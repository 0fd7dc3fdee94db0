/*
 * Replays one stored run found by its "begintime" and "endtime" intent extras. onCreate reads the
 * track and the distance and time from the database, shows distance, time, pace and calories, and
 * decodes the track into points. It smooths those points and draws start and end markers, a
 * polyline and a camera move to the end point. onDestroy passes the lifecycle call on to the map
 * view when one was set up.
 */
package com.example.hongqingting;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.example.hongqingting.util.BaseActivity;
import app.run.ButtonClickListener;

import data.DatabaseHelper;
import util.RouteSmoother;
import app.util.ToastUtil;
import common.TrackDecoder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class RunNoteActivity extends BaseActivity {
    public RunNoteActivity activity;
    public AMap map;
    /**
     * Set only when the track has at least two points, so it can be null in onDestroy.
     */
    public MapView mapView;
    public RouteSmoother pathHelper;

    public static ArrayList parseTrackPoints(String s) throws UnsupportedEncodingException {
        String decoded = TrackDecoder.decode(s.getBytes("ISO-8859-1"));
        // three stored layouts: "lat,lng;...@...", "lat:lng,...;..." and "lat|lng,..."
        String pointSeparator = "@";
        String fieldSeparator = ",";
        String coordinateSeparator;
        LatLng latLng = null;
        if (decoded.contains("@")) {
            coordinateSeparator = ",";
            fieldSeparator = ";";
        } else if (decoded.contains(";")) {
            coordinateSeparator = ":";
            pointSeparator = ";";
        } else {
            // String.split takes a regex, so the bar must be escaped.
            fieldSeparator = "\\|";
            pointSeparator = ",";
            coordinateSeparator = null;
        }
        ArrayList arrayList = new ArrayList();
        for (String point : decoded.split(pointSeparator)) {
            String[] split = point.split(fieldSeparator);
            double latitude = 0.0d;
            double longitude = 0.0d;
            if (coordinateSeparator == null) {
                if (split.length > 1) {
                    latitude = Double.parseDouble(split[0]);
                    longitude = Double.parseDouble(split[1]);
                }
            } else if (split.length > 1) {
                String[] coordinates = split[0].split(coordinateSeparator);
                if (coordinates.length > 1) {
                    latitude = Double.parseDouble(coordinates[0]);
                    longitude = Double.parseDouble(coordinates[1]);
                }
            }
            // an invalid latitude repeats the previous point
            if (!(latitude > 90.0d)) {
                latLng = new LatLng(latitude, longitude);
            }
            // Until a valid point has been seen, latLng is null and nothing is added.
            if (latLng != null) {
                arrayList.add(latLng);
            }
        }
        return arrayList;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(com.example.hongqingting.lmx.R.layout.activity_run_browse);
        // The same pair serves the track lookup and, as bind arguments, the distance and time
        // query.
        String[] strArr = {getIntent().getStringExtra("begintime"), getIntent().getStringExtra("endtime")};
        // The same view is hidden here and still given a click listener below.
        findViewById(R.id.btn_share).setVisibility(View.GONE);
        this.activity = this;
        this.pathHelper = new RouteSmoother();
        DatabaseHelper databaseHelper = MainActivity.dbHelper;
        String track = databaseHelper.getTrack(strArr[0], strArr[1]);
        String distance = null;
        String time = null;
        try {
            Cursor cursor = databaseHelper.getDatabase().rawQuery("select distance,time from rundata where begintime = ? and endtime = ?", strArr);
            // If several rows match, the last one read wins.
            while (cursor.moveToNext()) {
                distance = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(0)));
                time = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(1)));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
        // Joining and splitting on a comma gives the two strings back only while distance holds no
        // comma.
        String combined = distance + "," + time;
        String distanceText = combined.split(",")[0];
        String timeText = combined.split(",")[1];
        // Pace is time / distance / 60, so time 1800 and distance 3 show 10.00. Calories are
        // distance × 1.036 × 60, so distance 3 shows 186.5. A failure, such as a run with no row
        // and so a distance and time of "null", is only printed and the screen stays open.
        try {
            findViewById(R.id.btn_share).setOnClickListener(new ButtonClickListener(5, this));
            ((TextView) findViewById(com.example.hongqingting.lmx.R.id.distance)).setText(distanceText);
            ((TextView) findViewById(com.example.hongqingting.lmx.R.id.time)).setText(timeText);
            ((TextView) findViewById(com.example.hongqingting.lmx.R.id.pace)).setText(String.format("%.2f", Double.valueOf((Double.parseDouble(timeText) / Double.parseDouble(distanceText)) / 60.0d)));
            ((TextView) findViewById(com.example.hongqingting.lmx.R.id.calorie)).setText(String.format("%.1f", Double.valueOf(Double.parseDouble(distanceText) * 1.036d * Double.parseDouble("60"))));
            // Rejects null, empty and blank text as well as the literal "null".
            if (StringUtils.isNotBlank(track) && !track.equals("null")) {
                ArrayList trackPoints = parseTrackPoints(track);
                // A line needs two points; with fewer, only a toast is shown and the map is never
                // set up.
                if (trackPoints.size() > 1) {
                    this.mapView = (MapView) findViewById(com.example.hongqingting.lmx.R.id.mapView);
                    // The map view must receive the saved state through onCreate before getMap is
                    // used.
                    this.mapView.onCreate(bundle);
                    this.map = this.mapView.getMap();
                    ArrayList smoothed = this.pathHelper.smooth(trackPoints);
                    // Checked again because smoothing can return fewer points than it was given.
                    if (smoothed.size() > 1) {
                        this.map.addMarker(new MarkerOptions().position((LatLng) smoothed.get(0)).icon(BitmapDescriptorFactory.fromResource(com.example.hongqingting.lmx.R.drawable.qidian)));
                        this.map.addMarker(new MarkerOptions().position((LatLng) smoothed.get(smoothed.size() - 1)).icon(BitmapDescriptorFactory.fromResource(com.example.hongqingting.lmx.R.drawable.zhongdian)));
                        this.map.addPolyline(new PolylineOptions().addAll(smoothed).color(-1440825204));
                        // The camera zooms to level 17 on the last smoothed point, where the end
                        // marker sits.
                        this.map.animateCamera(CameraUpdateFactory.newLatLngZoom((LatLng) smoothed.get(smoothed.size() - 1), 17.0f));
                    }
                } else {
                    ToastUtil.show(Pedometer.currentActivity, "您的路径点位过少,无法显示");
                }
            } else {
                ToastUtil.show(Pedometer.currentActivity, "无点位信息，无法回放路径");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Null when no track was drawn, because the map view is only assigned in that case.
        if (this.mapView != null) {
            this.mapView.onDestroy();
        }
    }
}
