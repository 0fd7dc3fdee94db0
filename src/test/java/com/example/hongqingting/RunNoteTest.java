/*
 * Tests RunNoteActivity, which shows a saved run's figures and replays its stored track on the
 * map. The note helper saves a 3 km, 1800 s run, stores its track Base64-encoded when one is
 * given, and opens the activity with the begintime and endtime extras. Tracks here are "lat|lng"
 * pairs separated by commas, and parseTrackPoints is also checked against two other layouts.
 */
package com.example.hongqingting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import app.util.Base64Coder;
import com.amap.api.maps.model.LatLng;
import data.DatabaseHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RunNoteTest {
    DatabaseHelper db;

    @Before
    public void open() throws Exception {
        MainScreen.start("student");
        db = MainActivity.dbHelper;
    }

    RunNoteActivity note(String begin, String track) {
        // The end time is "e" plus the begin value; it is only used as a key, so it need not be a
        // number.
        db.saveRun(begin, "e" + begin, "3", "1800", "E1", "1");
        if (track != null) {
            db.saveTrack(begin, "e" + begin, Base64Coder.encode(track));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RunNoteActivity.class).putExtra("begintime", begin).putExtra("endtime", "e" + begin);
        return Robolectric.buildActivity(RunNoteActivity.class, intent).setup().get();
    }

    String text(RunNoteActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheRunAndItsSmoothedTrack() {
        RunNoteActivity a = note("1", "39.9|116.39,39.93|116.39,39.92|116.4");
        assertEquals("3", text(a, com.example.hongqingting.lmx.R.id.distance));
        assertEquals("1800", text(a, com.example.hongqingting.lmx.R.id.time));
        // Pace is minutes per kilometre: 1800 s over 3 km is 600 s, or 10.00.
        assertEquals("10.00", text(a, com.example.hongqingting.lmx.R.id.pace));
        assertEquals("186.5", text(a, com.example.hongqingting.lmx.R.id.calorie));
        // Two markers are placed, and the second sits on the last track point, latitude 39.92.
        assertEquals(2, a.map.markers.size());
        assertEquals(39.92, a.map.markers.get(1).options.position.latitude, 1e-9);
        assertEquals(3, a.map.polylines.get(0).options.points.size());
        // The middle point is smoothed to the mean of its three neighbours: (39.9 + 39.93 + 39.92)
        // / 3 = 39.916667, while all three points stay in the polyline.
        assertEquals(39.916667, a.map.polylines.get(0).options.points.get(1).latitude, 1e-6);

        // A one-point track only gives the too-few-points toast, and a run with no track leaves
        // map null and shows the no-points toast.
        note("2", "39.9|116.39");
        assertEquals("您的路径点位过少,无法显示", ShadowToast.getTextOfLatestToast());
        assertNull(note("3", null).map);
        assertEquals("无点位信息，无法回放路径", ShadowToast.getTextOfLatestToast());
        // Run "4" was never saved; this only checks that setup completes without throwing.
        Intent gone = new Intent(RuntimeEnvironment.getApplication(), RunNoteActivity.class).putExtra("begintime", "4").putExtra("endtime", "e4");
        Robolectric.buildActivity(RunNoteActivity.class, gone).setup();
    }

    static ArrayList points(String track) throws Exception {
        // parseTrackPoints takes the encoded track as a String, so the encoded bytes are read back
        // one byte per char with ISO-8859-1.
        return RunNoteActivity.parseTrackPoints(new String(Base64Coder.encode(track), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void readsTheThreeTrackLayouts() throws Exception {
        // Three layouts: "lat,lng;x" joined by '@', "lat:lng,x" joined by ';', and "lat|lng"
        // joined by ','. Each has a latitude-91 point in the middle, yet three points come back,
        // and point 1 has longitude 116.39 rather than 116.5.
        for (String track : new String[]{"39.9,116.39;1@91,116.5;1@39.91,116.4;1", "39.9:116.39,1;91:116.5,1;39.91:116.4,1", "39.9|116.39,91|116.5,39.91|116.4"}) {
            ArrayList p = points(track);
            assertEquals(3, p.size());
            assertEquals(116.39, ((LatLng) p.get(1)).longitude, 1e-9);
            assertEquals(39.91, ((LatLng) p.get(2)).latitude, 1e-9);
        }
    }
}
