/*
 * Robolectric tests that drive the run tab as a student would. setUp starts the stub server and
 * fills the database with a school, a user and a plan with two checkpoints, then opens the
 * Pedometer screen. Each test starts a plan through the dialog, feeds simulated GPS fixes with fix
 * and drains the main looper with settle. It then checks the fragment's fields, the run files,
 * toasts, dialogs and the rundata row written at the end.
 */
package app.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.util.FilePaths;

import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;

import data.DatabaseHelper;
import model.TrackPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RunFragmentTest {
    /**
     * CHECK2 lies 0.002 degrees east of CHECK1, about 170.6 m at this latitude, which is where the
     * 0.17 below comes from.
     */
    static final String CHECK1 = "39.9097,116.3975";
    static final String CHECK2 = "39.9097,116.3995";
    Application app;
    DatabaseHelper db;
    RunFragment run;
    /**
     * Fake fix clock; each fix moves it 5 s forward, so fixes arrive with rising times.
     */
    long clock = System.currentTimeMillis();

    @Before
    public void setUp() {
        server.StubServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled("gps", true);
        db = new DatabaseHelper(app);
        // The run code and its tasks read this static helper, so it must point at this database
        // before the screen opens.
        MainActivity.dbHelper = db;
        db.saveSchool("10010", "第二示例学院", "http://school.example:8080/s10010/DragonFlyServ/", "http://school.example:8080/s10010/h5/index.html", "key",
                "{\"location\":\"gps\",\"url_getattrec\":\"https://school-two.example/api/aiapi.php?jy=YOUR_API_KEY&sno=10010&op=getattrec\",\"getattrecTimes\":30}", null);
        db.saveUser("2023001", "10010", "孙三", "tok", "9", "113.26", "23.12");
        // Plan 1 in area A1: CHECK1 has type 1 and CHECK2 type 2, both with a 30 m radius and an
        // empty fence.
        plan("1", "A1", "{\"fence\":\"\",\"points\":[{\"id\":\"1\",\"position\":\"" + CHECK1 + "\",\"radius\":\"30\",\"type\":\"1\",\"enabled\":\"1\"},"
                + "{\"id\":\"2\",\"position\":\"" + CHECK2 + "\",\"radius\":\"30\",\"type\":\"2\",\"enabled\":\"1\"}]}");
        MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get();
        run = open();
    }

    void plan(String ruleId, String areaId, String area) {
        // The area JSON is stored under area_ plus the area id, and the event number becomes E
        // plus the rule id, checked later as E1.
        db.saveRunPlan("1.0-6.0", "1", "1.0-5.0", "1500", "1000", "E" + ruleId, "1", "长跑" + ruleId, "2020-01-01", "2099-12-31", "00:00:00", "23:59:59", "0123456", areaId, ruleId);
        db.insertValue("area_" + areaId, area);
    }

    RunFragment open() {
        // Opening a new Pedometer is also how the tests simulate reopening the screen.
        Pedometer pedometer = Robolectric.buildActivity(Pedometer.class).setup().get();
        settle();
        return (RunFragment) pedometer.fragments[0];
    }

    void settle() {
        // A single idle is not enough because background work posts back later; 30 rounds with
        // short sleeps give it time to land.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void start(int planIndex) {
        run.startLayout.performClick();
        // The plan dialog lists plans by index; index 1 is the fence plan that one test adds.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(planIndex);
        settle();
    }

    void fix(String position, float accuracy) {
        Location location = new Location("gps");
        location.setLatitude(Double.parseDouble(position.split(",")[0]));
        location.setLongitude(Double.parseDouble(position.split(",")[1]));
        location.setAccuracy(accuracy);
        // Speed stays at 3 while accuracy is given per call; 80 is used to make a fix too
        // imprecise.
        location.setSpeed(3f);
        clock += 5000;
        location.setTime(clock);
        // Elapsed realtime mirrors the fake clock in nanoseconds.
        location.setElapsedRealtimeNanos(clock * 1000000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        settle();
    }

    TrackPoint last() {
        return run.trackPoints.get(run.trackPoints.size() - 1);
    }

    File runFile(String name) {
        return new File(FilePaths.getPath(app, name));
    }

    @Test
    public void studentRunsThePlanFromStartToSubmit() {
        start(0);
        assertEquals("暂停", run.startButton.getText().toString());
        assertEquals(View.VISIBLE, run.runningPanel.getVisibility());
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> "com.example.hongqingting.START_LOCATION_UPDATES".equals(i.getAction())));
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(i -> i.getComponent().getClassName().endsWith("LocationHelperService")));
        assertEquals(2, run.checkPointCount);

        fix(CHECK1, 5f);
        fix(CHECK1, 5f);
        // The first two fixes of a run add no track point.
        assertTrue(run.trackPoints.isEmpty());
        fix(CHECK1, 5f);
        fix(CHECK2, 5f);
        // The third CHECK1 fix takes checkpoint 1 and CHECK2 moves the index to 3, one past the
        // count, so all are passed.
        assertEquals(3, run.nextCheckIndex);
        shadowOf(RunFragment.soundPool).notifyResourceLoaded(2131755010, true);
        assertTrue(shadowOf(RunFragment.soundPool).wasResourcePlayed(2131755010));
        assertTrue(runFile("track.txt").exists() && runFile("ini.txt").exists() && runFile("points.txt").exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The 170.6 m leg from CHECK1 to CHECK2 shows as 0.17.
        assertEquals("0.17", ((TextView) run.rootView.findViewById(2131232128)).getText().toString());

        // Pausing and resuming each append a track point, told apart here by its latitude field.
        run.startLayout.performClick();
        assertEquals("继续", run.startButton.getText().toString());
        assertEquals("888", last().latitude);
        shadowOf(Looper.getMainLooper()).idle();
        // While paused, firstTipView shows 10:00, matching the ten-minute pause limit tested
        // below.
        assertEquals("10:00", run.firstTipView.getText().toString());
        run.startLayout.performClick();
        assertEquals("999", last().latitude);

        // Lifting a touch on the float button pauses; stopping needs a press on stop held for
        // about 3 s of looper time.
        run.floatButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(run.isPaused);
        run.stopLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(run.isStopped);
        // Stopping broadcasts the CloseService action that CloseServiceReceiver reacts to.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.example.hongqingting.CloseService".equals(i.getAction())));
        assertEquals("开始", run.startButton.getText().toString());
        // Settling lets the saving work finish before the query.
        settle();
        Cursor row = db.getDatabase().rawQuery("select distance, eventno, pointstatus, pathseq, ruleid, status from rundata", null);
        assertTrue(row.moveToFirst());
        assertEquals("0.17", row.getString(0));
        // pathseq 1,2 lists both checkpoints in the order reached, and pointstatus 1 says all were
        // reached.
        assertEquals("E1|1|1,2|1|0", row.getString(1) + "|" + row.getString(2) + "|" + row.getString(3) + "|" + row.getString(4) + "|" + row.getString(5));
        row.close();
        // Saving removes the run files.
        assertFalse(runFile("ini.txt").exists());
    }

    /**
     * Each step breaks one more check while the earlier ones still pass, so the messages show the
     * order: plan existence is checked before the school, and the school before the plan's time
     * window.
     */
    @Test
    public void theStartButtonGivesItsReasonsToRefuse() {
        // timeStatus 1 is what BackgroundTask sets when the phone clock is more than 300 s off.
        run.timeStatus = 1;
        run.startLayout.performClick();
        assertEquals("您的手机时间异常，请先校正手机时间后再开始跑步", ShadowToast.getTextOfLatestToast());
        run.timeStatus = 0;
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        run.startLayout.performClick();
        assertEquals("定位服务精确位置权限未提供", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        String[] asked = shadowOf(run.requireActivity()).getLastRequestedPermission().requestedPermissions;
        // The request ends with coarse location; granting both results then leads to a background
        // location request.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[asked.length - 1]);
        run.onRequestPermissionsResult(1, asked, new int[]{0, 0});
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(run.requireActivity()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Emptying weekrg leaves no plan matching the current time.
        db.getDatabase().execSQL("update plan set weekrg = ''");
        run.startLayout.performClick();
        assertEquals("没有适合当前时间段的跑步计划！", ShadowToast.getTextOfLatestToast());
        db.getDatabase().execSQL("delete from schoollist");
        run.startLayout.performClick();
        assertEquals("重要提醒", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        db.clearRunPlans();
        run.startLayout.performClick();
        assertEquals("您还没有下载运动计划,请先下载运动计划", ShadowToast.getTextOfLatestToast());
        // None of the refusals starts a run.
        assertFalse(run.isRunning);
    }

    /**
     * The battery dialog appears when the screen opens; its positive button opens the system
     * request, and the negative one stores the refusal in preferences.
     */
    @Test
    public void batteryDialogButtonsAndScreenLog() {
        AlertDialog battery = ShadowAlertDialog.getShownDialogs().stream().map(d -> (AlertDialog) d)
                .filter(d -> "允许后台运行".equals(shadowOf(d).getTitle().toString())).findFirst().get();
        battery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", shadowOf(app).getNextStartedActivity().getAction());
        battery.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(app.getSharedPreferences("battery_optimization_prefs", 0).getBoolean("user_denied_battery_optimization", false));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        // The screen-off broadcast's action appears in pointTip.
        assertEquals(Intent.ACTION_SCREEN_OFF, run.pointTip.getText().toString());
        // Once the fragment is removed, screen-on no longer reaches it, so the text stays.
        run.getParentFragmentManager().beginTransaction().remove(run).commitNow();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        settle();
        assertEquals(Intent.ACTION_SCREEN_OFF, run.pointTip.getText().toString());
    }

    /**
     * Six fixes: the first two are dropped, which leaves four track points.
     */
    @Test
    public void fixesAreFilteredAndCheckpointsTakenInOrder() {
        start(0);
        fix(CHECK2, 5f);
        fix(CHECK2, 5f);
        fix(CHECK2, 5f);
        // CHECK2 is not taken while CHECK1, the first checkpoint, is still due.
        assertEquals(1, run.nextCheckIndex);
        assertTrue(last().counted);
        // Accuracy 80 makes the fix uncounted and unable to take a checkpoint; the next fix, at
        // accuracy 5, takes it.
        fix(CHECK1, 80f);
        assertFalse(last().counted);
        assertEquals(1, run.nextCheckIndex);
        fix(CHECK1, 5f);
        assertEquals(2, run.nextCheckIndex);
        assertEquals("1", last().pointId);
        fix(CHECK2, 5f);
        assertEquals(3, run.nextCheckIndex);
        // The step to CHECK2 takes the checkpoint, yet the fix itself is left uncounted.
        assertFalse(last().counted);
        assertEquals(4, run.trackPoints.size());
        assertEquals(2, run.routePoints.size());
    }

    /**
     * A pause starts a ten-minute limit: the run is still going at 595 s and stopped by 605 s,
     * with a warning and pointstatus 0 because no checkpoint was reached.
     */
    @Test
    public void aPauseLongerThanTenMinutesEndsTheRunWithTheMissedPointsWarning() {
        start(0);
        run.startLayout.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(595));
        assertFalse(run.isStopped);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(run.isStopped);
        assertEquals("重要提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        settle();
        assertEquals("0", db.queryText("select pointstatus from rundata"));
    }

    @Test
    public void pausedStretchesAreNotMeasured() {
        start(0);
        fix(CHECK1, 5f);
        fix(CHECK1, 5f);
        fix(CHECK1, 5f);
        fix(CHECK2, 5f);
        run.startLayout.performClick();
        run.startLayout.performClick();
        fix("39.9500,116.3995", 5f);
        fix("39.9500,116.3995", 5f);
        fix("39.9500,116.4015", 5f);
        fix("39.9500,116.4035", 5f);
        // Only the CHECK1 to CHECK2 leg (170.6 m) and the two 0.002-degree steps at latitude 39.95
        // (340.9 m) count; the jump of about 4.5 km across the pause is left out.
        assertEquals(170.6 + 340.9, run.computeTotalDistance(), 5.0);
    }

    @Test
    public void leavingTheFenceMakesFixesUncounted() {
        // Plan 3's fence spans latitudes 39.9000 to 39.9150 and longitudes 116.3900 to 116.4050,
        // so 39.9100,116.4000 lies inside and 39.9300 lies north of it.
        plan("3", "A2", "{\"fence\":\"39.9000,116.3900;39.9000,116.4050;39.9150,116.4050;39.9150,116.3900\",\"points\":[]}");
        start(1);
        fix("39.9100,116.4000", 5f);
        fix("39.9100,116.4000", 5f);
        fix("39.9100,116.4000", 5f);
        assertTrue(last().counted);
        fix("39.9300,116.4000", 5f);
        assertFalse(last().counted);
        assertEquals("您不在区域内,运动无效", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecentUnfinishedRunIsRecoveredAndAnOldOneDeleted() {
        start(0);
        fix(CHECK1, 5f);
        fix(CHECK1, 5f);
        fix(CHECK1, 5f);
        // Reopening after a recent unfinished run offers recovery; accepting restores the running
        // state, the next checkpoint index and the one route point.
        run = open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(run.isRunning);
        assertEquals(2, run.nextCheckIndex);
        assertEquals(1, run.routePoints.size());

        // An ini.txt 400 s old counts as stale, so opening deletes the run files instead of
        // offering recovery.
        runFile("ini.txt").setLastModified(System.currentTimeMillis() - 400_000L);
        run = open();
        assertFalse(runFile("ini.txt").exists() || runFile("track.txt").exists());
    }

    @Test
    public void theRelaysPassesBecomeMarkers() {
        start(0);
        run.startLayout.performClick();
        run.startLayout.performClick();
        fix(CHECK1, 5f);
        fix(CHECK1, 5f);
        fix(CHECK1, 5f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Relay records come from the stub server after the fixes; this polls up to 200 settles
        // until one arrives.
        for (int i = 0; i < 200 && run.recordPoints.isEmpty(); i++) {
            settle();
        }
        assertEquals("SN-TWO-A01", run.recordPoints.get(0).machineSn);
        assertEquals(39.9097, run.recordPoints.get(0).latitude, 1e-9);
        // State 2 marks a record whose marker has been drawn.
        assertEquals(2, run.recordPoints.get(0).state);
    }
}
