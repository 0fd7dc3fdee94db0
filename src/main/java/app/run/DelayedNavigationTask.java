/*
 * Finishes MainActivity's startup screen after a fixed delay, opening school selection when no
 * school is active and the pedometer otherwise. StartupTask posts it with mode 0, which only
 * schedules a mode 1 copy on the main looper 1500 ms later. That copy does the navigation.
 */
package app.run;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.SchoolActivity;
import com.tencent.bugly.crashreport.CrashReport;

import data.DatabaseHelper;

public final class DelayedNavigationTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    /**
     * Holds the count of active schools passed from StartupTask; zero picks SchoolActivity and any
     * other value picks Pedometer.
     */
    public final int target;

    public DelayedNavigationTask(MainActivity activity, int target, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public final void run() {
        MainActivity act = activity;
        int tgt = target;

        switch (mode) {
            case 0: {
                DatabaseHelper dbHelper = MainActivity.dbHelper;
                Handler handler = new Handler(Looper.getMainLooper());
                DelayedNavigationTask task = new DelayedNavigationTask(act, tgt, 1);
                handler.postDelayed(task, 1500L);
                return;
            }
            default: {
                DatabaseHelper dbHelper = MainActivity.dbHelper;
                boolean finishing = act.isFinishing();
                // If the activity is already finishing when the delay ends, it is neither
                // navigated from nor finished again here.
                if (finishing) {
                    return;
                }

                // No active school yet: choose one first, otherwise go straight to the pedometer
                Class dest = tgt == 0 ? SchoolActivity.class : Pedometer.class;
                // Crash reporting is set up only on the way to the pedometer, with upload-process
                // reporting and user info turned off.
                if (tgt != 0) {
                    CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(act);
                    strategy.setUploadProcess(false);
                    strategy.setEnableUserInfo(false);
                    Context ctx = act.getApplicationContext();
                    CrashReport.initCrashReport(ctx, "YOUR_BUGLY_APP_ID", false, strategy);
                }

                act.openActivity(dest);
                act.finish();
                return;
            }
        }
    }
}
