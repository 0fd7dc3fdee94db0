/*
 * Entry activity that fills app-wide static fields read by other screens: appVersion, dbHelper,
 * instance and sensorManager. onCreate configures the window, broadcasts MY_ACTION and records the
 * version name. It then records AMap privacy consent and, when a school number is known, applies
 * that school's map API key. Further startup work goes to StartupTask on a new thread.
 */
package com.example.hongqingting;

import android.content.Intent;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.MotionEvent;

import com.amap.api.maps.MapsInitializer;
import com.example.hongqingting.util.BaseActivity;

import callback.FragmentCallback;

import common.JsonUtils;

import data.DatabaseHelper;

import app.run.StartupTask;

import java.util.ArrayList;
import java.util.Iterator;

public class MainActivity extends BaseActivity {
    public static String appVersion = "";
    public static DatabaseHelper dbHelper;
    public static MainActivity instance;
    public static SensorManager sensorManager;
    public final ArrayList touchListeners;

    public MainActivity() {
        new FragmentCallback(6, this);
        touchListeners = new ArrayList(10);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        Iterator it = touchListeners.iterator();
        if (it.hasNext()) {
            throw JsonUtils.errorFor(it);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so this comes straight after
        // super.onCreate.
        requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        getWindow().getAttributes().layoutInDisplayCutoutMode = 1;
        MainActivity.instance = this;
        sendBroadcast(new Intent("com.example.hongqingting.MY_ACTION"));
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // If the package lookup throws, appVersion falls back to "0".
            appVersion = "0";
        }
        sensorManager = (SensorManager) getSystemService("sensor");
        try {
            String schoolNo;
            MapsInitializer.updatePrivacyShow(this, true, true);
            MapsInitializer.updatePrivacyAgree(this, true);
            // The first element of getUserInfoArray serves as the school number; with no dbHelper
            // or a null number, no key is set here.
            if (MainActivity.dbHelper != null && (schoolNo = MainActivity.dbHelper.getUserInfoArray()[0]) != null) {
                DatabaseHelper dbHelper2 = MainActivity.dbHelper;
                dbHelper2.getClass();
                String key = "";
                try {
                    Cursor c = dbHelper2.openReadable().rawQuery("SELECT androidkey FROM schoollist WHERE schoolno = ?", new String[]{schoolNo});
                    if (c != null && c.moveToFirst()) {
                        key = c.getString(c.getColumnIndex("androidkey"));
                    }
                    c.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    e2.getMessage();
                }
                // Keys of 15 characters or fewer are ignored, so a short androidkey leaves the map
                // key as it was.
                if (key != null && key.length() > 15) {
                    MapsInitializer.setApiKey(key);
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        new Thread(new StartupTask(this, 0)).start();
    }

    @Override
    public final void onDestroy() {
        if (sensorManager != null) {
            // sensorManager is static, so clearing it affects every reader of
            // MainActivity.sensorManager, not just this instance.
            sensorManager = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus gain, because the system UI flags can be cleared while focus is
        // elsewhere.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(4102);
        }
    }
}
