/*
 * Keeps a binding to the app's LocationService and a registered CloseService receiver for as long
 * as this service exists. onCreate sets up both, onDestroy tears both down, and onBind hands every
 * client one lazily created LocationServiceStub2.
 */
package com.example.hongqingting;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import helper.CloseServiceReceiver;
import util.GeoUtils;

import app.run.LocationServiceConnection;
import app.run.LocationServiceStub2;

public class LocationHelperService extends Service {
    public CloseServiceReceiver receiver;
    public LocationServiceConnection serviceConnection;
    public LocationServiceStub2 binder;

    @Override
    public final IBinder onBind(Intent intent) {
        // Created on the first bind and then reused, so all clients share one binder instance.
        if (binder == null) {
            binder = new LocationServiceStub2(this);
        }
        return binder;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        LocationServiceConnection locationServiceConnection = new LocationServiceConnection(this);
        this.serviceConnection = locationServiceConnection;
        Intent intent = new Intent();
        intent.setAction("com.example.hongqingting.LocationService");
        intent.setPackage("com.example.hongqingting");
        // The action-plus-package intent goes through GeoUtils.toExplicitIntent before binding.
        Intent locationservicerunIntent = GeoUtils.toExplicitIntent(getApplicationContext(), intent);
        bindService(locationservicerunIntent, locationServiceConnection, 1);

        CloseServiceReceiver closeReceiver = new CloseServiceReceiver();
        // The receiver holds a reference to this service before it is registered, so it never
        // receives the broadcast without one.
        closeReceiver.service = this;
        this.receiver = closeReceiver;
        registerReceiver(closeReceiver, new IntentFilter("com.example.hongqingting.CloseService"));
    }

    @Override
    public final void onDestroy() {
        LocationServiceConnection connection = this.serviceConnection;
        if (connection != null) {
            unbindService(connection);
            // Each field is nulled after its teardown call, so unbinding and unregistering run at
            // most once per instance.
            this.serviceConnection = null;
        }
        CloseServiceReceiver closeReceiver = this.receiver;
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            this.receiver = null;
        }
        super.onDestroy();
    }
}
