/*
 * Runs the app's main tabbed screen. onCreate stores the instance in the static currentActivity
 * and makes sure the shared SoundPool and MainActivity.dbHelper exist. It may then prompt for
 * location access, and it picks a layout from the stored "type" setting, filling three fragment
 * slots and tab buttons through one of the two setup methods. Each onResume starts a batch of
 * background tasks kept in runningTasks; onDestroy sets the destroyed flag and cancels them.
 * onRequestPermissionsResult writes a location-refusal flag to the "permission_prefs" preferences,
 * and onCreate reads it back.
 */
package com.example.hongqingting;

import android.app.Activity;
import android.content.Context;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.multidex.MultiDex;

import com.example.hongqingting.util.BaseToActivity;

import android.app.AlertDialog;

import app.run.ButtonClickListener;
import app.run.DialogClickListener;
import app.run.HostFragment;
import app.run.RunFragment;
import app.run.RunFragment2;
import app.run.SettingsFragment;
import app.run.WebViewFragment;

import data.DatabaseHelper;
import common.PlanDownloadTask;
import app.util.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;

import task.BackgroundTask;

public class Pedometer extends BaseToActivity {
    /**
     * Points to the most recently created instance, set in onCreate. The dialogs here and the
     * toasts in other activities use it as their context. onDestroy does not clear it.
     */
    public static Pedometer currentActivity;
    /**
     * Shared by the whole process. It is released and set to null in onDestroy, and onCreate
     * builds a new one when a later instance finds it null.
     */
    public static SoundPool soundPool = new SoundPool.Builder().setMaxStreams(10).build();
    /**
     * Index into fragments of the tab onKeyDown treats as current. Both setup methods reset it to
     * 0.
     */
    public int fragmentIndex;
    /**
     * Milliseconds of the last back press that showed the exit toast. It starts at 0, so the first
     * press always shows the toast instead of exiting.
     */
    public long lastBackPressTime;
    /**
     * AsyncTasks started by onResume. Finished ones are pruned on each resume, and onDestroy
     * cancels and clears whatever is left.
     */
    public final ArrayList runningTasks = new ArrayList();
    /**
     * Set at the start of onDestroy. onResume checks it so a destroyed instance starts no new
     * tasks.
     */
    public boolean destroyed = false;
    /**
     * Three fragments in tab order, filled by a setup method. Only slot 0 is added to the
     * container here, under the tag "fm_0".
     */
    public final Fragment[] fragments = new Fragment[3];
    public final Button[] tabButtons = new Button[3];
    /**
     * Which tab button the setup methods mark as selected. The default 0 is the first button.
     */
    public int selectedTab = 0;

    @Override
    public final void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Installed after super so the base context is attached; this lets classes from secondary
        // dex files load on platforms without native multidex.
        MultiDex.install(this);
    }

    /**
     * Two presses within 2000 ms close the whole task stack. Press at t=10000: toast, stored time
     * 10000. A press at 11500 gives 1500 ≤ 2000 and exits. A press at 12500 instead gives 2500, so
     * the toast shows again and the stored time becomes 12500.
     */
    public final void handleBackPress() {
        if (System.currentTimeMillis() - this.lastBackPressTime <= 2000) {
            finishAffinity();
        } else {
            // Duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(this, "再按一次退出", 0).show();
            this.lastBackPressTime = System.currentTimeMillis();
        }
    }

    /**
     * Must run after setContentView with the student layout, because it looks up fl_content and
     * the three buttons in it. Slots 1 and 2 are only created here and are not yet added to the
     * manager.
     */
    public final void setupStudentView() {
        RunFragment mapFragment = new RunFragment();
        WebViewFragment webViewFragment = new WebViewFragment();
        HostFragment hostFragment = new HostFragment();
        Fragment[] fragmentArray = this.fragments;
        fragmentArray[0] = mapFragment;
        fragmentArray[1] = webViewFragment;
        fragmentArray[2] = hostFragment;
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        this.fragmentIndex = 0;
        Fragment firstFragment = fragmentArray[0];
        // Skips the add when the fragment is already attached or the manager already holds a
        // fragment tagged "fm_0", such as one restored after recreation. This keeps a second copy
        // out of the container.
        if (!firstFragment.isAdded() && manager.findFragmentByTag("fm_" + this.fragmentIndex) == null) {
            transaction.add(com.example.hongqingting.lmx.R.id.fl_content, firstFragment, "fm_" + this.fragmentIndex);
        }
        transaction.show(mapFragment);
        transaction.commit();
        this.tabButtons[0] = (Button) findViewById(com.example.hongqingting.lmx.R.id.home);
        this.tabButtons[1] = (Button) findViewById(com.example.hongqingting.lmx.R.id.run);
        this.tabButtons[2] = (Button) findViewById(com.example.hongqingting.lmx.R.id.mine);
        // One listener object serves all three buttons; the 4 is passed on unchanged.
        ButtonClickListener tabClickListener = new ButtonClickListener(4, this);
        for (Button button : this.tabButtons) {
            button.setOnClickListener(tabClickListener);
        }
        this.tabButtons[this.selectedTab].setSelected(true);
    }

    /**
     * Same steps as setupStudentView, for the teacher layout. Slot 0 holds RunFragment2 and slot 2
     * holds SettingsFragment.
     */
    public final void setupTeacherView() {
        RunFragment2 runFragment2 = new RunFragment2();
        WebViewFragment webViewFragment = new WebViewFragment();
        SettingsFragment settingsFragment = new SettingsFragment();
        Fragment[] fragmentArray = this.fragments;
        fragmentArray[0] = runFragment2;
        fragmentArray[1] = webViewFragment;
        fragmentArray[2] = settingsFragment;
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        this.fragmentIndex = 0;
        Fragment firstFragment = fragmentArray[0];
        if (!firstFragment.isAdded() && manager.findFragmentByTag("fm_" + this.fragmentIndex) == null) {
            transaction.add(com.example.hongqingting.lmx.R.id.fl_content, firstFragment, "fm_" + this.fragmentIndex);
        }
        transaction.show(runFragment2);
        transaction.commit();
        this.tabButtons[0] = (Button) findViewById(com.example.hongqingting.lmx.R.id.home);
        this.tabButtons[1] = (Button) findViewById(com.example.hongqingting.lmx.R.id.run);
        this.tabButtons[2] = (Button) findViewById(com.example.hongqingting.lmx.R.id.mine);
        ButtonClickListener tabClickListener = new ButtonClickListener(4, this);
        for (Button button : this.tabButtons) {
            button.setOnClickListener(tabClickListener);
        }
        this.tabButtons[this.selectedTab].setSelected(true);
    }

    /**
     * Returns without a dialog when there is no current activity or it is finishing, since a
     * dialog needs a live window. The positive button goes to DialogClickListener with code 0, and
     * the negative button only dismisses.
     */
    public final void showEnableLocationDialog() {
        Activity activity = currentActivity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        builder.setTitle("开启定位功能");
        builder.setMessage("为记录您的阳光跑轨迹、距离和有效次数，需要获取位置信息。系统仅在跑步过程中记录数据，用于体育成绩考核判定。");
        DialogClickListener dialogClickListener = new DialogClickListener(0, this);
        builder.setPositiveButton("去开启", dialogClickListener);
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    /**
     * Chosen by onCreate when the system says a rationale should be shown. It differs from
     * showEnableLocationDialog only in its title and in listener code 1.
     */
    public final void showLocationPermissionDialog() {
        Activity activity = currentActivity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        builder.setTitle("需要定位权限");
        builder.setMessage("为记录您的阳光跑轨迹、距离和有效次数，需要获取位置信息。系统仅在跑步过程中记录数据，用于体育成绩考核判定。");
        DialogClickListener dialogClickListener = new DialogClickListener(1, this);
        builder.setPositiveButton("去开启", dialogClickListener);
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set before the permission checks below, which read currentActivity.
        currentActivity = this;
        // Rebuilt here because an earlier instance's onDestroy releases the pool and nulls it.
        if (soundPool == null) {
            soundPool = new SoundPool.Builder().setMaxStreams(10).build();
        }
        // Locking on MainActivity.class lets only one caller create the helper when another path
        // runs the same check under the same lock.
        synchronized (MainActivity.class) {
            if (MainActivity.dbHelper == null) {
                MainActivity.dbHelper = new DatabaseHelper(getApplicationContext());
            }
        }
        Activity activity = currentActivity;
        if (activity != null && !activity.isFinishing()) {
            try {
                // Any result other than 0 (PERMISSION_GRANTED) counts as not granted.
                if (ContextCompat.checkSelfPermission(currentActivity, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                    boolean denied = getSharedPreferences("permission_prefs", 0).getBoolean("location_permission_denied", false);
                    // ask only when the user has not refused for good; after a refusal the app's settings are offered
                    if (!denied) {
                        if (shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
                            showLocationPermissionDialog();
                        } else {
                            showEnableLocationDialog();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A "type" of exactly "teacher" selects the teacher layout; null, empty or any other value
        // selects the student one. If dbHelper is null, no content view is set at all. Failures
        // are only printed.
        try {
            DatabaseHelper databaseHelper = MainActivity.dbHelper;
            if (databaseHelper != null) {
                String type = databaseHelper.getSetting("type");
                if (type == null) {
                    type = "";
                }
                if (type.equals("teacher")) {
                    setContentView(com.example.hongqingting.lmx.R.layout.teacher_bottommenu);
                    setupTeacherView();
                } else {
                    setContentView(com.example.hongqingting.lmx.R.layout.bottommenu);
                    setupStudentView();
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public final void onDestroy() {
        this.destroyed = true;
        ArrayList arrayList = this.runningTasks;
        Iterator it = arrayList.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            AsyncTask asyncTask = (AsyncTask) it.next();
            if (asyncTask != null && !asyncTask.isCancelled()) {
                // cancel(true) also asks the task's worker thread to be interrupted.
                asyncTask.cancel(true);
            }
        }
        arrayList.clear();
        SoundPool soundPool2 = soundPool;
        if (soundPool2 != null) {
            soundPool2.release();
            soundPool = null;
        }
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Read before the key check, so fragmentIndex must stay within 0..2 for every key event.
        Fragment fragment = this.fragments[this.fragmentIndex];
        // Key code 4 is KEYCODE_BACK. Only the first event of a held key is handled here;
        // auto-repeats and all other keys go to the default handling.
        if (i != 4 || keyEvent.getRepeatCount() != 0) {
            return super.onKeyDown(i, keyEvent);
        }
        // the web tab steps back through its own history before leaving
        if (fragment instanceof WebViewFragment) {
            // Relies on the fragment having a created view that contains the webView id.
            WebView webView = (WebView) fragment.getView().findViewById(com.example.hongqingting.lmx.R.id.webView);
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            handleBackPress();
            return true;
        }
        handleBackPress();
        return true;
    }

    /**
     * For code 100 (location): a grant clears the refusal flag and asks for a restart. A denial
     * with no rationale sets the flag, which stops onCreate from prompting. Any other denial
     * clears it. Code 222 reports the camera result through MainActivity.instance.
     */
    @Override
    public final void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        if (i == 100) {
            // An empty result array, as in a cancelled request, is treated as a denial; 0 is
            // PERMISSION_GRANTED.
            if (iArr.length > 0 && iArr[0] == 0) {
                ToastUtil.show(currentActivity, "获取权限成功,请退出重新打开[" + Build.VERSION.SDK_INT + "]");
                getSharedPreferences("permission_prefs", 0).edit().putBoolean("location_permission_denied", false).apply();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, "android.permission.ACCESS_FINE_LOCATION")) {
                getSharedPreferences("permission_prefs", 0).edit().putBoolean("location_permission_denied", true).apply();
            } else {
                getSharedPreferences("permission_prefs", 0).edit().putBoolean("location_permission_denied", false).apply();
            }
            // Code 100 returns here, so only the other codes reach super.
            return;
        } else if (i == 123) {
            if (iArr.length > 0) {
                int i2 = iArr[0];
            }
        } else if (i == 222) {
            if (iArr.length > 0 && iArr[0] == 0) {
                ToastUtil.show(MainActivity.instance, "相机权限获取成功[" + Build.VERSION.SDK_INT + "]");
            } else {
                ToastUtil.show(MainActivity.instance, "相机权限获取不成功,可能无法拍照[" + Build.VERSION.SDK_INT + "]");
            }
        }
        super.onRequestPermissionsResult(i, strArr, iArr);
    }

    @Override
    public final void onResume() {
        // A destroyed instance only forwards the call and starts nothing.
        if (this.destroyed) {
            super.onResume();
            return;
        }
        // Finished tasks leave the list on each resume, so onDestroy still cancels the running ones.
        ArrayList arrayList = this.runningTasks;
        arrayList.removeIf(task -> ((AsyncTask) task).getStatus() == AsyncTask.Status.FINISHED);
        Pedometer pedometer = currentActivity;
        // The BackgroundTask gets the current activity, normally this instance, as its target.
        BackgroundTask backgroundTask = new BackgroundTask(1);
        backgroundTask.target = pedometer;
        arrayList.add(backgroundTask);
        backgroundTask.execute(new String[0]);
        // Each task is added to the list before it runs, so onDestroy can cancel it. Four plan
        // downloads with codes 2, 0, 3 and 1 start in that order. With plain execute, AsyncTask's
        // default serial executor runs them one at a time. Every resume starts a fresh set.
        PlanDownloadTask planDownloadTask = new PlanDownloadTask(2);
        arrayList.add(planDownloadTask);
        planDownloadTask.execute(new String[0]);
        PlanDownloadTask planDownloadTask2 = new PlanDownloadTask(0);
        arrayList.add(planDownloadTask2);
        planDownloadTask2.execute(new String[0]);
        PlanDownloadTask planDownloadTask3 = new PlanDownloadTask(3);
        arrayList.add(planDownloadTask3);
        planDownloadTask3.execute(new String[0]);
        PlanDownloadTask planDownloadTask4 = new PlanDownloadTask(1);
        arrayList.add(planDownloadTask4);
        planDownloadTask4.execute(new String[0]);
        super.onResume();
    }
}
