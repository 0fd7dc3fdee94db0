/*
 * Binds LocationHelperService as soon as it is created. Once connected, it sends the helper a
 * binder transaction with code 1 carrying the interface token and the int 2001, and it unbinds
 * again in onDestroy. Clients binding to it get a LocationServiceStub.
 */
package com.example.hongqingting;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.run.LocationServiceStub;

/**
 * The bound partner of LocationHelperService (action "com.example.hongqingting.LocationService"):
 * its binder answers call 1, and it binds the helper and hands it notification id 2001 (call 1).
 */
public class LocationService extends Service implements ServiceConnection {
    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, LocationHelperService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocationServiceStub() {};
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.example.hongqingting.ILocationHelperServiceAIDL");
            data.writeInt(2001);
            // readException on the next line surfaces an exception the helper wrote into the
            // reply.
            binder.transact(1, data, reply, 0);
            reply.readException();
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            // Both parcels are recycled in finally, so they go back to the pool even when transact
            // fails.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onDestroy() {
        unbindService(this);
        super.onDestroy();
    }
}
