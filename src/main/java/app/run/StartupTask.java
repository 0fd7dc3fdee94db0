/*
 * Opens the app's encrypted database at startup and decides where MainActivity goes next. Mode 0
 * loads the SQLCipher libraries, creates a DatabaseHelper published as the static
 * MainActivity.dbHelper, counts schools with status '1', and hands the count to
 * DelayedNavigationTask on the UI thread. If opening the database fails, a mode 1 copy is posted
 * to the UI thread instead. That copy opens LoginActivity and finishes MainActivity unless it is
 * already finishing.
 */
package app.run;

import android.database.Cursor;

import com.example.hongqingting.LoginActivity;
import com.example.hongqingting.MainActivity;

import data.DatabaseHelper;

public final class StartupTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public StartupTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity act = activity;
        switch (mode) {
            case 0: {
                DatabaseHelper dbHelper = MainActivity.dbHelper;

                try {
                    // Open the encrypted database and count the active schools
                    net.sqlcipher.database.SQLiteDatabase.loadLibs(act);
                    DatabaseHelper helper = new DatabaseHelper(act);
                    // The helper is published before the count query, so later readers of
                    // MainActivity.dbHelper see it even if the query fails.
                    MainActivity.dbHelper = helper;

                    int count = 0;

                    Cursor cursor;
                    try {
                        cursor = helper.getDatabase().rawQuery("select count(*) from school where status = '1'", (String[]) null);

                        if (cursor.moveToNext()) {
                            // Looking up the index by the first column's own name resolves to
                            // column 0, the count(*) value; with two active schools, count becomes
                            // 2.
                            int idx = cursor.getColumnIndex(cursor.getColumnName(0));
                            count = cursor.getInt(idx);
                        }

                        cursor.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        String msg = ex.getMessage();
                    }

                    DelayedNavigationTask task = new DelayedNavigationTask(act, count, 0);
                    act.runOnUiThread(task);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    Runnable r = new StartupTask(act, 1);
                    act.runOnUiThread(r);
                    return;
                }
            }
            default: {
                DatabaseHelper dbHelper = MainActivity.dbHelper;
                boolean finishing = act.isFinishing();
                if (finishing) {
                    return;
                }
                Class dest = LoginActivity.class;
                act.openActivity(dest);
                act.finish();
                return;
            }
        }
    }
}
