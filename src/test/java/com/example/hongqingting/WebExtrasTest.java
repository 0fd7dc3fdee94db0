/*
 * Robolectric tests of the JavaScript bridge that the run screen's web view exposes as "android".
 * Setup first binds a student account (school 10001, student 2021001) through the school screen's
 * bridge. It then grants location permissions, opens Pedometer, clicks the run button and keeps
 * that web view's bridge in the android field. Each test calls one bridge method (phb, sportdata,
 * excel or qiandao) and checks either the returned text or the toast that background work shows
 * later, polling the main looper until it appears.
 */
package com.example.hongqingting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.hongqingting.util.JavaScriptinterface;

import data.DatabaseHelper;

import app.run.RunDataSyncTask;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebExtrasTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Set anew in bindAndOpenTheWebTab, which JUnit runs before each test on a fresh instance.
     */
    JavaScriptinterface android;

    @Before
    public void bindAndOpenTheWebTab() throws Exception {
        StubServer.start();
        // A fresh helper per test goes into this static field; rankingAndSportDataAnswerAsWritten
        // later writes its run plan through it.
        MainActivity.dbHelper = new DatabaseHelper(app);
        SchoolActivity school = Robolectric.buildActivity(SchoolActivity.class).setup().get();
        JavaScriptinterface bind = (JavaScriptinterface) shadowOf(school.webView).getJavascriptInterface("android");
        bind.getschoolno();
        // The school number and student number bound here are the values the tests later find in
        // the ranking and sport data.
        BindTest.bind(bind, "10001", "2021001", "student", "123456");
        // Granted before Pedometer starts, so the sign-in test can receive location fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Pedometer pedometer = Robolectric.buildActivity(Pedometer.class, StartupTest.launch()).setup().get();
        pedometer.findViewById(R.id.run).performClick();
        // Runs the work the click posted to the main thread, so the web view and its bridge exist
        // before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = pedometer.findViewById(R.id.webView);
        android = (JavaScriptinterface) shadowOf(web).getJavascriptInterface("android");
    }

    /** Runs the main looper until a background task has shown the toast, or 5 s have passed. */
    static boolean awaitToast(String text) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; the final showedToast call also counts a toast
        // that appeared during the last idle.
        for (int i = 0; i < 500 && !ShadowToast.showedToast(text); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.showedToast(text);
    }

    @Test
    public void rankingAndSportDataAnswerAsWritten() {
        // The plan's "E1" and "1" reappear as fields of the uploaded record below.
        MainActivity.dbHelper.saveRunPlan("1.0-6.0", "1", "1.0-5.0", "1500", "1000", "E1", "1", "晨跑", "2020-01-01", "2099-12-31", "00:00:00", "23:59:59", "0123456", "A1", "1");
        long t = System.nanoTime();
        // The record fields are joined with '@', with start t and end t + 600 taken from nanoTime
        // so each run differs; the US NumberFormat keeps '.' as the decimal separator whatever the
        // default locale is.
        RunDataSyncTask.uploadRecord(t + "@" + (t + 600) + "@2.0@600@E1@1@@x@", "2021001", "u1", "10001", "男", NumberFormat.getInstance(Locale.US));
        // phb answers with two parts split at '|': a JSON array of ranking rows, then a JSON
        // object for the bound user.
        String[] phb = android.phb("1,0").split("\\|");
        JSONObject me = JSON.parseObject(phb[1]);
        assertEquals("2021001", me.getString("studentno"));
        // get() throws if no row has this student number, which fails the test.
        JSONObject row = JSON.parseArray(phb[0]).stream().map(o -> (JSONObject) o).filter(o -> o.getString("studentno").equals("2021001")).findFirst().get();
        assertEquals("张三", row.getString("name"));
        // The user's own rank must match the rank on that user's row in the list.
        assertEquals(me.getIntValue("rank"), row.getIntValue("rank"));
        // sportdata answers with three '|' parts, and the first is a JSON object that carries the
        // school number.
        String[] sport = android.sportdata().split("\\|");
        assertEquals(3, sport.length);
        assertEquals("10001", JSON.parseObject(sport[0]).getString("schoolno"));
    }

    @Test
    public void excelWritesTheRowsAndSaysWhere() throws Exception {
        // The latest toast before the export; the loop below waits until a different text appears.
        String before = ShadowToast.getTextOfLatestToast();
        // Two rows, each with the keys 学号 and 距离, in that order.
        android.excel("[{\"学号\":\"2021001\",\"距离\":\"3.00\"},{\"学号\":\"2021002\",\"距离\":\"1.50\"}]");
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast().equals(before); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String said = ShadowToast.getTextOfLatestToast();
        assertTrue(said, said.startsWith("已导出到"));
        // The toast is 已导出到 followed by the path; that prefix is 4 characters, so substring(4)
        // leaves only the file path.
        Sheet sheet = Workbook.getWorkbook(new File(said.substring(4))).getSheet(0);
        // getCell takes column, then row; row 0 holds the keys of the first object as headers.
        assertEquals("学号", sheet.getCell(0, 0).getContents());
        assertEquals("距离", sheet.getCell(1, 0).getContents());
        // Data starts at row 1, so the second object, 2021002 with 1.50, is on row 2.
        assertEquals("2021002", sheet.getCell(0, 2).getContents());
        assertEquals("1.50", sheet.getCell(1, 2).getContents());
    }

    @Test
    public void signInChecksTheDistanceBeforeSending() throws Exception {
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9087);
        fix.setLongitude(116.3975);
        fix.setTime(System.currentTimeMillis());

        // A point with no comma cannot be split into two coordinates, so the check stops at
        // incomplete point data before any distance is measured.
        android.qiandao("s1", "39.9087", "100", "data");
        // The fix is sent after each call, so each sign-in has a location to check against.
        shadowOf(lm).simulateLocation(fix);
        assertTrue(awaitToast("点位信息不完整"));
        // Points are given as longitude,latitude. At latitude 39.9087, 0.0125° of longitude
        // (116.4100 − 116.3975) is about 1070 m, well past the 100 passed alongside it.
        android.qiandao("s1", "116.4100,39.9087", "100", "data");
        shadowOf(lm).simulateLocation(fix);
        assertTrue(awaitToast("距离过远,打卡失败"));
        // 0.0005° of longitude here is about 43 m, inside 100, so this sign-in succeeds.
        android.qiandao("s1", "116.3980,39.9087", "100", "data");
        shadowOf(lm).simulateLocation(fix);
        assertTrue(awaitToast("签到成功"));
    }
}
