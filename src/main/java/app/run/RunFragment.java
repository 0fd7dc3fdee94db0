/*
 * Runs one exercise session on a map: it picks a plan, starts, pauses, resumes and stops the run,
 * and keeps the track on disk so an unfinished run can be offered for recovery. When running,
 * startLocating registers the location listeners and schedules the request tasks, and
 * handleLocation screens each reading, records rejected ones as uncounted track points and hands
 * accepted ones to ModeRunnable on a new thread. processPoint converts a position, tests it
 * against the fence or the next check point, drops repeated positions and appends a TrackPoint,
 * adding valid positions to routePoints as well. trackPoints, routePoints, nextCheckIndex and
 * savedPointCount are the shared run state: saveRunState appends the unsaved part of trackPoints
 * to track.txt and rewrites ini.txt and points.txt, onStart checks how old ini.txt is, and
 * deleteRunFiles removes all three files.
 */
package app.run;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.example.hongqingting.LocationHelperService;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.OptimizedLocationService;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.util.BaseActivity;
import com.example.hongqingting.view.MyProgressView;

import app.text.StringBuilders;
import model.CheckPoint;
import model.RecordPoint;
import model.TrackPoint;
import route.RouteBuffer;
import app.task.ModeRunnable;
import tasks.SubmitRunnable;
import data.DatabaseHelper;
import app.util.FilePaths;
import util.RouteSmoother;
import app.util.ToastUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Timer;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Most state is kept in public fields, and the static methods take the fragment as a parameter
 * instead of using this.
 */
public class RunFragment extends androidx.fragment.app.Fragment {
    /**
     * Static, so it is shared by all instances; saveRunState writes it into ini.txt under the key
     * "session".
     */
    public static String lastSessionId;
    /**
     * Set by stopRun to the stop time in whole seconds, as returned by currentTimestamp.
     */
    public static String stopTimestamp;
    /**
     * onPause stops this stream on the shared soundPool.
     */
    public static int soundStreamId;
    /**
     * One pool for the whole class, with at most 10 simultaneous streams; playSound and onResume
     * load sounds into it.
     */
    public static final SoundPool soundPool = new SoundPool.Builder().setMaxStreams(10).build();
    public TextView startButton;
    public LatLng currentLatLng;
    public LinearLayout runningPanel;
    public RelativeLayout statusPanel;
    public TextView pointTip;
    public RelativeLayout startLayout;
    public RelativeLayout stopLayout;
    public RelativeLayout floatButton;
    public PaceUpdater paceUpdater;
    public String eventName;
    public String durationInfo;
    public TextView speedText;
    public View rootView;
    public ImageView cameraButton;
    public MapView mapView;
    public AMap aMap;
    public Polyline routeLine;
    public ValueAnimator pulseAnimator;
    public Marker positionMarker;
    public int warnCount;
    public boolean isStopped;
    public boolean isRunning;
    public MyProgressView progressView;
    public boolean isPaused;
    /**
     * Raw list of CheckPoint objects. processPoint reads entry nextCheckIndex - 1, and
     * refreshCheckMarkers reads the first checkPointCount entries.
     */
    public ArrayList checkPoints;
    /**
     * Chronometer time in milliseconds captured by recordPause; resumeRun rebuilds the chronometer
     * base from it, and submitRecord sends it in seconds.
     */
    public long elapsedMillis;
    public AlertDialog alertDialog;
    public StateReceiver screenReceiver;
    /**
     * Id of the check point reached by the current position, attached to the stored track point;
     * processPoint clears it on each call that goes through the check point branch.
     */
    public String pendingPointId;
    public MapMarkerTask markerTask;
    public String playerNumber;
    /**
     * Created in onCreateView with the argument 11; saveRunState adds the current position to it
     * before redrawing the marker.
     */
    public RouteBuffer routeBuffer;
    public TextView firstTipView;
    public TextView secondTipView;
    public Handler overlayHandler;
    public PauseCountdown overlayRunnable;
    public Polyline previewLine;
    public LocationManager locationManager;
    public RouteSmoother routeSmoother;
    public int retryLimit = 3;
    /**
     * Fence corners as "lat,lng" strings. When null or empty, processPoint tests check points
     * instead of the fence.
     */
    public String[] fencePoints = null;
    public String lastLatText = "";
    public String lastLngText = "";
    public String lastTimeText = "";
    /**
     * processPoint dereferences this with equals, so it must be set before the first call; when it
     * is "1", that call does nothing at all, not even record a track point.
     */
    public String fenceEnabled = null;
    /**
     * Every recorded reading in order, counted or not, plus the pause and resume marker points;
     * saved to track.txt in appended chunks starting at savedPointCount.
     */
    public ArrayList<TrackPoint> trackPoints = new ArrayList<>();
    /**
     * Markers currently on the map for check points; refreshCheckMarkers removes and rebuilds all
     * of them each time.
     */
    public final ArrayList markers = new ArrayList<>();
    public final ArrayList<RecordPoint> recordPoints = new ArrayList<>();
    public final DecimalFormat distanceFormat = new DecimalFormat("0.00");
    /**
     * processPoint removes the id of a reached check point whose type is "2".
     */
    public final ArrayList stopIds = new ArrayList<>();
    /**
     * Number of check points in use; zero turns the check point logic off in processPoint,
     * submitRecord and refreshCheckMarkers. showPlanPicker resets it to 0 before the plan choice.
     */
    public int checkPointCount = 0;
    public String extraLabel = "";
    /**
     * Sent as the location parameter in the school 10594 start and stop requests and the 10010
     * stop request; startLocating resets it to "A" for schools other than 10594.
     */
    public String routeLocationKey = "A";
    public String schoolCode = "";
    public String studentNumber = "";
    /**
     * Run start in epoch seconds, set by startLocating in mode 1 and cleared by sendStopRequests
     * for two of the schools.
     */
    public long startTime = 0L;
    public int timeStatus;
    public String weekday;
    public String ruleId = "";
    public String eventNo = "";
    public long lastRecordId = 0L;
    public int recordScanIndex = 0;
    /**
     * Registered by startLocating for the gps provider every 3000 ms and removed again in stopRun.
     */
    public final LocationTracker gpsListener = new LocationTracker(this);
    /**
     * Same as gpsListener but for the network provider; both are separate LocationTracker
     * instances so each provider can be removed on its own.
     */
    public final LocationTracker networkListener = new LocationTracker(this);
    /**
     * Last reading that passed the checks in handleLocation; later readings with an earlier time
     * are rejected against it.
     */
    public Location lastLocation = null;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the fragment; it runs the pace updater and both request tasks.
     */
    public final Handler mainHandler = new Handler();
    public RequestTask attendanceTask = null;
    public RequestTask relocateTask = null;
    public String attendanceUrl = "";
    /**
     * Default of 30, replaced by the school config value getattrecTimes when startLocating reads
     * it.
     */
    public int attendanceInterval = 30;
    /**
     * File the camera result is read from in onActivityResult for request code 1.
     */
    public final String photoPath = StringBuilders.appendPair(new StringBuilder(), FilePaths.baseDir, "/temp.jpg");
    /**
     * Converted positions of valid readings only, never two equal ones once the list holds more
     * than one; used for the smoothed route line and the point count in the log text.
     */
    public ArrayList routePoints = new ArrayList<>();
    /**
     * How many entries of trackPoints are already in track.txt; saveTrackPoints starts writing
     * from here and returns the new value.
     */
    public int savedPointCount = 0;
    /**
     * Signal level from the last reading: 0 for non-gps providers, otherwise 2 to 5 by accuracy;
     * handleLocation signals a refresh with message 3002.
     */
    public int gpsAccuracyLevel = 0;
    public final int timeoutSeconds = 300;
    /**
     * handleLocation counts readings that arrive while running and ignores the first two.
     */
    public int fixCount = 0;
    public PowerManager.WakeLock wakeLock = null;
    public int minAccuracy = 10;
    public final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    public final HashSet pointIds = new HashSet<>();
    public boolean overlayRemoved = true;
    public final Handler delayHandler = new Handler(Looper.getMainLooper());
    public int stopCount = 0;
    /**
     * Posted by onPause and removed again by onResume, so it only runs if the fragment is not
     * resumed before the handler gets to it.
     */
    public final RequestTask releaseTask = new RequestTask(this, 0);
    /**
     * Registered in onCreateView for the action "location_in_background" as not exported, and
     * unregistered in onDestroyView.
     */
    public final StateReceiver backgroundReceiver = new StateReceiver(this, 0);
    public NotificationManager notificationManager = null;
    public boolean channelCreated = false;
    /**
     * Used only by startLocationListening, which registers it for both providers with no minimum
     * time or distance.
     */
    public final PositionListener positionListener = new PositionListener(this);
    /**
     * Receives message 4001 with the debug text built for every location reading.
     */
    public final UiHandler logHandler = new UiHandler(this, 0);
    /**
     * One-based index of the next check point to reach; it rises past checkPointCount once all
     * have been reached, which submitRecord uses to detect a complete run.
     */
    public int nextCheckIndex = 1;
    /**
     * Gets 3002 on every location reading and 3001 when the run stops.
     */
    public final UiHandler statusHandler = new UiHandler(this, 1);

    static {
        new HashMap<>();
    }

    public static void showPlanPicker(RunFragment fragment, String date, String time, String weekday)
    {
        // 学校列表为空时提示重新登录
        DatabaseHelper dbHelper = MainActivity.dbHelper;
        // Stays 0 if the count query throws, so a database error ends in the re-login dialog
        // rather than the plan list.
        int recordCount = 0;
        try {
            Cursor cursor = dbHelper.getDatabase().rawQuery("select count(*) from schoollist", null);
            // Column 0 is read by first taking its name and then its index, which gives the same
            // column.
            recordCount = cursor.moveToNext() ? cursor.getInt(cursor.getColumnIndex(cursor.getColumnName(0))) : 0;
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
        }
        if (recordCount < 1) {

            AlertDialog.Builder builder = new AlertDialog.Builder(Pedometer.currentActivity);
            builder.setTitle("重要提醒");
            builder.setMessage("新版本需要重新登录，以更准确记录锻炼数据，请按以下操作：\n"
                    + "（1）在菜单【我-上传跑步记录】中上传所有跑步记录；\n"
                    + "（2）在菜单【我-退出】，之后重新登录。\n");
            builder.setCancelable(false);
            builder.setNegativeButton("我知道了", new DialogCancelListener(5));
            // Kept in the fragment so the dialog can be reached after it is shown; it cannot be
            // cancelled by back or outside taps.
            fragment.alertDialog = builder.create();
            fragment.alertDialog.show();
        }else {
            DatabaseHelper planHelper = MainActivity.dbHelper;
            ArrayList planRows = new ArrayList<>();
            try {
                // Plans match when the date lies within startdt and enddt, the time within starttm
                // and endtm, and weekrg contains the weekday string; these are text comparisons,
                // so the stored values must share the callers' formats for the ordering to hold.
                Cursor cursor = planHelper.getDatabase()
                        .rawQuery("select distinct ruleid,eventname,atttype from plan where startdt <= ? and enddt >= ? and starttm <= ? and endtm >= ? and instr(weekrg,?)",
                                new String[]{date, date, time, time, weekday});
                while (cursor.moveToNext()) {
                    // Each row is flattened to "ruleid,eventname,atttype"; a comma inside any of
                    // those values would shift the fields when the row is split later.
                    planRows.add(cursor.getString(cursor.getColumnIndex(cursor.getColumnName(0))) + ","
                            + cursor.getString(cursor.getColumnIndex(cursor.getColumnName(1))) + ","
                            + cursor.getString(cursor.getColumnIndex(cursor.getColumnName(2))));
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                e.getMessage();
            }

            // 有符合当前时间段的计划时让用户选择
            if (planRows.size() > 0) {
                String names = "";
                // Collects the event names, the second field of each row, in the same order as
                // planRows, so dialog item i belongs to row i.
                int size = planRows.size();
                int i = 0;
                while (i < size) {
                    String str = (String) planRows.get(i);
                    i++;
                    names = StringBuilders.appendPair(StringBuilders.startWith(names), str.split(",")[1], ",");
                }
                // The last character is dropped before splitting, which relies on a separator
                // after the final name; for rows "7,Morning,1" and "9,Evening,2" the items are
                // Morning and Evening.
                String[] array = names.substring(0, names.length() - 1).split(",");
                fragment.checkPointCount=0;
                new AlertDialog.Builder(Pedometer.currentActivity).setTitle("选择跑步项目")
                        .setItems(array, new RouteChoiceListener(fragment, planRows, time, weekday)).create().show();

            }else {
                MainActivity.instance.showMessage("没有适合当前时间段的跑步计划！");
            }
        }
    }

    public static void recordPause(RunFragment fragment) {
        // The run Chronometer, found again by id on each call.
        Chronometer chronometer = (Chronometer) fragment.rootView.findViewById(2131230910);
        chronometer.stop();
        // Milliseconds shown at the moment of pausing; a base of 1000 and a current time of 61000
        // give 60000.
        fragment.elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();

        // 添加暂停标记
        TrackPoint pausePoint = new TrackPoint();
        // The "888" coordinates mark a pause; computeTotalDistance ends the current distance
        // segment when it meets one.
        pausePoint.latitude = "888";
        pausePoint.longitude = "888";
        // Marker times are in seconds, while points recorded from location readings carry
        // milliseconds.
        pausePoint.time = String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000L);
        // Marker points are not counted, so their fake coordinates never enter a distance sum.
        pausePoint.counted = false;
        fragment.trackPoints.add(pausePoint);

        fragment.isPaused = true;
        fragment.isRunning = false;
    }

    /**
     * Stop requests go out on a new thread per school, each with its own task code (4, 5, 6,
     * distinct from the start codes 1, 2, 3). For schools 10594 and 10010, startTime and lastRecordId
     * are also reset to 0. For 10677 they are left as they are.
     */
    public static void sendStopRequests(RunFragment fragment) {
        // 停止时发送一个停止请求
        if (fragment.schoolCode.equals("10594")) {
            String url = "https://school-one.example/app/module/pescore/api_relay.php?jy=YOUR_API_KEY&sno=10594&op=stop&location="
                    + fragment.routeLocationKey + "&stuno=" + fragment.studentNumber;
            fragment.startTime = 0L;
            fragment.lastRecordId = 0L;
            new Thread(new ServerDataTask(fragment, url, 4)).start();
        }
        if (fragment.schoolCode.equals("10010")) {
            String url = "https://school-two.example/api/aiapi.php?jy=YOUR_API_KEY&sno=10010&op=stop&location="
                    + fragment.routeLocationKey + "&stuno=" + fragment.studentNumber;
            fragment.startTime = 0L;
            fragment.lastRecordId = 0L;
            new Thread(new ServerDataTask(fragment, url, 5)).start();
        }
        if (fragment.schoolCode.equals("10677")) {
            String url = "https://school-three.example/api/aiapi.php?jy=YOUR_API_KEY&sno=10677&op=stop&location=A&stuno="
                    + fragment.studentNumber;
            new Thread(new ServerDataTask(fragment, url, 6)).start();
        }
    }

    public static void resumeRun(RunFragment fragment) {
        Chronometer chronometer = (Chronometer) fragment.rootView.findViewById(2131230910);
        // Setting the base to now minus the stored time makes the display continue from the paused
        // value, for example 60 s instead of restarting at 0.
        chronometer.setBase(SystemClock.elapsedRealtime() - fragment.elapsedMillis);
        chronometer.setFormat("%s");
        chronometer.start();

        // 添加恢复标记
        TrackPoint resumePoint = new TrackPoint();
        // The "999" coordinates mark a resume; computeTotalDistance starts a fresh segment here so
        // the distance between the pause and resume places is not counted.
        resumePoint.latitude = "999";
        resumePoint.longitude = "999";
        resumePoint.time = String.valueOf(Calendar.getInstance().getTimeInMillis() / 1000L);
        resumePoint.counted = false;
        fragment.trackPoints.add(resumePoint);

        fragment.isPaused = false;
        fragment.isRunning = true;

        // Mode 1 re-requests location updates. For schools other than 10594, it also sends the
        // start request again and resets startTime, lastRecordId and recordScanIndex.
        fragment.startLocating(1);
    }

    /**
     * Reads the whole file as UTF-8; lines are concatenated without separators, so a two-line file
     * "ab" and "cd" returns "abcd".
     */
    public static String readAndDecodeFile(RunFragment fragment, String path) throws
            IOException {
        // 创建文件
        File file = new File(path);
        // 创建用于存放内容的StringBuilder
        StringBuilder sb = new StringBuilder();
        // 使用 utf 编码读取文件（确保中文字符不乱码）
        InputStreamReader isr = new InputStreamReader(new FileInputStream(file), "utf-8");
        // 创建BufferedReader
        BufferedReader br = new BufferedReader(isr);
        String mimeTypeLine = null;
        // 读取数据
        while ((mimeTypeLine = br.readLine()) != null) {
            // readLine strips the line break, and nothing is added back.
            sb.append(mimeTypeLine);
        }
        // 返回读取的数据字符串
        String content;
        // Reached only if every read succeeded; a read error propagates as IOException to the
        // caller.
        content=String.valueOf(sb);
        // 释放资源
        br.close();
        return content;
    }

    /**
     * Each line of track.txt is expected as
     * "lat,lng;time;extra;pointId;speed;source;accuracy;counted". Returns null if the file cannot
     * be opened, and the points parsed so far if a later line is short or malformed, because the
     * exception ends the loop.
     */
    public static ArrayList loadTrackPoints(RunFragment fragment) {
        String trackPath = FilePaths.getPath(fragment.requireContext(), "track.txt");
        File file = new File(trackPath);
        BufferedReader bufferedReader = null;
        FileReader reader = null;
        String line = null;
        ArrayList pointList = null;

        try {
            reader = new FileReader(file);
            bufferedReader = new BufferedReader(reader);
            pointList = new ArrayList();

            while ((line = bufferedReader.readLine()) != null) {
                String[] data = line.split(";");
                String[] idParts = data[0].split(",");

                TrackPoint point = new TrackPoint();
                point.latitude = idParts[0];
                point.longitude = idParts[1];
                point.time = data[1];
                point.extra = data[2];
                point.pointId = data[3];
                point.speed = data[4];
                point.source = data[5];
                point.accuracy = data[6];
                // Only the exact text "1" counts as counted; anything else reads as false.
                point.counted = data[7].equals("1");

                pointList.add(point);
            }

        } catch (Exception ex) {
            ex.getMessage();
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {}
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {}
            }
        }

        return pointList;
    }

    /**
     * Reads only the "lat,lng" field of each line and passes it through convertToGcj; a null
     * result from the converter is added to the list as null.
     */
    public static ArrayList loadTrackLatLngs(RunFragment fragment) {
        String trackPath = FilePaths.getPath(fragment.requireContext(), "track.txt");
        File file = new File(trackPath);
        BufferedReader bufferedReader = null;
        FileReader reader = null;
        String line = null;
        ArrayList pointList = null;

        try {
            reader = new FileReader(file);
            bufferedReader = new BufferedReader(reader);
            pointList = new ArrayList();

            while ((line = bufferedReader.readLine()) != null) {
                // The first ";" field is split on the comma into latitude and longitude; a
                // non-numeric value throws and ends reading with what has been collected.
                String[] data = line.split(";")[0].split(",");

                LatLng raw = new LatLng(
                        Double.parseDouble(data[0]),
                        Double.parseDouble(data[1])
                );
                LatLng corrected = fragment.convertToGcj(raw);
                pointList.add(corrected);
            }

        } catch (Exception ex) {
            ex.getMessage();
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {}
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {}
            }
        }

        return pointList;
    }

    public static void stopRun(RunFragment fragment) {
        // isStopped makes a second stop call a no-op until startRun clears the flag.
        if (fragment.isStopped) {
            return;
        }
        fragment.isStopped = true;
        fragment.isRunning = false;

        // 停止采集服务
        fragment.stopLocationService();

        // 清理 location 监听器
        if (fragment.locationManager != null && fragment.gpsListener != null) {
            // Each listener is removed separately, so a run that registered only one provider is
            // still cleaned up.
            fragment.locationManager.removeUpdates(fragment.gpsListener);
        }
        if (fragment.locationManager != null && fragment.networkListener != null) {
            fragment.locationManager.removeUpdates(fragment.networkListener);
        }

        // 重置状态
        fragment.pulseAnimator.cancel();
        fragment.runningPanel.setVisibility(View.GONE);
        fragment.startButton.setText("开始");
        // Stops the repeating pace updates that showRunningState posted.
        fragment.mainHandler.removeCallbacks(fragment.paceUpdater);

        // UI 还原
        fragment.stopLayout.setVisibility(View.INVISIBLE);
        fragment.progressView.setVisibility(View.INVISIBLE);
        fragment.progressView.setTranslationX(0);

        fragment.startButton.setVisibility(View.VISIBLE);
        fragment.startLayout.setVisibility(View.VISIBLE);

        fragment.startLayout.bringToFront();
        fragment.startButton.bringToFront();

        // 移除倒计时提示
        ViewGroup parent = (ViewGroup) fragment.progressView.getParent();
        // The countdown overlay is removed from the progress view's parent, which must not be null
        // here.
        fragment.removeOverlay(parent);
        // Stop time in whole seconds, taken after the UI has been reset.
        stopTimestamp = RunFragment.currentTimestamp();
        // Message 3001 tells statusHandler that the run has stopped.
        fragment.statusHandler.sendEmptyMessage(3001);
        fragment.startLayout.setTranslationX(0);
        fragment.stopLayout.setTranslationX(0);
        fragment.stopLayout.setVisibility(View.INVISIBLE);
        fragment.progressView.setVisibility(View.INVISIBLE);
        fragment.startButton.setText("开始");
    }

    public static void updatePositionMarker(RunFragment fragment) {
        // The marker is replaced rather than moved, so it always uses the current position and
        // icon.
        Marker marker = fragment.positionMarker;
        if (marker != null) {
            marker.remove();
        }
        MarkerOptions options = new MarkerOptions();
        options.position(fragment.currentLatLng);
        options.icon(BitmapDescriptorFactory.fromResource(2131165651));
        fragment.positionMarker = fragment.aMap.addMarker(options);
        RouteBuffer buffer = fragment.routeBuffer;
        new ArrayList<>((ArrayList) buffer.points);
        // 用平滑后的轨迹替换旧的轨迹线
        Polyline oldLine = fragment.routeLine;
        // The line is drawn from routePoints after smoothing, not from the raw points.
        ArrayList smoothed = fragment.routeSmoother.smooth(fragment.routePoints);
        // The new line is added before the old one is removed, so the map is never left without a
        // route line between the two calls.
        fragment.routeLine = fragment.aMap.addPolyline(new PolylineOptions().addAll(smoothed).color(-1440825204));
        if (oldLine != null) {
            oldLine.remove();
        }
    }

    /**
     * Adds the lengths between consecutive LatLng points in metres; for A, B and C the result is
     * d(A,B) + d(B,C), and fewer than two points give 0.
     */
    public static double calculateRouteDistance(ArrayList route) {
        int size = route.size();
        double totalDistance = 0;

        if (size > 1) {
            for (int i = 0; i < size - 1; i++) {
                totalDistance += (double) AMapUtils.calculateLineDistance((LatLng) route.get(i), (LatLng) route.get(i + 1));
            }
        }
        return totalDistance;
    }

	/**
	 * Formatting to seconds and parsing back drops the milliseconds, so a current time of
	 * 12,345,678 ms gives "12345"; on a ParseException the result is null.
	 */
	public static String  currentTimestamp() {
        try {
            Date date = new Date();
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formatted = simpleDate.format(date);

            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date parsed = parser.parse(formatted);

            long seconds = parsed.getTime() / 1000;
            return String.valueOf(seconds);

        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void playSound(MainActivity activity, int resId) {
        // Without an activity no sound is loaded.
        if (activity == null) return;

        SoundPool pool = soundPool;

        // The sound is loaded again on every call, and the returned sound id is not kept.
        pool.load(activity, resId, 1);

        // A SoundPool has one completion listener, so this replaces whichever listener was set
        // before, including the one from onResume.
        pool.setOnLoadCompleteListener(new SoundLoadListener(1));
    }

    /**
     * With dismissButton > 0 the dialog gets a dismiss button. With delayMs > 0 a Timer runs
     * DismissTask after that many milliseconds. With 0 the dialog stays until closed.
     */
    public static void showMessageDialog(int delayMs, String title, int dismissButton, String message) {

        // The dialog is built on Pedometer.currentActivity, which must be a live activity when
        // this is called.
        AlertDialog.Builder builder = new AlertDialog.Builder(Pedometer.currentActivity);
        builder.setTitle(title);
        builder.setMessage(message);

        if (dismissButton > 0) {
            builder.setNegativeButton("我知道了", new DialogCancelListener(6));
        }

        Dialog dialog = builder.create();
        dialog.show();

        // 到时自动关闭对话框
        if (delayMs > 0) {
            Timer timer = new Timer();
            // DismissTask receives the timer too, so the timer's lifetime is tied to the
            // dismissal.
            timer.schedule(new DismissTask(dialog, timer, 0), delayMs);
        }
    }

    /**
     * Turns a JSON object that arrived as a quoted, escaped string back into an object; a
     * JSONException gives null, while a value that is not an object fails at the cast rather than
     * returning null.
     */
    public static JSONObject parseJsonObject(String raw) {
        try {
            String cleaned = raw;
            // Worked through: "{\"location\":\"gps\"}" wrapped in quotes becomes
            // {"location":"gps"} wrapped in quotes here, and the next two lines strip those outer
            // quotes.
            cleaned = cleaned.replace("\\\"", "\"");
            cleaned = cleaned.replaceAll("^\"+", "");
            cleaned = cleaned.replaceAll("\"+$", "");
            // Collapses doubled backslashes and unescapes "\/" to "/" after the quote handling, so
            // escaped paths in url values come out plain.
            cleaned = cleaned.replace("\\\\", "\\");
            cleaned = cleaned.replace("\\/", "/");
            JSONTokener tokener = new JSONTokener(cleaned);
            return (JSONObject) tokener.nextValue();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Sums counted points segment by segment in metres. For counted P1 and P2, a pause marker, a
     * resume marker, then counted P3 and P4, it returns d(P1,P2) + d(P3,P4); the pause and resume
     * places themselves add nothing.
     */
    public final double computeTotalDistance() {
        ArrayList currentSegment = new ArrayList<>();
        ArrayList points = this.trackPoints;
        int size = points.size();
        double totalDistance = 0;

        for (int i = 0; i < size; i++) {
            TrackPoint point = (TrackPoint) points.get(i);

            // Uncounted readings are skipped without ending the segment, so the line goes straight
            // from the last counted point to the next one.
            if (point.counted) {
                currentSegment.add(new LatLng(
                        Double.parseDouble(point.latitude),
                        Double.parseDouble(point.longitude)
                ));
                continue;
            }
            // 暂停标记结束一段轨迹
            if (point.latitude.equals("888") && currentSegment.size() > 1) {
                totalDistance += calculateRouteDistance(currentSegment);
                currentSegment.clear();
            }

            // 恢复标记开始新的一段
            if (point.latitude.equals("999")) {
                currentSegment.clear();
            }
        }

        // Only the segment still open at the end is smoothed before measuring; closed segments
        // were measured raw.
        if (currentSegment.size() > 1) {
            double result = calculateRouteDistance(routeSmoother.smooth(currentSegment)) + totalDistance;
            currentSegment.clear();
            return result;
        }

        return totalDistance;
    }

    /**
     * Converts from CoordinateConverter.CoordType.GPS into the map's coordinate system; when
     * convert returns null the method returns null, which callers then dereference.
     */
    public final LatLng convertToGcj(LatLng latLng) throws JSONException {
        CoordinateConverter converter = new CoordinateConverter(getContext());
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(new DPoint(latLng.latitude, latLng.longitude));
        DPoint converted = converter.convert();

        if (converted != null) {
            return new LatLng(converted.getLatitude(), converted.getLongitude());
        }
        return null;
    }

    public final boolean isBatteryOptimizationIgnored() {
        getActivity().getApplicationContext();
        PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        // Without a PowerManager the answer is false, which makes onCreateView show the background
        // dialog.
        if (pm != null) {
            return pm.isIgnoringBatteryOptimizations(getActivity().getPackageName());
        }
        return false;
    }

    public final void startLocationListening() {
        try {
            // 0 is PackageManager.PERMISSION_GRANTED; the method gives up only when neither fine
            // nor coarse location is granted.
            if (ContextCompat.checkSelfPermission(Pedometer.currentActivity, Manifest.permission.ACCESS_FINE_LOCATION) != 0
                    && ContextCompat.checkSelfPermission(Pedometer.currentActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
                return;
            }
            locationManager = (LocationManager) Pedometer.currentActivity.getSystemService(Context.LOCATION_SERVICE);

            // No minimum time or distance, so every update from both providers reaches
            // positionListener; exceptions are only printed.
            locationManager.requestLocationUpdates("gps", 0, 0, this.positionListener);
            locationManager.requestLocationUpdates("network", 0, 0, this.positionListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns false only when gps is enabled and fine location is not granted. With gps off it
     * opens the location settings and still goes on; in mode 1 it reads the school config, sends
     * the start requests, registers the listeners and schedules the request tasks.
     */
    public final boolean startLocating(int mode) {

        locationManager = (LocationManager) Pedometer.currentActivity.getSystemService(Context.LOCATION_SERVICE);

        if (locationManager.isProviderEnabled("gps")) {
            if (ContextCompat.checkSelfPermission(Pedometer.currentActivity, Manifest.permission.ACCESS_FINE_LOCATION) != 0) {
                boolean denied = requireContext().getSharedPreferences("permission_prefs", 0)
                        .getBoolean("location_permission_denied", false);
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
                // A stored denial with no rationale means the system will not show the prompt
                // again, so only the settings hint is shown.
                if (denied && !showRationale) {
                    showMessageDialog(0, "定位服务精确位置权限未提供", 1, "（1）您没有授权定位服务精确位置权限，手机不能提供准确定位数据，无法跑步，\n（2）请在系统设置中重新设置定位服务的精确位置权限。\n");
                    return false;
                }
                // background location is asked for on its own once these are granted
                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION};
                // 请求定位权限
                requestPermissions(permissions, 1);
                showMessageDialog(0, "定位服务精确位置权限未提供", 1, "（1）您没有授权定位服务精确位置权限，手机不能提供准确定位数据，无法跑步，\n（2）请在系统设置中重新设置定位服务的精确位置权限。\n");
                return false;
            }
        } else {
            ToastUtil.show(Pedometer.currentActivity, "系统检测到未开启GPS定位服务");
            Intent settingsIntent = new Intent();
            settingsIntent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
            // Request code 0 is not handled in onActivityResult, so returning from the settings
            // screen does not restart anything.
            startActivityForResult(settingsIntent, 0);
        }
        if (mode == 1) {

            String[] info = MainActivity.dbHelper.getUserInfoArray();
            String trackLocation="";
            String schoolInfo = info[0];
            String schoolData = MainActivity.dbHelper.getSchoolConfig(schoolInfo);
            try {
                // A config without one of the keys throws inside the try, so later keys keep their
                // earlier values; for example, with location present but url_getattrec absent,
                // attendanceUrl and attendanceInterval stay unchanged.
                JSONObject  schoolJson =parseJsonObject(schoolData);
                if(schoolJson!=null) {
                    trackLocation = schoolJson.getString("location");
                    attendanceUrl=schoolJson.getString("url_getattrec");
                    attendanceInterval=schoolJson.getInt("getattrecTimes");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // For 10594 the start request and the reset of the start fields are not done here.
            if (!"10594".equals(schoolInfo)) {
                this.routeLocationKey="A";
                sendStartRequests();
                startTime=System.currentTimeMillis()/1000L;
                lastRecordId=0L;
                recordScanIndex=0;
            }
            // An empty location setting registers both providers; otherwise it is a comma list
            // such as "gps,network" or "gps", and names other than these two are ignored.
            if (trackLocation.isEmpty()) {
                // Registering the same listener again replaces its earlier request, so repeated
                // calls from resumeRun do not stack registrations.
                locationManager.requestLocationUpdates("gps",3000L,0.0F,gpsListener);
                locationManager.requestLocationUpdates("network",3000L,0.0F,networkListener);
            } else {
                String[] providers = trackLocation.split(",");
                for (String provider : providers) {
                    if ("gps".equals(provider)) {
                        locationManager.requestLocationUpdates("gps",3000L, 0.0F, gpsListener);
                    } else if ("network".equals(provider)) {
                        locationManager.requestLocationUpdates("network",3000L,0.0F,networkListener);
                    }
                }
            }
            // Both request tasks run 1 s later. stopLocationService and onDestroy() remove them.
            attendanceTask = new RequestTask(this, 1);
            mainHandler.postDelayed(attendanceTask, 1000L);
            relocateTask = new RequestTask(this, 2);
            mainHandler.postDelayed(relocateTask, 1000L);
        }
        return true;
    }

    public final void handleLocation(Location location) throws JSONException {

        String provider = location.getProvider();
        float accuracy = location.getAccuracy();
        boolean isFromGps = "gps".equals(provider);
        // Level stays 0 for non-gps readings. A gps accuracy of 12 m gives 2, 9 m gives 3, 7 m
        // gives 4 and 4 m gives 5.
        gpsAccuracyLevel = 0;

        // 按GPS精度划分信号等级
        if (isFromGps) {
            if (accuracy > 10.0f) {
                gpsAccuracyLevel = 2;
            }
            if (accuracy <= 10.0f && accuracy > 8.0f) {
                gpsAccuracyLevel = 3;
            }
            if (accuracy <=8.0f&& accuracy > 5.0f) {
                gpsAccuracyLevel = 4;
            }
            if (accuracy <= 5.0f) {
                gpsAccuracyLevel = 5;
            }
        }

        // The level and the debug log are sent before the running check, so the status display
        // updates even while no run is active.
        statusHandler.sendEmptyMessage(3002);

        boolean isMock = location.isFromMockProvider();
        provider = location.getProvider();

        // 定位精度
        float locationAccuracy = location.getAccuracy();

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        // 定位时间和本地时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date dataDate = new Date(location.getTime());
        String dataTime = sdf.format(dataDate);
        Date currentDate = new Date(System.currentTimeMillis());
        String currentTime = sdf.format(currentDate);
        // Debug text with mock flag, provider and accuracy, position, speed, bearing, reading
        // time, local time, app version and the number of route points.
        String logText = "定位数据："+(isMock?"Mock":"")+"\n精度："+provider+"-"+locationAccuracy+"\n位置："+latitude+","+longitude+"\n"+"速度="+ location.getSpeed()+"\n方向="+ location.getBearing()+"\n"+"时间："+dataTime+"\n"+"本地："+currentTime+"\n"+"版本："+MainActivity.appVersion+"\n"+"点数："+routePoints.size();
        Message message = new Message();
        message.what = 4001;
        message.obj = logText;
        logHandler.sendMessage(message);

        // A reading while not running stops the location service again, once per reading.
        if (!isRunning) {
            stopLocationService();
            return;
        }
        fixCount++;
        // The first two readings while running are ignored, giving the provider time to settle.
        if (fixCount < 3) {
            return;
        }
        // A reading is rejected if it is older than the last accepted one, mocked with accuracy
        // under 1.1 m, worse than 50 m, or, once a reading has been accepted, from a non-gps
        // provider with accuracy over 20 m or zero speed. For example, a network reading with 25 m
        // accuracy after an accepted one is rejected.
        boolean isAbnormal = false;
        if (lastLocation != null && location.getTime() < lastLocation.getTime()) {
            isAbnormal = true;
        }
        if (location.isFromMockProvider() && location.getAccuracy() < 1.1) {
            isAbnormal = true;
        }
        if (lastLocation != null && !isAbnormal && !"gps".equals(location.getProvider()) && location.getAccuracy() > 20.0f) {
            isAbnormal = true;
        }
        if (!isAbnormal && location.getAccuracy() > 50.0f) {
            isAbnormal = true;
        }
        if (lastLocation != null && !isAbnormal && !"gps".equals(location.getProvider()) && location.getSpeed() == 0.0f) {
            isAbnormal = true;
        }
        int flag = isAbnormal ? 1 : 0;

        // 异常定位点记为无效点
        if (flag > 0) {
            // A rejected reading is still stored, uncounted, with its time in milliseconds and no
            // check point id; lastLocation is left as it was.
            LatLng latLng = convertToGcj(new LatLng(location.getLatitude(), location.getLongitude()));
            addTrackPoint(latLng.latitude, latLng.longitude, location.getTime(), location.getSpeed(), location.getBearing(), location.getAccuracy(), location.getProvider(), Boolean.FALSE, "");
            return;
        }
        // Only accepted fixes become lastLocation and are passed on to ModeRunnable (mode 12) on a new
        // thread.
        lastLocation = location;
        new Thread(new ModeRunnable(12, this, location, false)).start();
    }

    public final void processPoint(double latitude, double longitude, long time, float speed, float bearing, float accuracy, String provider) throws JSONException {
        // The converted position becomes currentLatLng, which updatePositionMarker and
        // saveRunState later use.
        currentLatLng = convertToGcj(new LatLng(latitude, longitude));
        if (!fenceEnabled.equals("1")) {
            String[] fence = fencePoints;
            boolean valid;
            // Fence mode takes the place of check point mode: with a non-empty fence no check
            // point is tested for this reading, and pendingPointId keeps whatever value it had
            // before.
            if (fence != null && fence.length > 0) {
                // 判断当前位置是否在运动区域内
                LatLng position = currentLatLng;
                double currentLat = position.latitude;
                double currentLng = position.longitude;
                ArrayList fenceList = new ArrayList<>();
                PolygonOptions options = new PolygonOptions();
                for (String point : fence) {
                    double pointLat = Double.parseDouble(point.split(",")[0]);
                    double pointLng = Double.parseDouble(point.split(",")[1]);
                    LatLng fencePoint = new LatLng(pointLat, pointLng);
                    fenceList.add(fencePoint);
                    options.add(fencePoint);
                }
                options.visible(false);
                LatLng checkPosition = new LatLng(currentLat, currentLng);
                // The containment test uses a hidden polygon that is added to the map and removed
                // right after; the fence corners are used as given, while the position has been
                // converted.
                Polygon polygon = aMap.addPolygon(options);
                boolean contains = polygon.contains(checkPosition);
                polygon.remove();
                // A position outside the fence is still stored, but uncounted, with a message to
                // the user.
                if (!contains) {
                    BaseActivity activity = MainActivity.instance;
                    if (activity != null) {
                        activity.showMessage("您不在区域内,运动无效");
                    }
                    valid = false;
                } else {
                    valid = true;
                }
                // The fence outline is redrawn on every reading inside the fence branch.
                drawFencePolyline(fencePoints);
            } else {
                int count = checkPointCount;
                if (count != 0) {
                    pendingPointId = null;
                    int index = this.nextCheckIndex;
                    // Only the next check point is tested; once nextCheckIndex passes
                    // checkPointCount, no further check points are looked at.
                    if (index <= count) {
                        // 判断是否到达下一个打卡点
                        index--;
                        CheckPoint checkPoint = (CheckPoint) checkPoints.get(index);
                        String pointPosition = checkPoint.position;
                        String radius = checkPoint.radius;
                        LatLng current = currentLatLng;
                        // Reached when the straight-line distance in metres is below the radius;
                        // with radius "30", a distance of 25 m counts and 30 m does not.
                        if (AMapUtils.calculateLineDistance(new LatLng(Double.parseDouble(pointPosition.split(",")[0]),
                                Double.parseDouble(pointPosition.split(",")[1])), new LatLng(current.latitude, current.longitude))
                                < Double.parseDouble(radius)) {
                            String enabled = checkPoint.enabled;
                            String passed = checkPoint.passed;
                            if (enabled.equals("1")) {
                                // This method does not set passed; advancing nextCheckIndex is
                                // what keeps the same check point from triggering twice.
                                if (!passed.equals("1")) {
                                    pendingPointId = checkPoint.id;
                                    if (checkPoint.type.equals("2")) {
                                        stopIds.remove(pendingPointId);
                                    }
                                    ((Vibrator) MainActivity.instance.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(2000L);
                                    // Each of the first four check points has its own sound; from
                                    // the fifth on only the vibration signals arrival.
                                    int reached = this.nextCheckIndex;
                                    if (reached == 1) {
                                        playSound(MainActivity.instance, 2131755009);
                                    } else if (reached == 2) {
                                        playSound(MainActivity.instance, 2131755010);
                                    } else if (reached == 3) {
                                        playSound(MainActivity.instance, 2131755011);
                                    } else if (reached == 4) {
                                        playSound(MainActivity.instance, 2131755012);
                                    }
                                    this.nextCheckIndex++;
                                }
                            } else {
                                passed.equals("1");
                            }
                            // Markers are rebuilt whenever the position is inside the radius,
                            // whether or not the check point was counted.
                            refreshCheckMarkers(this.checkPoints);
                        }
                    }
                }
                valid = true;
            }
            // 与已有轨迹点重复的位置不计入
            if (valid && routePoints.size() > 1) {
                ArrayList list = routePoints;
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    LatLng existing = (LatLng) list.get(i);
                    LatLng current = currentLatLng;
                    if (current.latitude == existing.latitude && current.longitude == existing.longitude) {
                        valid = false;
                        break;
                    }
                }
            }
            LatLng current = currentLatLng;
            // pendingPointId is attached so the saved track shows which reading reached a check
            // point.
            addTrackPoint(current.latitude, current.longitude, time, speed, bearing, accuracy, provider, valid, pendingPointId);
            if (valid) {
                routePoints.add(currentLatLng);
            }
        }
    }

    /**
     * Overwrites ini.txt with the given text, creating the folder and file if needed; write
     * failures are only printed.
     */
    public final void writeIniFile(String text) {

        String filePath = FilePaths.getPath(requireContext(), "ini.txt");
        FileOutputStream outputStream = null;
        try
        {
            // 获取文件
            File file = new File(filePath);
            // 判断文件是否存在，不存在则创建
            if (!file.exists()) {
                // 获取文件上一层文件夹路径
                File dirFile = new File(file.getParent());
                // 创建文件夹
                dirFile.mkdirs();
                // 创建文件
                file.createNewFile();
            }
            // 创建文件输出流
            outputStream = new FileOutputStream(file);
            // 将文本转为字节并写入文件
            outputStream.write(text.getBytes());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                    // 关闭文件输出流
                    outputStream.close();
                } catch (Exception closeError)
                {
                }
            }
        }
    }

    /**
     * Appends entries from start onward to track.txt, one per line ending in CRLF, and returns
     * list.size(); start 5 with 8 entries writes entries 5, 6 and 7 and returns 8. The size is
     * returned even if writing failed, so the caller treats those points as saved.
     */
    public final int saveTrackPoints(ArrayList list, int start) {
        String trackPath = FilePaths.getPath(requireContext(), "track.txt");
        Writer writer = null;
        try {
            File file = new File(trackPath);
            if (!file.exists()) {
                new File(file.getParent()).mkdirs();
                file.createNewFile();
            }
            // 以追加方式写入尚未保存的轨迹点
            writer = new FileWriter(file, true);
            for (int i = start; i < list.size(); i++) {
                writer.write(((TrackPoint) list.get(i)).toLine());
                writer.write("\r\n");
                // Flushing after each line means the points written before an error are already in
                // the file.
                writer.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception closeError) {
                }
            }
        }
        return list.size();
    }

    /**
     * Overwrites points.txt with the given text, creating the folder and file if needed; failures
     * are only printed.
     */
    public final void writePointsFile(String text) {

        String filePath = FilePaths.getPath(requireContext(), "points.txt");
        FileOutputStream outputStream = null;
        File file;
        try
        {
            // 获取文件
            file = new File(filePath);
            // 判断文件是否存在，不存在则创建
            if (!file.exists()) {
                // 获取文件上一层文件夹路径
                File dirFile = new File(file.getParent());
                // 创建文件夹
                dirFile.mkdirs();
                // 创建文件
                file.createNewFile();
            }
            // 创建文件输出流
            outputStream = new FileOutputStream(file);
            // 将文本转为字节并写入文件
            outputStream.write(text.getBytes());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                    // 关闭文件输出流
                    outputStream.close();
                } catch (Exception closeError)
                {
                }
            }
        }
    }

    public final void showBackgroundPermissionDialog() {
        // Once the user has declined, stored under user_denied_battery_optimization, the dialog is
        // never shown again.
        boolean userDenied = requireContext().getSharedPreferences("battery_optimization_prefs", 0)
                .getBoolean("user_denied_battery_optimization", false);
        if (userDenied) {
            return;
        }

        // Not cancellable, so the user has to pick one of the two buttons.
        new AlertDialog.Builder(Pedometer.currentActivity).setTitle("允许后台运行")
                .setMessage("为了及时收到消息，请允许本应用忽略电池优化，否则可能无法及时通知您。")
                .setPositiveButton("去开启", new BatteryOptimizationClickListener(this,0))
                .setNegativeButton("取消", new BatteryOptimizationClickListener(this,1))
                .setCancelable(false)
                .show();
    }

    public final void submitRecord() {
        // elapsedMillis is set by recordPause, so the duration sent is the time shown at the last
        // pause, in seconds.
        String duration = String.valueOf(elapsedMillis / 1000L);
        // Reads the distance from the screen text and turns a decimal comma into a point, since
        // DecimalFormat follows the default locale.
        String distance = ((TextView) rootView.findViewById(2131232128)).getText().toString().replace(",", ".");

        // With three check points and nextCheckIndex 3, only two were reached, so the warning
        // shows; with nextCheckIndex 4 it does not. The dialog closes itself after 10000 ms.
        if (checkPointCount != 0 && nextCheckIndex <= checkPointCount) {
            Vibrator vibrator = (Vibrator) MainActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(2000L);
            showMessageDialog(10000, "重要提示", 1, "(1)您没有经过所有必经点，可能导致跑步记录无效；\n(2)下次跑步时请按跑步页面提示，经过所有必经点。\n"
            );
        }

        // The submit runs on its own thread; distance and duration are passed as strings.
        new Thread(new SubmitRunnable(this, distance, duration, 3)).start();
    }

    public final void sendStartRequests() {
        // Start requests use task codes 1, 2 and 3 per school; a school code other than these
        // three sends nothing. Only 10594 uses routeLocationKey, the others send "A".
        if (schoolCode.equals("10594")) {
            String url = "https://school-one.example/app/module/pescore/api_relay.php?jy=YOUR_API_KEY&sno=10594&op=start&location="
                    + routeLocationKey + "&stuno=" + studentNumber;
            new Thread(new ServerDataTask(this, url, 1)).start();
        }
        if (schoolCode.equals("10010")) {
            String url = "https://school-two.example/api/aiapi.php?jy=YOUR_API_KEY&sno=10010&op=start&location=A&stuno=" + studentNumber;
            new Thread(new ServerDataTask(this, url, 2)).start();
        }
        if (schoolCode.equals("10677")) {
            String url = "https://school-three.example/api/aiapi.php?jy=YOUR_API_KEY&sno=10677&op=start&location=A&stuno="
                    + studentNumber;
            new Thread(new ServerDataTask(this, url, 3)).start();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        File iniFile = new File(FilePaths.getPath(requireContext(), "ini.txt"));

        // 超过5分钟则直接删除断点文件
        if (iniFile.exists()) {
            // Compares the file's modification time with now in seconds; a file changed 200 s ago
            // leads to the recovery dialog, one changed 400 s ago is deleted with the other run
            // files.
            long modifiedSeconds = iniFile.lastModified()/1000L;
            // currentTimestamp's string is parsed as an int, which holds epoch seconds.
            if (Integer.parseInt(currentTimestamp())-modifiedSeconds>300L) {
                deleteRunFiles();
                return;
            }
        }

        if (iniFile.exists()) {
            new AlertDialog.Builder(Pedometer.currentActivity).setTitle("提示").setMessage("您好像有未完成的跑步记录,是否恢复?").setPositiveButton("确定",new  RecoveryDialogListener(this, 1)).setNegativeButton("取消",new  RecoveryDialogListener(this, 0)).show();
        }

    }

    /**
     * A blank pointId is stored as "". source is "provider:bearing", for
     * example "gps:90.0". time is whatever the caller passes. Location fixes pass milliseconds.
     */
    public final void addTrackPoint(double latitude, double longitude, long timestamp, float speed, float bearing, float accuracy, String provider, Boolean counted, String pointId) {
        TrackPoint point = new TrackPoint();

        point.latitude = String.valueOf(latitude);
        point.longitude = String.valueOf(longitude);
        point.time = String.valueOf(timestamp);
        point.accuracy = String.valueOf(accuracy);
        point.speed = String.valueOf(speed);
        point.source = StringBuilders.joinWith(provider, ":").append(String.valueOf(bearing)).toString();
        point.counted = counted;
        if (!StringUtils.isBlank(pointId)) {
            point.pointId = pointId;
        } else {
            point.pointId = "";
        }

        trackPoints.add(point);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the photo request; -1 is Activity.RESULT_OK.
        if (requestCode == 1) {
            if (resultCode == -1) {
                // The decoded bitmap is not kept; only the failure case produces feedback.
                BitmapFactory.decodeFile(this.photoPath);
                return;
            }
            ToastUtil.show(MainActivity.instance, "拍照不成功,可能导致成绩被取消");
        }
    }

    /**
     * Draws the fence outline as a closed polyline; fence needs at least one "lat,lng" entry
     * because the first entry is read again to close the shape.
     */
    public final void drawFencePolyline(String[] fence) {

        ArrayList<LatLng> polyPoints = new ArrayList<>();
        double latSum = 0.0D;
        double lngSum = 0.0D;

        for (String point : fence) {
            double latitude = Double.parseDouble(point.split(",")[0]);
            double longitude = Double.parseDouble(point.split(",")[1]);
            LatLng latLng = new LatLng(latitude, longitude);

            polyPoints.add(latLng);
            latSum += latLng.latitude;
            lngSum += latLng.longitude;
        }

        // 首点再加一次使围栏闭合
        double firstLat = Double.parseDouble(fence[0].split(",")[0]);
        double firstLng = Double.parseDouble(fence[0].split(",")[1]);
        LatLng closePoint = new LatLng(firstLat, firstLng);

        polyPoints.add(closePoint);
        latSum += closePoint.latitude;
        lngSum += closePoint.longitude;

        new LatLng(latSum / polyPoints.size(), lngSum / polyPoints.size());

        PolylineOptions polylineOptions = new PolylineOptions().width(13.0F).color(-1426128896);

        polylineOptions.setPoints(polyPoints);

        Polyline oldPolyline = previewLine;

        // The new outline is added before the old one is removed, and is placed above other
        // overlays with z-index 3.
        previewLine = aMap.addPolyline(polylineOptions);
        if (oldPolyline != null) {
            oldPolyline.remove();
        }

        previewLine.setZIndex(3.0f);
    }

    /**
     * Shows markers for all passed check points and the next one; with four check points and
     * nextCheckIndex 2, point 1 gets the pass icon, point 2 its own icon, and the loop stops
     * before point 3.
     */
    public final void refreshCheckMarkers(ArrayList checkpointList) {

        ArrayList markerList = this.markers;

        // 移除旧的Marker
        int size = markerList.size();
        for (int i = 0; i < size; i++) {
            Marker marker = (Marker) markerList.get(i);
            if (marker != null) {
                marker.remove();
            }
        }

        // The list is cleared after the removals, so only markers added below are tracked.
        markerList.clear();

        int index = 0;
        while (index < checkPointCount) {
            CheckPoint point = (CheckPoint) checkpointList.get(index);
            String position = point.position;
            index++;
            // 只显示到下一个待打卡点为止
            if (nextCheckIndex < index) {
                break;
            }

            double lat = Double.parseDouble(position.split(",")[0]);
            double lng = Double.parseDouble(position.split(",")[1]);
            LatLng latLng = new LatLng(lat, lng);

            MarkerOptions options = new MarkerOptions();
            options.position(latLng);

            // The drawable name is built from the one-based index; type "2" adds "_must", and a
            // passed point always uses img_point_pass.
            String iconName = StringBuilders.withIndex(index, "run_point");

            if (point.type.equals("2")) {
                iconName = StringBuilders.join(iconName, "_must");
            }

            if (nextCheckIndex > index) {
                iconName =  "img_point_pass";
            }

            // The icon is looked up by name at run time, so the drawable must exist under that
            // exact name.
            options.icon(BitmapDescriptorFactory.fromResource(Pedometer.currentActivity.getResources()
                    .getIdentifier(iconName, "drawable", Pedometer.currentActivity.getPackageName())));
            String description = point.description;
            if (description.isEmpty()) {
                description = "";
            }
            // Title shows the one-based number, the snippet shows the description.
            options.title(index + "号点：").snippet(description);

            // 添加Marker到地图，并添加到列表
            markerList.add(aMap.addMarker(options));
        }
    }

	public final void showRunningState(String distance, String speed, Long base) {
        runningPanel.setVisibility(View.VISIBLE);
        runningPanel.bringToFront();

        Chronometer chronometer = (Chronometer) rootView.findViewById(2131230910);

        // base is a SystemClock.elapsedRealtime value; the chronometer counts from it.
        chronometer.setBase(base);
        chronometer.setFormat("%s");
        chronometer.start();

        TextView distanceTextView = (TextView) rootView.findViewById(2131232128);
        distanceTextView.setText(distance);

        TextView speedTextView = (TextView) rootView.findViewById(2131232194);
        speedTextView.setText(speed);

        double[] percentages = {0.5, 1.0, 1.5, 2.0, 2.5, 3.0};

        // PaceUpdater gets the distance and speed views, the chronometer and the six fixed values,
        // and is posted once to mainHandler, from which stopRun removes it.
        paceUpdater = new PaceUpdater(this, distanceTextView, percentages, chronometer, speedTextView);
        mainHandler.post(paceUpdater);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout parameters of the root element in the XML are
        // not applied.
        rootView = inflater.inflate(2131427418, null);
        runningPanel = (LinearLayout) rootView.findViewById(2131231472);
        mapView = (MapView) rootView.findViewById(2131231496);
        // MapView needs its lifecycle calls forwarded; onResume, onPause and onDestroy below
        // forward the rest.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        routeSmoother = new RouteSmoother();
        rootView.findViewById(2131230750).bringToFront();
        runningPanel.bringToFront();
        speedText = (TextView) rootView.findViewById(2131231149);
        cameraButton = (ImageView) rootView.findViewById(2131232147);
        ImageView imageView = (ImageView) rootView.findViewById(2131232126);
        statusPanel = (RelativeLayout) rootView.findViewById(2131231471);
        pointTip = (TextView) rootView.findViewById(2131232225);
        statusPanel.setVisibility(View.GONE);
        // Registered for screen on, screen off and unlock, and unregistered in onDestroyView.
        screenReceiver = new StateReceiver(this, 1);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        intentFilter.addAction("android.intent.action.USER_PRESENT");
        requireContext().registerReceiver(screenReceiver, intentFilter);

        routeBuffer = new RouteBuffer(11);
        // 初始化 RunFragment 的状态
        isPaused = false;
        isStopped = false;

        progressView = (MyProgressView) rootView.findViewById(2131230912);

        floatButton = (RelativeLayout) rootView.findViewById(2131231683);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) floatButton.getLayoutParams();
        // Size and margins are set in pixels, not dp.
        layoutParams.width = 100;
        layoutParams.height = 100;
        layoutParams.rightMargin = 40;
        layoutParams.bottomMargin = 340;
        floatButton.setLayoutParams(layoutParams);
        floatButton.setOnTouchListener(new PadTouchListener(0, this));

        startLayout = (RelativeLayout) rootView.findViewById(2131231684);
        startButton = (TextView) rootView.findViewById(2131232142);
        stopLayout = (RelativeLayout) rootView.findViewById(2131231685);
        stopLayout.setOnTouchListener(new PadTouchListener(1, this));
        // 初始化界面
        startLayout.setVisibility(View.VISIBLE);
        startLayout.setOnClickListener(new ButtonClickListener(6, this));
        // Stops any location service still running from before, before a run can start.
        stopLocationService();

        // MapMarkerTask mode 0 runs 2 s after the view is created.
        new Handler().postDelayed(new MapMarkerTask(this, 0), 2000L);

        IntentFilter bgFilter = new IntentFilter();
        bgFilter.addAction("location_in_background");
        getActivity().registerReceiver(backgroundReceiver, bgFilter, Context.RECEIVER_NOT_EXPORTED);
        // Asks for background running when the app is subject to battery optimization, unless the
        // user declined before.
        if (!isBatteryOptimizationIgnored()) {
            showBackgroundPermissionDialog();
        }
        String[] info = MainActivity.dbHelper.getUserInfoArray();
        // The first user info entry is the school code used by the start and stop requests, the
        // second the student number.
        schoolCode = info[0];
        studentNumber = info[1];

        return rootView;
    }

    public final void showCountdownOverlay(ViewGroup parent) {
        if (parent == null) {
            throw new IllegalArgumentException("Parent view must be a ViewGroup");
        }

        // Top TextView
        firstTipView = new TextView(parent.getContext());
        FrameLayout.LayoutParams topParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        );
        topParams.topMargin = 40;
        firstTipView.setLayoutParams(topParams);
        firstTipView.setGravity(Gravity.CENTER);
        firstTipView.setGravity(17);
        firstTipView.setTextSize(40);
        firstTipView.setTextColor(Color.RED);

        // Bottom TextView
        secondTipView = new TextView(parent.getContext());
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                49
        );
        bottomParams.topMargin = 40;
        secondTipView.setLayoutParams(bottomParams);
        secondTipView.setGravity(17);
        secondTipView.setTextSize(20);
        secondTipView.setTextColor(Color.BLACK);
        // Fixed notice text shown under the countdown.
        secondTipView.setText("10分钟倒计时结束后，将直接结束本次运动。");

        // Add views to parent
        parent.addView(firstTipView);
        parent.addView(secondTipView);

        // Fullscreen measurement listener
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new FullscreenLayoutListener(this, parent, 0));

        // Start overlay runnable
        overlayHandler = new Handler();
        // PauseCountdown is posted at once and is removed again by removeOverlay.
        overlayRunnable = new PauseCountdown(this, parent);
        overlayHandler.post(overlayRunnable);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Unregisters the two receivers that onCreateView registered, on the same contexts used
        // there.
        requireContext().unregisterReceiver(screenReceiver);
        getActivity().unregisterReceiver(backgroundReceiver);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();// 释放资源
        mapView.onDestroy();
        // Removes the two request tasks so they do not run on the handler after the fragment is
        // gone.
        if (mainHandler != null) {
            if (relocateTask != null) {
                mainHandler.removeCallbacks(relocateTask);
            }
        }
        if (mainHandler != null) {
            if (attendanceTask != null) {
                mainHandler.removeCallbacks(attendanceTask);
            }
        }
    }

    public final void startLocationService() {
        FragmentActivity currentActivity = getActivity();

        if (currentActivity != null && !currentActivity.isFinishing()) {
            // From API 29 the service is only started while the activity is resumed; otherwise a
            // toast is shown and nothing starts.
            if (Build.VERSION.SDK_INT >= 29 && !currentActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                Toast.makeText(currentActivity, "请保持应用在前台", 0).show();
                return;
            }

            Context appContext =getActivity().getApplicationContext();
            // Sends the start action to OptimizedLocationService and starts LocationHelperService
            // as well.
            Intent intent =new Intent(appContext, OptimizedLocationService.class);
            intent.setAction("com.example.hongqingting.START_LOCATION_UPDATES");
            appContext.startService(intent);
            appContext.startService(new Intent(appContext, LocationHelperService.class));
        }
    }

    /**
     * Removes the countdown runnable and both text views; each removal is guarded, so it can run
     * when no overlay is shown, but parent must not be null.
     */
    public final void removeOverlay(ViewGroup parent) {
        overlayRemoved = false;

        // Remove handler callbacks
        if (overlayHandler != null && overlayRunnable != null) {
            overlayHandler.removeCallbacks(overlayRunnable);
        }

        // Remove text views from parent
        if (firstTipView != null && firstTipView.getParent() != null) {
            ((ViewGroup) firstTipView.getParent()).removeView(firstTipView);
        }
        if (secondTipView != null && secondTipView.getParent() != null) {
            ((ViewGroup) secondTipView.getParent()).removeView(secondTipView);
        }

        // Fullscreen measurement listener
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new FullscreenLayoutListener(this, parent, 1));
    }

    public final void stopLocationService() {
        // Removes the two request tasks first, then tells the service to stop and broadcasts the
        // close action.
        mainHandler.removeCallbacks(attendanceTask);
        mainHandler.removeCallbacks(relocateTask);

        // getActivity() must be non-null when this runs.
        Context appContext = getActivity().getApplicationContext();
        Intent intent = new Intent(appContext, OptimizedLocationService.class);
        intent.setAction("com.example.hongqingting.STOP_LOCATION");
        appContext.startService(intent);
        appContext.sendBroadcast(new Intent("com.example.hongqingting.CloseService"));
    }

    @Override
    public final void onResume() {

        MainActivity activity = MainActivity.instance;
        SoundPool pool = soundPool;
        // The sound is loaded again on every resume, and its listener replaces playSound's
        // listener.
        pool.load(activity, 2131755013, 1);
        pool.setOnLoadCompleteListener(new SoundLoadListener(0));

        // 开始电量锁
        if (wakeLock == null) {
            // A partial wake lock with a 60 s timeout is acquired only when none is held; onPause
            // releases it and clears the field, so each resume creates a new one.
            PowerManager.WakeLock lock = ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getClass().getCanonicalName());
            wakeLock = lock;
            if (lock != null) {
                lock.acquire(60000L);
            }
        }

        // 通知处理
        NotificationManager manager = this.notificationManager;
        if (manager != null) {
            // 创建通道
            if(manager==null)
                notificationManager=(NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId=getActivity().getPackageName();
            // channelCreated keeps the channel from being created more than once per fragment
            // instance.
            if(!channelCreated){
                NotificationChannel channel = new NotificationChannel(channelId,  "BackgroundLocation", NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.setLightColor(Color.BLUE);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
                channelCreated=true;
            }
            Notification.Builder notification= new Notification.Builder(getActivity().getApplicationContext(),channelId);
            notification.setSmallIcon(2131165876);
            notification.setContentTitle(getActivity().getPackageName());
            notification.setContentText("正在后台运行-为您持续定位中");
            notification.setWhen(System.currentTimeMillis());
            // Notification id 2001 is reused, so each resume replaces the previous notification
            // instead of adding another.
            manager.notify(2001,notification.build());
        }

        super.onResume();
        mapView.onResume();
        markerTask = new MapMarkerTask(this, 2);
        // MapMarkerTask mode 2 runs 500 ms after resuming and is removed in onPause if it has not
        // run yet.
        mainThreadHandler.postDelayed(markerTask, 500L);

        // 取消延迟任务
        delayHandler.removeCallbacks(releaseTask);
    }

    /**
     * For request code 1, a grant clears the denial flag and asks for background location on its
     * own. If a denial leaves shouldShowRationale false, the flag is set and startLocating stops
     * asking. If a denial leaves it true, the flag is cleared so a later request can ask again.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requireContext().getSharedPreferences("permission_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("location_permission_denied", false)
                        .apply();
                // The background location result arrives with request code 2, which this method
                // does not handle.
                requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2);
                return;
            }
            boolean showRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            SharedPreferences prefs = requireContext().getSharedPreferences("permission_prefs", Context.MODE_PRIVATE);
            if (!showRationale) {
                prefs.edit().putBoolean("location_permission_denied", true).apply();
                return;
            }
            prefs.edit().putBoolean("location_permission_denied", false).apply();
        }
    }

    /**
     * Removes the three run files; a file that does not exist is simply not deleted.
     */
    public final void deleteRunFiles() {

        Context context = requireContext();

        String iniPath = FilePaths.getPath(context, "ini.txt");
        new File(iniPath).delete();

        String trackPath = FilePaths.getPath(context, "track.txt");
        new File(trackPath).delete();

        String pointsPath = FilePaths.getPath(context, "points.txt");
        new File(pointsPath).delete();
    }

    @Override
    public final void onPause() {
        // Released only if still held, since the 60 s timeout may already have released it.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }

        // Stops the stream whose id is in soundStreamId.
        soundPool.stop(soundStreamId);

        super.onPause();
        mapView.onPause();

        if (markerTask != null) {
            mainThreadHandler.removeCallbacks(markerTask);
        }
        // releaseTask is posted rather than run directly, so an early return through onResume() can
        // cancel it.
        delayHandler.post(releaseTask);
    }

    /**
     * Nothing is stored and super is not called, so no state of this fragment is put into the
     * Bundle.
     */
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public final void onDetach() { super.onDetach();}

    public final void startRun(long base) {
        // Clearing isStopped re-enables stopRun for this run.
        isStopped = false;
        isPaused = false;
        isRunning = true;
        // The result of startLocating is ignored, so the running UI appears even when it returned
        // false.
        startLocating(1);
        startButton.setText("暂停");
        // With checkPointCount 0 the list is not read, so checkPoints may be null in that case.
        refreshCheckMarkers(checkPoints);
        if (fencePoints != null) {
            drawFencePolyline(fencePoints);
        }
        // Distance in metres is shown in kilometres with two decimals; 1234 m shows as "1.23" and
        // the speed starts at "0.00".
        showRunningState(distanceFormat.format(computeTotalDistance() / 1000.0), "0.00", base);
        startLocationService();
    }

    /**
     * Must run on the thread that owns the map, since it redraws the marker and route line before
     * writing the files.
     */
    public final void saveRunState() {
        routeBuffer.add(currentLatLng);
        updatePositionMarker(this);
        // Appends only points added since the last save, then stores the new count.
        savedPointCount = saveTrackPoints(trackPoints, savedPointCount);
        try {
            Chronometer chronometer = (Chronometer) rootView.findViewById(2131230910);
            // ini.txt holds ruleid, eventno, eventname, session, elapsed milliseconds from the
            // chronometer, next check point index and the fence joined with ";", or "" without a
            // fence.
            writeIniFile(new JSONObject().put("ruleid", ruleId).put("eventno", eventNo).put("eventname", eventName)
                    .put("session", lastSessionId).put("elapsed", SystemClock.elapsedRealtime() - chronometer.getBase())
                    .put("next", nextCheckIndex).put("fence", fencePoints == null ? "" : TextUtils.join(";", fencePoints)).toString());
            JSONArray points = new JSONArray();
            // checkPoints must not be null here; each check point is written with all seven
            // fields.
            for (Object item : checkPoints) {
                CheckPoint point = (CheckPoint) item;
                points.put(new JSONObject().put("id", point.id).put("position", point.position).put("radius", point.radius)
                        .put("type", point.type).put("enabled", point.enabled).put("passed", point.passed).put("description", point.description));
            }
            writePointsFile(points.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
