/*
 * Tests the teacher's RunFragment2 from GPS fixes through a run to the saved record. It also
 * covers a failed first fix, DistanceUpdater's distance rules, recovery from the record file, and
 * taking a photo during a run. Setup grants location permissions, enables the gps provider and
 * deletes the record file before starting a teacher Pedometer. fix feeds one simulated GPS
 * location through the LocationManager shadow, and until is the polling helper the other test
 * classes reuse.
 */
package com.example.hongqingting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import app.run.DistanceUpdater;
import app.run.RecoverDialogListener;
import app.run.RunFragment2;
import app.util.FilePaths;
import com.amap.api.maps.model.LatLng;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TeacherRunTest {
    Pedometer p;
    RunFragment2 f;
    File record = new File(FilePaths.recordFile);

    /**
     * Polls up to 500 times, sleeping 10 ms and idling the main looper each round, then asserts
     * the condition, so a wait that never succeeds fails the test.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowMainLooper().idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void open() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setProviderEnabled("gps", true);
        // A recent record file makes onStart offer recovery, as recoveryRestoresRecentRecordsOnly
        // shows, so a leftover one is deleted before the screen starts.
        record.delete();
        p = MainScreen.start("teacher");
        f = (RunFragment2) p.fragments[0];
    }

    /**
     * Longitude is always 116.39. The looper is advanced 1.1 s before each fix so fixes are more
     * than a second apart on the fake clock, and the fix is stamped with the current elapsed time.
     */
    void fix(double lat) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(116.39);
        shadowMainLooper().idleFor(Duration.ofMillis(1100));
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(p.getSystemService(LocationManager.class)).simulateLocation(l);
        shadowMainLooper().idle();
    }

    String text(int id) {
        return ((TextView) f.rootView.findViewById(id)).getText().toString();
    }

    @Test
    public void runFromFirstFixToSavedRecord() throws Exception {
        MainActivity.dbHelper.clearRunPlans();
        // Without a stored plan, start only shows the download-plan toast; the first fix still
        // places a marker, centres the camera and shows the start button.
        f.startButton.performClick();
        assertEquals("您还没有下载运动计划,请先下载运动计划", ShadowToast.getTextOfLatestToast());
        fix(39.9);
        assertEquals(1, f.aMap.markers.size());
        assertEquals(39.9, f.aMap.camera.target.latitude, 1e-9);
        assertEquals(View.VISIBLE, f.startButton.getVisibility());

        MainActivity.dbHelper.saveRunPlan("1.0-6.0", "1", "1.0-5.0", "1500", "1000", "E1", "1", "晨跑", "2020-01-01", "2099-12-31", "00:00:00", "23:59:59", "0123456", "A1", "1");
        f.startButton.performClick();
        assertEquals("结束", f.startButton.getText().toString());
        // The countdown dialog stays up for three one-second ticks, then closes and the status
        // layout appears.
        for (int i = 0; i < 3; i++) {
            assertTrue(f.countDownDlg.isShowing());
            shadowMainLooper().idleFor(Duration.ofSeconds(1));
        }
        assertFalse(f.countDownDlg.isShowing());
        assertEquals(View.VISIBLE, f.statusLayout.getVisibility());
        // Five fixes 0.004° apart each add one track point and draw four segments, 0.016° of
        // latitude in all, which is shown as 1.77 km.
        for (int i = 0; i < 5; i++) {
            fix(39.9 + i * 0.004);
            int n = i + 1;
            until(() -> f.trackPoints.size() == n);
        }
        assertEquals(4, f.aMap.polylines.size());
        shadowMainLooper().idleFor(Duration.ofSeconds(2));
        assertEquals("1.77", text(R.id.regard1));
        assertEquals("恭喜您,跑步计划完成,可以上传数据", text(R.id.msg));
        // During the run the record file holds JSON with the current begintime.
        assertTrue(new String(Files.readAllBytes(record.toPath())).contains("\"begintime\":\"" + RunFragment2.beginTime + "\""));

        // Stopping resets the distance, deletes the record file, stores one unsynced run, and
        // keeps the track as "lat|lng" pairs starting at the first fix.
        f.startButton.performClick();
        assertEquals("开始", f.startButton.getText().toString());
        assertEquals("0.00", text(R.id.regard1));
        assertFalse(record.exists());
        assertEquals(1, MainActivity.dbHelper.getUnsyncedCount());
        assertTrue(MainActivity.dbHelper.queryLocation(RunFragment2.beginTime, RunFragment2.endTime).startsWith("39.9|116.39,39.90"));
    }

    @Test
    public void failedFirstFixHidesStartAndTracksAgain() throws Exception {
        // A latitude of Double.MIN_VALUE is handled as a failed fix: a toast shows, start is
        // hidden, and the location client keeps running.
        fix(Double.MIN_VALUE);
        assertEquals("定位失败,请开启定位权限", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, f.startButton.getVisibility());
        assertTrue(f.locationClient.isStarted());
    }

    /**
     * Replaces the track points, clears the message view and builds an updater on the fragment's
     * distance, time and third view; calling run() performs one update directly, without the
     * looper.
     */
    DistanceUpdater updater(int kind, double... lats) {
        f.trackPoints.clear();
        for (double lat : lats) {
            f.trackPoints.add(new LatLng(lat, 116.39));
        }
        ((TextView) f.rootView.findViewById(R.id.msg)).setText("");
        return new DistanceUpdater(f, f.rootView.findViewById(R.id.regard1), f.rootView.findViewById(R.id.running_regard_time), f.rootView.findViewById(R.id.danse3), kind);
    }

    @Test
    public void distanceRulesFollowTheStoredTargetAndGender() throws Exception {
        MainActivity.dbHelper.clearRunPlans();
        // The plan is stored with an empty fourth value; with a male user, 0.011° (1.22 km) does
        // not complete it, but 0.015° does.
        MainActivity.dbHelper.saveRunPlan("1.0-6.0", "1", "1.0-5.0", "", "1000", "E1", "1", "晨跑", "2020-01-01", "2099-12-31", "00:00:00", "23:59:59", "0123456", "A1", "1");
        updater(0, 39.9, 39.911).run();
        assertEquals("1.22", text(R.id.regard1));
        assertEquals("", text(R.id.msg));
        assertTrue(record.exists());
        updater(0, 39.9, 39.915).run();
        assertEquals("恭喜您,跑步计划完成,可以上传数据", text(R.id.msg));
        // A 0.000001° step is shown as "0.0" rather than in the two-decimal format.
        updater(0, 39.9, 39.900001).run();
        assertEquals("0.0", text(R.id.regard1));

        // After switching to a female user, 0.01° of latitude (about 1.11 km) already completes
        // the plan.
        MainActivity.dbHelper.getDatabase().execSQL("update userinfo set gender = '女'");
        updater(0, 39.9, 39.91).run();
        assertEquals("恭喜您,跑步计划完成,可以上传数据", text(R.id.msg));
        record.delete();
        // Something scheduled on the main looper writes the record file again within two seconds
        // of its deletion.
        shadowMainLooper().idleFor(Duration.ofSeconds(2));
        assertTrue(record.exists());
    }

    /**
     * Writes a two-point record with distance 0.50, time 1:01:30 and begintime 1700000000, and
     * sets its modified time back by age milliseconds.
     */
    void writeRecord(long age) throws Exception {
        record.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(record)) {
            out.write("{\"pointList\":\"[latitude:39.9,longitude:116.39, latitude:39.91,longitude:116.39]\",\"strDistance\":\"0.50\",\"showTime\":\"1:01:30\",\"strSpeed\":\"4.44\",\"begintime\":\"1700000000\"}".getBytes());
        }
        record.setLastModified(System.currentTimeMillis() - age);
    }

    @Test
    public void recoveryRestoresRecentRecordsOnly() throws Exception {
        // With an empty male distance, recovery below still restores the run.
        MainActivity.dbHelper.getDatabase().execSQL("update plan set malemiles = ''");
        writeRecord(0);
        f.onStart();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        // The restored track has both points, and the distance is recomputed from them as 1.11,
        // not read from the stored 0.50.
        assertEquals(2, f.trackPoints.size());
        assertEquals(39.91, ((LatLng) f.trackPoints.get(1)).latitude, 1e-9);
        assertEquals("1700000000", RunFragment2.beginTime);
        assertEquals("结束", f.startButton.getText().toString());
        assertEquals("1:01:30", text(R.id.running_regard_time));
        assertEquals("1.11", text(R.id.regard1));
        f.startButton.performClick();
        // 1:01:30 is 3690 seconds, and that is stored as the run time when the recovered run is
        // stopped.
        assertEquals("3690.0", MainActivity.dbHelper.queryText("select time from rundata"));

        // An age of 400000 ms is 6 min 40 s, past the five-minute window, so accepting recovery
        // deletes the file and shows the time-limit toast.
        writeRecord(400_000);
        new RecoverDialogListener(f, 1).onClick(dialog, 0);
        assertFalse(record.exists());
        assertEquals("您需要在五分钟内恢复跑步记录", ShadowToast.getTextOfLatestToast());
        writeRecord(0);
        // Declining recovery deletes a fresh record too.
        new RecoverDialogListener(f, 0).onClick(dialog, 0);
        assertFalse(record.exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoDuringTheRunIsWatermarkedAndTheRunStillEnds() throws Exception {
        // When FilePaths.baseDir is not under the activity's files directory, a symbolic link
        // makes both paths reach the same files; native graphics mode gives real bitmap encoding
        // and pixels.
        File shared = new File(p.getFilesDir(), "hongqingting");
        if (!shared.getPath().equals(FilePaths.baseDir)) {
            new File(FilePaths.baseDir).mkdirs();
            Files.createSymbolicLink(shared.toPath(), new File(FilePaths.baseDir).toPath());
        }
        fix(39.9);
        f.startButton.performClick();
        // Four seconds covers the three-second countdown.
        shadowMainLooper().idleFor(Duration.ofSeconds(4));
        assertFalse(f.countDownDlg.isShowing());
        f.getView().findViewById(R.id.take_photo).performClick();
        Intent camera = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // The camera intent's output Uri comes from the app's file provider.
        assertEquals("com.example.hongqingting.fileprovider", ((Uri) camera.getParcelableExtra("output")).getAuthority());
        // Stands in for the camera by writing a 300×600 JPEG from a new ARGB_8888 bitmap, which
        // has no red, so any red found later was drawn on.
        try (FileOutputStream out = new FileOutputStream(f.photoPath)) {
            Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
        // After the camera result and one more fix, the photo is saved as the user id, a dash and
        // the run's end time. The test scans x 43 to 299 and y 0 to 119 for a red channel above
        // 128.
        fix(39.9);
        Bitmap saved = BitmapFactory.decodeFile(new File(FilePaths.photoDir, MainActivity.dbHelper.getUserId() + "-" + RunFragment2.endTime + ".jpg").getPath());
        int red = 0;
        for (int x = 43; x < 300; x++) {
            for (int y = 0; y < 120; y++) {
                red = Math.max(red, Color.red(saved.getPixel(x, y)));
            }
        }
        assertTrue(red > 128);

        // The fix after the photo adds one track point; after start is pressed again, a further
        // fix adds none.
        until(() -> f.trackPoints.size() == 1);
        f.startButton.performClick();
        fix(39.91);
        // The real-time sleep lets any background work from the last fix finish before the count
        // is checked.
        Thread.sleep(300);
        assertEquals(1, f.trackPoints.size());
        f.getView().findViewById(R.id.take_photo).performClick();
        // A cancelled camera result shows the warning toast that the run's score may be cancelled.
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("拍照不成功,可能导致成绩被取消", ShadowToast.getTextOfLatestToast());
    }
}
