package com.example.hongqingting;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

/** Job 1001: wakes OptimizedLocationService as its alarm does, so tracking goes on in the background. */
public class LocationJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        Intent intent = new Intent(this, OptimizedLocationService.class);
        intent.setAction("com.example.hongqingting.ALARM_TRIGGER");
        startService(intent);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
