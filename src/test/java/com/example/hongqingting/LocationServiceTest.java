/*
 * Tests the background location services using Robolectric shadows for permissions, the location
 * manager, alarms and jobs. setUp grants fine, coarse and background location and enables the gps
 * provider; without background location, OptimizedLocationService stops at once. The first test
 * walks one service through start, a fix, an alarm and stop, checking what each step schedules or
 * cancels. The other tests cover the missing-permission case, the job service waking the location
 * service, and the helper/partner pair that bind each other and close on a broadcast.
 */
package com.example.hongqingting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import util.GeoUtils;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled("gps", true);
    }

    /**
     * Action names are prefixed with the package: action("STOP_LOCATION") gives
     * com.example.hongqingting.STOP_LOCATION.
     */
    static Intent action(String name) {
        return new Intent(RuntimeEnvironment.getApplication(), OptimizedLocationService.class).setAction("com.example.hongqingting." + name);
    }

    @Test
    public void startBroadcastsFixesAndStopEndsEverything() {
        List<Location> received = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects each broadcast fix. The receiver is registered as not exported, so only
                // broadcasts from this app reach it.
                received.add(intent.getParcelableExtra("location"));
            }
        }, new IntentFilter("location_in_background"), Context.RECEIVER_NOT_EXPORTED);
        OptimizedLocationService service = Robolectric.buildService(OptimizedLocationService.class).create().get();
        // 1 is Service.START_STICKY. Starting also puts the service in the foreground with
        // notification id 1, sets an alarm and schedules job 1001.
        assertEquals(1, service.onStartCommand(action("START_LOCATION_UPDATES"), 0, 1));
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertEquals(1001, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());

        Location fix = new Location("gps");
        fix.setLatitude(39.91);
        fix.setLongitude(116.40);
        fix.setTime(1000L);
        // The fix reaches the service as a LOCATION_UPDATE start intent, not as a broadcast. The
        // test therefore takes that intent and delivers it with onStartCommand before it checks
        // the broadcast.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals("com.example.hongqingting.LOCATION_UPDATE", update.getAction());
        service.onStartCommand(update, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(39.91, received.get(0).getLatitude(), 1e-9);

        // An alarm trigger keeps the service sticky and leaves both the alarm and job 1001
        // scheduled.
        assertEquals(1, service.onStartCommand(action("ALARM_TRIGGER"), 0, 3));
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertEquals(1001, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
        // 2 is START_NOT_STICKY. Stopping cancels the alarm and every pending job, and the service
        // stops itself.
        assertEquals(2, service.onStartCommand(action("STOP_LOCATION"), 0, 4));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test
    public void noBackgroundPermissionStopsAtOnce() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        OptimizedLocationService service = Robolectric.buildService(OptimizedLocationService.class).create().get();
        // Without background location permission, the start returns START_NOT_STICKY and the
        // service stops itself at once.
        assertEquals(2, service.onStartCommand(action("START_LOCATION_UPDATES"), 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void jobWakesTheService() {
        // Null job parameters are enough here, because the check only asks that the job start the
        // location service with ALARM_TRIGGER.
        Robolectric.buildService(LocationJobService.class).create().get().onStartJob(null);
        assertEquals("com.example.hongqingting.ALARM_TRIGGER", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void helperAndPartnerBindEachOtherAndCloseOnBroadcast() {
        LocationHelperService helper = Robolectric.buildService(LocationHelperService.class).get();
        LocationService partner = Robolectric.buildService(LocationService.class).get();
        ShadowApplication shadowApp = shadowOf(app);
        // Robolectric delivers a binder only for intents registered on the shadow, so both
        // directions are registered. One is the implicit LocationService intent made explicit by
        // GeoUtils.toExplicitIntent; the other is an explicit intent for the helper.
        Intent partnerIntent = GeoUtils.toExplicitIntent(app, new Intent("com.example.hongqingting.LocationService").setPackage(app.getPackageName()));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(partnerIntent, new ComponentName(app, LocationService.class), partner.onBind(partnerIntent));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(partner, LocationHelperService.class), new ComponentName(app, LocationHelperService.class), helper.onBind(null));
        // Both services are created only after the registrations, so the binds made during
        // creation find their services.
        helper.onCreate();
        partner.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The helper enters the foreground with id 2001 and is no longer foreground once the
        // looper has run.
        assertEquals(2001, shadowOf(helper).getLastForegroundNotificationId());
        assertTrue(shadowOf(helper).isForegroundStopped());

        // A lost connection makes the helper start LocationService again.
        helper.serviceConnection.onServiceDisconnected(null);
        assertEquals(new ComponentName(app, LocationService.class), shadowApp.getNextStartedService().getComponent());
        // The CloseService broadcast makes the helper stop itself.
        app.sendBroadcast(new Intent("com.example.hongqingting.CloseService"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(helper).isStoppedBySelf());
    }
}
