/*
 * Background location tracker driven only by the intent action passed to onStartCommand.
 * START_LOCATION_UPDATES registers the usable providers with one PendingIntent aimed back at this
 * service, then posts an ongoing notification, a repeating alarm and a periodic job. Each
 * LOCATION_UPDATE is rebroadcast as location_in_background. Each ALARM_TRIGGER reads a last known
 * location and re-registers everything. STOP_LOCATION tears it all down. locationManager and
 * locationIntent are the shared state, and stopTracking runs before any restart so the old
 * registrations, alarm and job are removed first.
 */
package com.example.hongqingting;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.IBinder;

import java.util.List;
import java.util.Objects;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class OptimizedLocationService extends Service {
    public LocationManager locationManager;
    public PendingIntent locationIntent;

    /**
     * Below API 31 this always returns true. From 31 on it returns true when the top task from
     * getRunningTasks(1) belongs to this package; otherwise ACCESS_BACKGROUND_LOCATION must be
     * granted to the service or the application context. A SecurityException from the task lookup
     * just falls through to that permission check.
     */
    public final boolean canRunInBackground(OptimizedLocationService service) {
        int i = Build.VERSION.SDK_INT;
        if (i >= 31) {
            ActivityManager activityManager = (ActivityManager) service.getSystemService("activity");
            if (activityManager != null) {
                String packageName = service.getPackageName();
                try {
                    List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
                    if (!taskInfo.isEmpty() && taskInfo.get(0).topActivity != null && packageName.equals(taskInfo.get(0).topActivity.getPackageName())) {
                        return true;
                    }
                } catch (SecurityException e) {
                }
            }
            if (service.checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED && getApplicationContext().checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        this.locationManager = (LocationManager) getSystemService("location");
    }

    @Override
    public final IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            intent.getAction();
        }
        // A null intent comes when the system restarts the service with no pending start request;
        // the service stops instead of resuming tracking.
        if (intent == null) {
            stopSelf();
            return 2;
        }
        String action = intent.getAction();
        if ("com.example.hongqingting.START_LOCATION_UPDATES".equals(action)) {
            // Without foreground or background-location rights nothing is registered, and the
            // service ends.
            if (!canRunInBackground(this)) {
                stopSelf();
                return 2;
            }
            startLocationTracking();
            return 1;
        } else if ("com.example.hongqingting.STOP_LOCATION".equals(action)) {
            stopTracking();
            // stopTracking already cancels the alarm and job; stopForeground(true) also removes
            // the notification before the service stops.
            cancelAlarm();
            stopForeground(true);
            stopSelf();
            return 2;
        } else if ("com.example.hongqingting.LOCATION_UPDATE".equals(action)) {
            BaseBundle bundle = intent.getExtras();
            if (bundle != null) {
                // The location manager stores the fix under the key "location" in the
                // PendingIntent it fires, which is why requestProviderUpdates made that
                // PendingIntent mutable.
                Object extra = bundle.get("location");
                if (extra instanceof Location) {
                    Location location = (Location) extra;
                    // The fix is passed on in a location_in_background broadcast under the same
                    // extra key.
                    Intent broadcast = new Intent("location_in_background");
                    broadcast.putExtra("location", location);
                    sendBroadcast(broadcast);
                    location.getLatitude();
                    location.getLongitude();
                    location.getAccuracy();
                    return 1;
                }
                Objects.toString(extra);
                return 1;
            }
            return 1;
        } else if (!"com.example.hongqingting.ALARM_TRIGGER".equals(action)) {
            return 2;
        } else {
            // Without background rights the alarm only reads a last known location, leaving the
            // current registrations as they are.
            if (!canRunInBackground(this)) {
                fetchLastLocation();
                return 2;
            }
            fetchLastLocation();
            // Stopping first clears locationIntent and cancels the alarm and job, so the restart
            // builds a fresh PendingIntent and schedules both again.
            stopTracking();
            startLocationTracking();
            return 1;
        }
    }

    public final void startLocationTracking() {
        if (this.locationManager == null) {
            this.locationManager = (LocationManager) getSystemService("location");
        }
        Criteria criteria = new Criteria();
        criteria.setAccuracy(1);
        criteria.setPowerRequirement(3);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        // Up to three requests are made: the best enabled provider for these criteria, then gps
        // and network when each is enabled. All of them use locationIntent.
        String bestProvider = this.locationManager.getBestProvider(criteria, true);
        if (bestProvider != null) {
            requestProviderUpdates(this.locationManager, bestProvider);
        }
        if (this.locationManager.isProviderEnabled("gps")) {
            requestProviderUpdates(this.locationManager, "gps");
        }
        if (this.locationManager.isProviderEnabled("network")) {
            requestProviderUpdates(this.locationManager, "network");
        }
        // If the notification, alarm or job setup throws, the provider requests just made are
        // removed and the service stops.
        try {
            startForegroundNotification();
            startAlarm();
            scheduleJob();
        } catch (ForegroundServiceStartNotAllowedException e) {
            stopTracking();
            stopSelf();
        } catch (Exception e2) {
            stopTracking();
            stopSelf();
        }
    }

    public final void requestProviderUpdates(LocationManager locationManager2, String provider) {
        // Built once and kept in locationIntent, so every provider delivers to the same target and
        // one removeUpdates call in stopTracking removes them all. Its LOCATION_UPDATE action
        // keeps it distinct from the alarm's PendingIntent, which also uses request code 0.
        if (this.locationIntent == null) {
            Intent intent = new Intent(this, OptimizedLocationService.class);
            intent.setAction("com.example.hongqingting.LOCATION_UPDATE");
            this.locationIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        }
        // Without fine-location permission the provider is skipped silently, and a request that
        // throws is ignored.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
            try {
                // Asks for updates at most every 3000 ms, with a minimum distance of 0 so small
                // movements are not filtered out.
                locationManager2.requestLocationUpdates(provider, 3000, 0.0f, this.locationIntent);
            } catch (Exception e) {
            }
        }
    }

    public final void startForegroundNotification() {
        String str = "location_channel";
        NotificationChannel channel = new NotificationChannel(str, "跑步服务", 2);
        channel.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        if (canRunInBackground(this)) {
            try {
                NotificationCompat.Builder b = new NotificationCompat.Builder(this, str);
                String content = "正在记录跑步轨迹";
                b.setContentTitle(content.length() > 5120 ? content.subSequence(0, 5120) : content);
                String contentText = "点击返回跑步界面";
                b.setContentText(contentText.length() > 5120 ? contentText.subSequence(0, 5120) : contentText);
                b.setSmallIcon(R.drawable.ic_notification);
                b.setOngoing(true);
                startForeground(1, b.build());
            } catch (ForegroundServiceStartNotAllowedException e) {
                // Rethrown so the catch in startLocationTracking undoes the provider requests and
                // stops the service.
                throw e;
            }
        }
    }

    public final void startAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService("alarm");
        Intent intent = new Intent(this, OptimizedLocationService.class);
        intent.setAction("com.example.hongqingting.ALARM_TRIGGER");
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarmManager != null) {
            // The first alarm fires 6000 ms after the current wall-clock time and then about every
            // 6000 ms; inexact repeating lets the system shift and batch deliveries.
            alarmManager.setInexactRepeating(0, System.currentTimeMillis() + 6000, 6000, pendingIntent);
        }
    }

    public final void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService("alarm");
        Intent intent = new Intent(this, OptimizedLocationService.class);
        intent.setAction("com.example.hongqingting.ALARM_TRIGGER");
        // Uses the same component, action and request code as startAlarm, so it matches that
        // alarm's PendingIntent and cancel removes the alarm.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (!(alarmManager == null || pendingIntent == null)) {
            alarmManager.cancel(pendingIntent);
        }
    }

    public final void fetchLastLocation() {
        boolean hasFineLocation = checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0;
        boolean hasCoarseLocation = checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0;
        // Both fine and coarse permission are required; otherwise nothing is read.
        if (hasFineLocation && hasCoarseLocation && this.locationManager != null) {
            Location bestLocation = null;
            try {
                Location lastGpsLocation = this.locationManager.getLastKnownLocation("gps");
                if (lastGpsLocation != null) {
                    lastGpsLocation.toString();
                }
                bestLocation = lastGpsLocation;
            } catch (Exception e) {
            }
            if (bestLocation == null) {
                try {
                    Location lastNetLocation = this.locationManager.getLastKnownLocation("network");
                    if (lastNetLocation != null) {
                        lastNetLocation.toString();
                    }
                    bestLocation = lastNetLocation;
                } catch (Exception e2) {
                }
            }
            // As a last resort, among all enabled providers the fix with the largest getTime wins;
            // for example, with fixes at times 100 and 250, the one at 250 is kept.
            if (bestLocation == null) {
                try {
                    List<String> providers = this.locationManager.getProviders(true);
                    long bestTime = 0;
                    for (String provider : providers) {
                        Location providerLocation = this.locationManager.getLastKnownLocation(provider);
                        if (providerLocation != null) {
                            providerLocation.toString();
                        }
                        if (providerLocation != null) {
                            long providerTime = providerLocation.getTime();
                            if (providerTime > bestTime) {
                                bestTime = providerTime;
                                bestLocation = providerLocation;
                            }
                        }
                    }
                } catch (Exception e3) {
                }
            }
            if (bestLocation != null) {
                bestLocation.getTime();
                long currentTime = System.currentTimeMillis();
                double latitude = bestLocation.getLatitude();
                double longitude = bestLocation.getLongitude();
                float accuracy = bestLocation.getAccuracy();
                String provider2 = bestLocation.getProvider();
            }
        }
    }

    public final void stopTracking() {
        getApplicationContext();
        if (!(this.locationManager == null || this.locationIntent == null)) {
            try {
                this.locationManager.removeUpdates(this.locationIntent);
            } catch (Exception e) {
            } finally {
                // Cleared in finally even when removeUpdates throws, so the next
                // requestProviderUpdates builds a new PendingIntent.
                this.locationIntent = null;
            }
        }
        cancelAlarm();
        ((JobScheduler) getSystemService("jobscheduler")).cancel(1001);
    }

    public final void scheduleJob() {
        JobScheduler js = (JobScheduler) getSystemService("jobscheduler");
        // Returns early when job 1001 is already pending, so repeated starts keep one scheduled
        // job.
        for (JobInfo jobInfo : js.getAllPendingJobs()) {
            if (jobInfo.getId() == 1001) {
                return;
            }
        }
        // The job is periodic and persisted across reboots. The platform raises periods below its
        // own minimum, so the 10000 ms requested may not be the interval actually used.
        js.schedule(new JobInfo.Builder(1001, new ComponentName(this, LocationJobService.class)).setPeriodic(10000).setRequiredNetworkType(1).setPersisted(true).setRequiresCharging(false).setRequiresDeviceIdle(false).build());
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        try {
            stopTracking();
            cancelAlarm();
            ((JobScheduler) getSystemService("jobscheduler")).cancel(1001);
        } catch (Exception e) {
        }
    }
}
