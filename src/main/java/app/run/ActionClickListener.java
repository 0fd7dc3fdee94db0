/*
 * Runs one of several click behaviors, chosen by the integer action code given at construction.
 * Sync codes start a RunDataSyncTask or DataSyncTask. One code reads every row of the plan table
 * through the shared MainActivity.dbHelper and shows it as formatted text in a scrollable dialog.
 * Another opens a dialog for editing the stored server IP. Every view, dialog and task uses
 * Pedometer.currentActivity as its context, so that activity must be set before any of these
 * clicks arrive.
 */
package app.run;

import android.app.AlertDialog;
import android.database.Cursor;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import data.DataSyncTask;
import data.DatabaseHelper;
import app.util.ToastUtil;
import layout.LayoutRunnable;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch taken in onClick; codes 2, 4, 5 and 6 and any code without a case do
     * nothing.
     */
    public final int action;

    public ActionClickListener(int action) {
        this.action = action;
    }

    private final void noOpClick(View view) {
    }

    private final void disabledClick(View view) {
    }

    private final void reservedClick(View view) {
    }

    private final void spareClick(View view) {
    }

    private final void unusedClick(View view) {
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // Each click builds a new cached thread pool to run this task on, rather than the
                // plain execute() path that code 9 uses.
                new RunDataSyncTask(Pedometer.currentActivity).executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
                return;
            case 1: {
                DatabaseHelper dbHelper = MainActivity.dbHelper;
                ArrayList list = new ArrayList();

                try {
                    // Columns come back in this fixed order and are later read by position after
                    // splitting: 0 male speed, 1 daily limit, 2 female speed, 3 male distance, 4
                    // female distance, 5 event number, 7 event name, 8 and 9 date range, 10 and 11
                    // daily time window, 12 weekday range. Columns 6, 13 and 14 are fetched but
                    // never shown.
                    Cursor cursor = dbHelper.getDatabase().rawQuery("select malespeed,maxtimesperday,femalespeed,malemiles,femalemiles,eventno,atttype,eventname,startdt,enddt,starttm,endtm,weekrg,areaid,ruleid from plan", (String[]) null);

                    // Each plan row becomes one "|"-separated string
                    while (cursor.moveToNext()) {
                        int colCount = cursor.getColumnCount();
                        String row = "";

                        // A "|" is added only once the row is non-empty. A SQL NULL comes back
                        // from getString as null and is appended as the text "null".
                        for (int i = 0; i < colCount; ++i) {
                            if (!row.equals("")) {
                                row = row + "|";
                            }

                            String value = cursor.getString(i);
                            row = row + value;
                        }

                        list.add(row);
                    }

                    cursor.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    String msg = ex.getMessage();
                }

                StringBuilder strBuilder = new StringBuilder();
                // An empty plan table yields only the prompt asking the user to download the run
                // plan first.
                if (list.size() == 0) {
                    strBuilder = new StringBuilder("请先下载跑步计划");
                } else {
                    int index = 0;
                    while (index < list.size()) {
                        String[] fields = ((String) list.get(index)).split("\\|");
                        String maleSpeed = DatabaseHelper.formatSpeed(fields[0]);
                        String femaleSpeed = DatabaseHelper.formatSpeed(fields[2]);
                        strBuilder.append("\n----【计划-");
                        // The counter is incremented before it is printed, so plans are numbered
                        // from 1 and the first heading reads 计划-1.
                        index++;
                        strBuilder.append(index).append(" ").append(fields[7]).append("(").append(fields[5]).append(")】----");
                        strBuilder.append("\n\n日期范围：");
                        strBuilder.append(fields[8]);
                        strBuilder.append("至");
                        strBuilder.append(fields[9]);
                        strBuilder.append("\n开放星期：");
                        strBuilder.append(fields[12]);
                        strBuilder.append("\n日内时间：");
                        strBuilder.append(fields[10]);
                        strBuilder.append("至");
                        strBuilder.append(fields[11]);
                        strBuilder.append("\n\n男生：\n单次");
                        strBuilder.append(fields[3]);
                        strBuilder.append("米有效");
                        // The daily-limit suffix appears only when the limit is neither "0" nor
                        // empty. With a limit of "3" the male line ends 米有效(每日限3次), and the female
                        // line repeats the same check.
                        if (!"0".equals(fields[1]) && !"".equals(fields[1])) {
                            strBuilder.append("(每日限");
                            strBuilder.append(fields[1]);
                            strBuilder.append("次)");
                        }

                        strBuilder.append("\n配速要求：");
                        strBuilder.append(maleSpeed);
                        strBuilder.append("\n\n女生：\n单次");
                        strBuilder.append(fields[4]);
                        strBuilder.append("米有效");
                        if (!"0".equals(fields[1]) && !"".equals(fields[1])) {
                            strBuilder.append("(每日限");
                            strBuilder.append(fields[1]);
                            strBuilder.append("次)");
                        }

                        strBuilder.append("\n配速要求：");
                        strBuilder.append(femaleSpeed);
                        strBuilder.append("\n\n");
                    }
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Pedometer.currentActivity);
                ScrollView scrollView = new ScrollView(Pedometer.currentActivity);
                TextView textView = new TextView(Pedometer.currentActivity);
                // Sets full width and wrapped height, 16 sp text, and 16 dp padding on every side,
                // converted to pixels from the current display metrics.
                textView.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                textView.setTextSize(2, 16.0F);
                textView.setPadding(
                        (int) TypedValue.applyDimension(1, 16.0F, Pedometer.currentActivity.getResources().getDisplayMetrics()),
                        (int) TypedValue.applyDimension(1, 16.0F, Pedometer.currentActivity.getResources().getDisplayMetrics()),
                        (int) TypedValue.applyDimension(1, 16.0F, Pedometer.currentActivity.getResources().getDisplayMetrics()),
                        (int) TypedValue.applyDimension(1, 16.0F, Pedometer.currentActivity.getResources().getDisplayMetrics()));
                textView.setTextColor(-16776961);
                textView.setText(strBuilder.toString());
                textView.setMovementMethod(ScrollingMovementMethod.getInstance());
                scrollView.addView(textView);
                LinearLayout layout = new LinearLayout(Pedometer.currentActivity);
                layout.setOrientation(1);
                layout.addView(scrollView);
                // The dialog content takes 40% of the screen height
                int height = (int) (Pedometer.currentActivity.getResources().getDisplayMetrics().heightPixels * 0.4F);
                // On a screen 2000 px tall, the layout is fixed at 800 px.
                layout.setLayoutParams(new ViewGroup.LayoutParams(-1, height));
                // The positive button's DialogActionListener(0) only dismisses the dialog.
                dialogBuilder.setView(layout).setTitle("跑步计划").setPositiveButton("我知道了", new DialogActionListener(0));
                // show() returns the dialog, and the LayoutRunnable is posted to that dialog's
                // decor view with the same height and layout. Posting defers it to a later turn of
                // the UI thread's queue, after show() has returned.
                dialogBuilder.show().getWindow().getDecorView().post(new LayoutRunnable(height, 2, layout));
                return;
            }
            case 2:
                return;
            case 3:
                try {
                    // This is the same DataSyncTask as code 7, but it runs on a new cached pool
                    // and shows no progress toast; any exception while starting it is dropped.
                    DataSyncTask task = new DataSyncTask(Pedometer.currentActivity);
                    Executor executor = Executors.newCachedThreadPool();
                    task.executeOnExecutor(executor, new String[0]);
                    return;
                } catch (Exception e) {
                    return;
                }
            case 4:
            case 5:
            case 6:
                break;
            case 7:
                try {
                    ToastUtil.show(Pedometer.currentActivity, "正在查询,请稍候...");
                    DataSyncTask queryTask = new DataSyncTask(Pedometer.currentActivity);
                    // execute() uses the task's default executor, unlike code 3's new cached pool.
                    // The toast first tells the user a query is under way.
                    queryTask.execute(new String[0]);
                    return;
                } catch (Exception e) {
                    return;
                }
            case 8: {
                DatabaseHelper dbHelper = MainActivity.dbHelper;
                String ip = dbHelper.getIp();
                // The editor is prefilled with the IP currently stored in the database. Cancel
                // uses DialogCancelListener(9), whose default branch dismisses; OK uses
                // IpSaveListener with code 1, which stores the trimmed text.
                EditText ipInput = new EditText(Pedometer.currentActivity);
                ipInput.setText(ip);
                AlertDialog.Builder ipDialog = new AlertDialog.Builder(Pedometer.currentActivity);
                ipDialog.setTitle("设置ip").setIcon(android.R.drawable.ic_dialog_info).setView(ipInput).setNegativeButton("取消", new DialogCancelListener(9));
                ipDialog.setPositiveButton("确定", new IpSaveListener(ipInput, 1));
                ipDialog.show();
                return;
            }
            case 9:
                // This is the same task as code 0, but started with plain execute() instead of on
                // a new pool.
                RunDataSyncTask syncTask = new RunDataSyncTask(Pedometer.currentActivity);
                syncTask.execute(new String[0]);
                return;
            default:
                return;
        }
    }
}
