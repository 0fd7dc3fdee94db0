package data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.amap.api.maps.model.LatLng;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.RunListActivity;
import com.example.hongqingting.RunNoteActivity;

import app.util.Base64Coder;
import java.util.ArrayList;
import model.RunRecord;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import util.GeoUtils;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    DatabaseHelper db;

    @Before
    public void open() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        MainActivity.dbHelper = db;
        db.saveSchool("10001", "示例大学", "http://school.example:8080/s10001/DragonFlyServ/", "http://school.example:8080/s10001/h5/index.html", "key", "{\"vip\":\"1\"}", null);
        db.saveUser("2021001", "10001", "张三", "tok", "7", "116.3", "39.9");
        db.saveServerUrl(db.getServerUrl("10001"), "2021001");
    }

    int count(String sql, String... args) {
        Cursor c = db.getDatabase().rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void bindingGivesTheUserAndTheActiveSchool() {
        assertEquals("2021001,7,10001", db.getUserInfo());
        assertArrayEquals(new String[]{"10001", "2021001"}, db.getUserInfoArray());
        assertEquals("http://school.example:8080/s10001/DragonFlyServ/", db.getBaseUrl());
        assertEquals("http://school.example:8080/s10001/h5/index.html", db.getHomeUrl());
        assertEquals("1", db.getCheckVip("10001"));
        assertEquals(1, count("select count(*) from school where status = '1'"));
        assertEquals(1, count("select count(*) from schoollist"));
        db.clearUser();
        assertEquals("", db.getUserInfo());
        assertEquals(0, count("select count(*) from school where status = '1'"));
    }

    @Test
    public void plansAreFoundByDateTimeAndWeekday() {
        assertEquals("0", db.getPlanId());
        db.saveRunPlan("1.0-6.0", "1", "1.0-5.0", "1500", "1000", "E1", "1", "阳光长跑", "2020-01-01", "2099-12-31", "06:00:00", "22:00:00", "12345", "A1", "1");
        assertEquals("1", db.getPlanId());
        String picker = "select distinct ruleid,eventname,atttype from plan where startdt <= ? and enddt >= ? and starttm <= ? and endtm >= ? and instr(weekrg,?)";
        assertEquals(1, count("select count(*) from (" + picker + ")", "2026-12-16", "2026-12-16", "08:00:00", "08:00:00", "3"));
        assertEquals(0, count("select count(*) from (" + picker + ")", "2026-12-16", "2026-12-16", "23:00:00", "23:00:00", "3"));
        assertEquals(0, count("select count(*) from (" + picker + ")", "2026-12-16", "2026-12-16", "08:00:00", "08:00:00", "0"));
        assertEquals("E1", db.getMappedEventNo("1"));
        assertEquals("1000", db.getRunRule("E1").get("femalemiles"));
        assertEquals("1.0-6.0", db.getRunRule("E1").get("malespeed"));
        assertEquals("1", db.getAttType("E1"));
        assertEquals("1500", db.getMaleMiles());
        assertEquals("2分47秒/公里 - 16分40秒/公里", DatabaseHelper.formatSpeed("1.0-6.0"));
        db.clearRunPlans();
        assertEquals("0", db.getPlanId());
    }

    @Test
    public void runsStayUnsentUntilTheirStatusIsStored() {
        db.saveRun("1000", "2000", "1.5", "600", "E1", "1");
        db.saveRun("3000", "4000", "2.0", "700", "E1", "1");
        assertEquals(2, db.getUnsyncedCount());
        assertEquals(2, count("select count(*) from rundata where status = '0' and studentno=?", db.getStudentNo()));
        db.updateRunStatus(2, "1000", "2000");
        assertEquals(1, db.getUnsyncedCount());
        ArrayList records = RunListActivity.queryRunRecords();
        assertEquals("3000", ((RunRecord) records.get(0)).beginTime);
        assertEquals("2", ((RunRecord) records.get(1)).status);
    }

    @Test
    public void trackRoundTripsThroughBase64() throws Exception {
        db.saveTrack("1000", "2000", Base64Coder.encode("30.1|120.2,30.2|120.3"));
        assertEquals("30.1|120.2,30.2|120.3", db.queryLocation("1000", "2000"));
        ArrayList points = RunNoteActivity.parseTrackPoints(db.getTrack("1000", "2000"));
        assertEquals(2, points.size());
        assertEquals(120.3, ((LatLng) points.get(1)).longitude, 1e-9);
        assertEquals("", db.getTrack("1", "2"));
    }

    @Test
    public void distanceIsGreatCircleMetres() {
        assertEquals(111195, GeoUtils.distance(116.0, 39.0, 116.0, 40.0), 1);
    }
}
