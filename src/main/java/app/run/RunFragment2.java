/*
 * Runs the map screen of a timed run: it marks the start, counts down, collects fixes, and saves
 * the result. Each AMapLocationClient is paired with a LocationCallback mode. startTracking uses
 * mode 1 for the first fix, startLocation swaps in the one-second mode-0 client, and a photo gets
 * its own mode-2 client. The static beginTime, endTime and firstFixPending are shared with those
 * callbacks and with RecoverDialogListener, which uses saveRecord's file and restoreRun to resume
 * a run. saveRunRecord stores the finished run and its track through MainActivity.dbHelper.
 */
package app.run;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.task.ModeRunnable;
import app.text.StringBuilders;
import app.util.Base64Coder;
import app.util.FilePaths;
import app.util.ToastUtil;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RunFragment2 extends Fragment {

	
	public AMap aMap;
	/**
	 * Static, so that LocationCallback can use it in the photo name. saveRunRecord stores it
	 * together with beginTime.
	 */
	public static String endTime;
	public float mapZoom = 18f;
	
	public int trackMode = 3;
	
	/**
	 * Event number stored with every run by saveRunRecord.
	 */
	public final String eventNo = "852";
	/**
	 * Main-thread handler that runs the countdown task and the timerTask posted by restoreRun.
	 * stopTracking removes timerTask from it.
	 */
	public final Handler uiHandler = new Handler();
	public Runnable timerTask;
	public View rootView;

	 /**
	  * Fixed camera output path, photoDir + "/temp.jpg". Each new photo overwrites it, and
	  * onActivityResult decodes it.
	  */
	 public final String photoPath =
	 StringBuilders.appendPair(new StringBuilder(), FilePaths.photoDir, "/temp.jpg");

	 public ArrayList trackPoints = new ArrayList();
	 public LinearLayout statusLayout;
	 public TextView startButton;
	
	 public AMapLocationClient locationClient = null;
	 /**
	  * The mode-0 listener, reused by every client that startLocation creates.
	  */
	 public final LocationCallback locationListener = new LocationCallback(0,
	 RunFragment2.this);
	 public AMapLocationClientOption locationOption = null;
	
	 public Bitmap photo;
	 /**
	  * Set by startTracking, and cleared by the mode-1 callback after it marks the first fix.
	  */
	 public static boolean firstFixPending = false; // 高德地图第一次定位
	 public MapView mapView;
	
	 public static String beginTime;
	 public AlertDialog countDownDlg;
	
	 public RunFragment2() {
	 }
	
	 /**
	  * The button text switches first, then the old track and map overlays are cleared.
	  * ModeRunnable task 13 is posted one second later with the dialog's time view.
	  */
	 public static void startCountdown(RunFragment2 outRoute) {
		 outRoute.startButton.setText("结束");
		 View view = View.inflate(outRoute.getActivity(), R.layout.dialog_countdown, null);
		 outRoute.countDownDlg = new AlertDialog.Builder(outRoute.getActivity()).create();
		 outRoute.countDownDlg.setView(view);
		 TextView textTime = (TextView)view.findViewById(R.id.show_time);
		 outRoute.trackPoints.clear();
		 outRoute.aMap.clear();
		 outRoute.countDownDlg.show();
		 outRoute.uiHandler.postDelayed(new ModeRunnable(13, outRoute, textTime, false), 1000L);
	 }
	
	 /**
	  * Resets the screen: it hides the status panel and removes the distance updater. It destroys
	  * the current client only if it is started, then calls startTracking, which creates a new
	  * mode-1 client and sets firstFixPending again.
	  */
	 public static void stopTracking(RunFragment2 outRoute) {
		 TextView status = (TextView)outRoute.rootView.findViewById(R.id.msg);
		 status.setText("跑步路程未达到要求,暂不可上传");
		 outRoute.statusLayout.setVisibility(View.GONE);
		 outRoute.startButton.setText("开始");
		 outRoute.uiHandler.removeCallbacks(outRoute.timerTask);
		 if(!(outRoute.locationClient == null || !outRoute.locationClient.isStarted())) {
			 outRoute.locationClient.stopLocation();
			 outRoute.locationClient.onDestroy();
		 }

		 outRoute.startTracking();
	 }
	
	 /**
	  * The capture intent carries a FileProvider URI for photoPath plus read and write grants, so
	  * the camera app can write the file. The result arrives in onActivityResult with request code
	  * 1.
	  */
	 public final void takePhoto() {
		 Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		 File directory = new File(photoPath);
		 Uri.fromFile(directory);
		 Uri uri = FileProvider.getUriForFile(Pedometer.currentActivity, "com.example.hongqingting.fileprovider", directory);

		 if(!directory.getParentFile().exists()) {
			 directory.getParentFile().mkdirs();
		 }

		 intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		 intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		 intent.putExtra("output", uri);
		 startActivityForResult(intent, 1);
	 }
	
	 /**
	  * Returns a new ARGB_8888 copy with the current date-time and the given text drawn in red at
	  * size 100, starting at one seventh of the width. The two lines sit at 2/15 and 3/15 of the
	  * height; for a 3000×4000 photo that is x ≈ 428.6 with y ≈ 533.3 and 800. The input bitmap is
	  * not drawn on.
	  */
	 public static Bitmap addWatermark(Bitmap bitmap, String name) {
		 int width = bitmap.getWidth();		 //图片的宽度
		 int height = bitmap.getHeight();		//图片的高度
		 Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		 Canvas canvas = new Canvas(newBitmap);
		 canvas.drawBitmap(bitmap, 0, 0, null);			//将原来的图片画入Canvas
		 // 添加水印
		 Paint paint = new Paint();
		 SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		 Date date = new Date(System.currentTimeMillis());
		 String showText = formatter.format(date);
		 // 声明颜色
		 paint.setColor(Color.RED);
		 paint.setTextSize(100); 		//设置一个字体大小
		 float left = width / 7.0F;
		 canvas.drawText(showText, left, height * 2 / 15.0F, paint);
		 canvas.drawText(name, left, height * 3 / 15.0F, paint);
		 canvas.save();
		 canvas.restore();
		 return newBitmap;
	 }
	
	 /**
	  * Destroys the previous client and starts one that reports to locationListener every 1000 ms.
	  * It asks for addresses and turns off mock locations and the cache, in Device_Sensors mode.
	  * Exceptions are only logged.
	  */
	 public final void startLocation() {
		 try {
			 // the first-fix client from startTracking is done once the run's own client starts
			 if (locationClient != null) {
				 locationClient.onDestroy();
			 }
			 locationClient = new AMapLocationClient(Pedometer.currentActivity);
			 locationClient.setLocationListener(locationListener);
			 locationOption = new AMapLocationClientOption();
			 locationOption.setInterval(1000);
			 locationOption.setNeedAddress(true);
			 locationOption.setMockEnable(false);
			 locationOption.setHttpTimeOut(8000);
			 locationOption.setLocationCacheEnable(false);
			 locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
			 locationClient.setLocationOption(locationOption);
			 locationClient.stopLocation();
			 locationClient.startLocation();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	 }
	
	 public final void startTracking() {
		 try {
			 // Creates the first-fix client with a mode-1 listener. firstFixPending is set just
			 // before startLocation, so the first callback gets handled.
			 LocationCallback trackingListener = new LocationCallback(1, this);
			 Pedometer pedometer = (Pedometer) getActivity();
			 locationClient = new AMapLocationClient(pedometer);
			 locationClient.setLocationListener(trackingListener);
			 locationOption = new AMapLocationClientOption();
			 // 设置定位模式为Hight_Accuracy高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
			 locationOption.setNeedAddress(true);
			 locationOption.setHttpTimeOut(8000);
			 locationOption.setLocationCacheEnable(false);
			 locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

			 // This later call overrides Hight_Accuracy, so the client runs in Device_Sensors
			 // mode.
			 locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
			 locationClient.setLocationOption(locationOption);
			 firstFixPending = true;
			 locationClient.startLocation();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	 }
	
	 /**
	  * Returns the current time as whole epoch seconds in a String. Formatting to seconds and
	  * parsing back drops the milliseconds, so a moment at 1000.750 s gives "1000". Returns null
	  * if the parse fails.
	  */
	 public static String currentTimestamp(RunFragment2 outRoute) {
		 String time = null;
		 try {
			 Date date = new Date();
			 SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 String stringdate = format.format(date);
			 SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 Date results = sdr.parse(stringdate);
			 long times = results.getTime();
			 time = String.valueOf(times / 1000);
		 } catch (ParseException e) {
			 e.printStackTrace();
			 return null;
		 }
		 return time;
	 }
	
	 // 跑步距离、速度 时间保存到sd卡
	 public final void saveRecord(String report) {
		 // Overwrites the whole record file with the report, creating its folder and the file when
		 // missing. onStart offers recovery while this file exists, and RecoverDialogListener
		 // reads it back as JSON. Failures are only logged.
		 File mapReportFile = new File(FilePaths.recordFile);
		 try {
			 if (!mapReportFile.exists()) {
				 // 如果文件不存在,判断包含这个文件的文件夹是否存在
				 File dir = new File(mapReportFile.getParent());
				 dir.mkdirs();
				 mapReportFile.createNewFile();
			 }
			 try (FileOutputStream outStream = new FileOutputStream(mapReportFile)) {
				 outStream.write(report.getBytes());
			 }
		 } catch (Exception e) {
			 e.printStackTrace();
			 return;
		 }
	 }
	
	 /**
	  * Turns "mm:ss" or "H:mm:ss" into milliseconds and returns the Chronometer base that shows
	  * that much elapsed time now. Example: "05:30" gives 330000 ms, so the base is
	  * elapsedRealtime() - 330000. Any other shape counts as 0, which makes the base the current
	  * time.
	  */
	 public static long parseTimeToBase(String timeString) {
		 // 格式化字符串
		 String[] timeArray = timeString.split(":");
		 long mtotalTime = 0;
		 if (timeArray.length == 2) {
			 // 计算总毫秒数
			 mtotalTime = Integer.parseInt(timeArray[0]) * 60 * 1000 + Integer.parseInt(timeArray[1]) * 1000;

		 } else if (timeArray.length == 3) {
			 // 计算总毫秒数
			 mtotalTime = Integer.parseInt(timeArray[0]) * 60 * 60 * 1000 + Integer.parseInt(timeArray[1]) * 60 * 1000 + Integer.parseInt(timeArray[2]) * 1000;
		 }
		 long base = SystemClock.elapsedRealtime() - mtotalTime;
		 return base;
	 }
	
	 public final void saveRunRecord() {
		 Chronometer chronometer = (Chronometer)rootView.findViewById(R.id.running_regard_time);
		 String time = chronometer.getText().toString();
		 TextView distanceView = (TextView)rootView.findViewById(R.id.regard1);
		 String distance = distanceView.getText().toString();
		 String summv = "0";

		 // Reads the chronometer as "mm:ss", or "H:mm:ss" after an hour, and converts it to
		 // seconds, e.g. "12:30" gives 750.0 and "1:01:30" gives 3690.0.
		 double a=Double.parseDouble(time.split(":")[0]) ;
		 double b = Double.parseDouble(time.split(":")[1]) / 1.0;
		 if (time.split(":").length == 3) { a = a * 60.0 + b; b = Double.parseDouble(time.split(":")[2]); }
		 a=a * 60.0;
		 b+= a;
		 summv= String.valueOf( b);
		 // summv is the duration in seconds as a decimal string, for example "750.0".
		 MainActivity.dbHelper.saveRun(beginTime, endTime, distance, summv, eventNo, "1");
	
		 ToastUtil.show(Pedometer.currentActivity, "您的跑步记录已经保存,请到我的界面进行上传");
		 ArrayList track = trackPoints;
		 String trackString = "";
		 int i = 0;
		 // Builds "lat|lng," for each point, then drops the final comma before Base64 encoding.
		 // Two points give "30.1|120.2,30.2|120.3".
		 for (int trackSize = track.size(); i < trackSize; i++) {
			 StringBuilder doubles = StringBuilders.startWith(trackString);
			 LatLng cs = (LatLng)track.get(i);
			 doubles.append(cs.latitude).append("|").append(cs.longitude).append(",");
			 trackString = doubles.toString();
		 }
		 byte[] line = Base64Coder.encode(trackString.substring(0, trackString.length() - 1));
		 MainActivity.dbHelper.saveTrack(beginTime, endTime, line);
	 }
	
	 @Override
	 public final void onStart() {
		 super.onStart();
		 File recoverFile = new File(FilePaths.recordFile);
		 // The dialog appears on every start while the record file exists. The negative button
		 // deletes the file, and the positive one restores from it.
		 if (recoverFile.exists()) {
			 new AlertDialog.Builder(Pedometer.currentActivity).setTitle("提示").setMessage("您好像有未完成的跑步记录,是否恢复?")
			 .setPositiveButton("确定", new RecoverDialogListener(this, 1))
			 .setNegativeButton("取消", new RecoverDialogListener(this, 0)).show();
		 }
	 }
	
	 @Override
	 public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 rootView = inflater.inflate(R.layout.run_map, null);
		 statusLayout = (LinearLayout)rootView.findViewById(R.id.outove_sta);
		 // 初始化地图
		 mapView = (MapView)rootView.findViewById(R.id.mapView);
		 // MapView must receive onCreate before getMap. onResume, onPause and onDestroy below pass
		 // on the rest of the lifecycle.
		 mapView.onCreate(savedInstanceState);// 必须要写
		 aMap = mapView.getMap();
		 aMap.setMyLocationEnabled(true);// 设置可视
		 View mapback = rootView.findViewById(R.id.image_back);
		 mapback.bringToFront();
		 startButton = (TextView)rootView.findViewById(R.id.start_sport);

		 // Start and stop handling is done by ButtonClickListener mode 8.
		 startButton.setOnClickListener(new ButtonClickListener(8, this));
		 rootView.findViewById(R.id.take_photo).setOnClickListener(v -> takePhoto());

		 aMap.setOnCameraChangeListener(new TrackerCameraListener(this));
		 // The first-fix client starts as soon as the view exists, before the GPS check below.
		 startTracking();
		 LocationManager manager = (LocationManager)Pedometer.currentActivity.getSystemService(Context.LOCATION_SERVICE);
		 // GPS定位
		 if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			 // With GPS off, the user is sent to the system location settings. Request code 1315
			 // is not handled in onActivityResult.
			 ToastUtil.show(Pedometer.currentActivity, "系统检测到未开启GPS定位服务");
			 Intent intent = new Intent();
			 intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			 startActivityForResult(intent, 1315);
		 }
		 return rootView;
	 }
	
	 @Override
	 public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Request code 1 is the camera started by takePhoto.
		 if (requestCode == 1) {
			 if (resultCode == Activity.RESULT_OK) {
				 photo = BitmapFactory.decodeFile(photoPath);
				 	try {
						 // photo is set before this client starts because its mode-2 callback
						 // watermarks that bitmap with the fix's address. The locationOption field
						 // is replaced here as well.
						 LocationCallback photoListener = new LocationCallback(2, this);
						 Pedometer pedometer = (Pedometer) getActivity();
						 // the photo's own client, so that the run's client stays in locationClient
						 AMapLocationClient photoClient = new AMapLocationClient(pedometer);
						 photoClient.setLocationListener(photoListener);
						 locationOption = new AMapLocationClientOption();
						 // 设置定位模式为Hight_Accuracy高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
						 locationOption.setNeedAddress(true);
						 locationOption.setHttpTimeOut(8000);
						 locationOption.setLocationCacheEnable(false);
						 locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
						 locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
						 photoClient.setLocationOption(locationOption);
						 photoClient.startLocation();
					 } catch (Exception e) {
						 e.printStackTrace();
					 }

				 return;
			 }
			 // Reached when the camera returns without RESULT_OK.
			 ToastUtil.show(MainActivity.instance, "拍照不成功,可能导致成绩被取消");
		 }
	 }
	
	 @Override
	 public final void onDestroy() {
		 super.onDestroy();
		 mapView.onDestroy();
	 }
	
	 @Override
	 public final void onResume() {
		 super.onResume();
		 mapView.onResume();
	 }
	
	 @Override
	 public final void onPause() {
		 super.onPause();
		 mapView.onPause();
	 }

	 @Override
	 public final void onSaveInstanceState(Bundle savedInstanceState) {
	 }

	 /**
	  * Resumes a run: shows the status panel (0 is View.VISIBLE) and starts the chronometer from
	  * basem as built by parseTimeToBase. It fills in distance and speed, and posts a
	  * DistanceUpdater as timerTask so stopTracking can remove it later.
	  */
	 public final void restoreRun(Long basem, String mstrDistance, String mstrSpeed, ArrayList trackPoints) {

		 statusLayout.setVisibility(0);
		 Chronometer timer = (Chronometer)rootView.findViewById(R.id.running_regard_time);
		 timer.start();
		 timer.setBase(basem);
		 TextView distance = (TextView)rootView.findViewById(R.id.regard1);
		 distance.setText(mstrDistance);
		 TextView speed = (TextView)rootView.findViewById(R.id.danse3);
		 speed.setText(mstrSpeed);
		 this.trackPoints = trackPoints;
		 this.timerTask = new DistanceUpdater(this, distance, timer, speed, 1);
		 uiHandler.post(timerTask);
	 }

	 /**
	  * Stops the chronometer and sets distance and speed to "0.00". The track and the location
	  * client are left as they are.
	  */
	 public final void refresh() {
		 ((Chronometer)rootView.findViewById(R.id.running_regard_time)).stop();
		 ((TextView)rootView.findViewById(R.id.regard1)).setText("0.00");
		 ((TextView)rootView.findViewById(R.id.danse3)).setText("0.00");
	 }


}
