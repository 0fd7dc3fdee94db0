/*
 * Tests where MainActivity sends the user on launch. With no data it goes to SchoolActivity after
 * at least 1.5 s; with a stored school, user and server URL it goes to Pedometer and sets the
 * CrashReport strategy; when the database cannot be opened it goes to LoginActivity. The static
 * dbHelper and CrashReport.strategy are cleared before each test because statics outlive a single
 * test.
 */
package com.example.hongqingting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import com.tencent.bugly.crashreport.CrashReport;

import data.DatabaseHelper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch and read by the test that called it.
     */
    static long elapsed;

    @Before
    public void reset() {
        MainActivity.dbHelper = null;
        CrashReport.strategy = null;
    }

    /** Starts the app as the launcher does and lets the start-up thread and the 1.5 s delay run. */
    static Intent launch() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(main);
        long start = SystemClock.uptimeMillis();
        // Each round sleeps 10 ms of real time so the start-up thread can work, then advances the
        // main looper 50 ms on the fake clock. The loop stops once an activity start is recorded,
        // or after 1000 rounds; peek leaves the intent for getNextStartedActivity. uptimeMillis
        // follows the fake clock, so 30 rounds count as 1500 ms.
        for (int i = 0; i < 1000 && shadow.peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        elapsed = SystemClock.uptimeMillis() - start;
        assertTrue(main.isFinishing());
        return shadow.getNextStartedActivity();
    }

    @Test
    public void firstStartOpensTheDatabaseAndTheSchoolPage() throws Exception {
        Intent next = launch();
        assertEquals(SchoolActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(elapsed >= 1500);
        assertNotNull(MainActivity.dbHelper);
        // On a first start no crash-reporting strategy is set.
        assertNull(CrashReport.strategy);
    }

    @Test
    public void boundSchoolOpensThePedometerWithCrashReporting() throws Exception {
        DatabaseHelper db = new DatabaseHelper(app);
        db.saveSchool("10001", "示例大学", "http://school.example:8080/s10001/DragonFlyServ/", "", "", "{}", null);
        db.saveUser("2021001", "10001", "张三", "t", "1", "", "");
        db.saveServerUrl(db.getServerUrl("10001"), "2021001");
        Intent next = launch();
        assertEquals(Pedometer.class.getName(), next.getComponent().getClassName());
        // With a bound school, a strategy is set, with uploadProcess and enableUserInfo both
        // false.
        assertFalse(CrashReport.strategy.uploadProcess);
        assertFalse(CrashReport.strategy.enableUserInfo);
    }

    @Test
    public void unopenableDatabaseOpensLogin() throws Exception {
        // A directory created at the database file's path keeps the database from opening; mkdirs
        // must return true for the setup to count.
        assertTrue(app.getDatabasePath("hongqingting.db").mkdirs());
        Intent next = launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
