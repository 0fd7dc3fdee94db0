/*
 * Lists the current student's stored runs, newest first, in a vertical RecyclerView and starts
 * uploads. onCreate greys the submit button when nothing is unsynced and wires back and submit to
 * RunListClickListener codes 0 and 1. It then builds the adapter from queryRunRecords.
 * uploadRunRecords starts a RunDataSyncTask, and uploadPhotos starts one upload task per file in
 * the photo folder.
 */
package com.example.hongqingting;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.hongqingting.util.BaseActivity;

import app.run.RunDataSyncTask;
import app.run.RunListClickListener;
import app.run.RunListHolder;

import data.DatabaseHelper;
import app.util.FilePaths;
import common.RunListAdapter;
import app.util.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import model.RunRecord;

import task.BackgroundTask;

public class RunListActivity extends BaseActivity {
    public RunListAdapter adapter;
    public RecyclerView recyclerView;
    public RunListActivity activity;

    /**
     * Needs MainActivity.dbHelper to be non-null. Rows are read by column position, and ordering
     * by id desc puts the newest run first. The eventno value is read but not stored. On any
     * exception it returns the records gathered so far, which may be none.
     */
    public static ArrayList queryRunRecords() {
        DatabaseHelper databaseHelper = MainActivity.dbHelper;
        String studentNo = databaseHelper.getStudentNo();
        ArrayList arrayList = new ArrayList();
        try {
            // String.valueOf turns a null student number into the text "null", which the query
            // then matches literally.
            Cursor cursor = databaseHelper.getDatabase().rawQuery("select begintime,endtime,distance,time,eventno,status from rundata where studentno=? order by id desc", new String[]{String.valueOf(studentNo)});
            while (cursor.moveToNext()) {
                RunRecord record = new RunRecord();
                String beginTime = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(0)));
                String endTime = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(1)));
                String distance = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(2)));
                String time = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(3)));
                cursor.getString(cursor.getColumnIndex(cursor.getColumnName(4)));
                String status = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(5)));
                record.beginTime = beginTime;
                record.distance = distance;
                record.endTime = endTime;
                record.status = status;
                record.time = time;
                arrayList.add(record);
            }
            cursor.close();
            return arrayList;
        } catch (Exception e) {
            e.printStackTrace();
            e.getMessage();
            return arrayList;
        }
    }

    /**
     * Creates the folder when it is missing, in which case the listing is empty and nothing is
     * sent. listFiles can return null, which is guarded. Each file gets its own BackgroundTask(2),
     * posted to the server URL plus the upload path. The tasks are neither tracked nor awaited.
     */
    public static void uploadPhotos() {
        File file = new File(FilePaths.photoDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        File[] listFiles = file.listFiles();
        if (listFiles != null && listFiles.length > 0) {
            for (int i = 0; i < listFiles.length; i++) {
                String path = listFiles[i].getPath();
                File photoFile = new File(path);
                BackgroundTask uploadTask = new BackgroundTask(2);
                uploadTask.target = photoFile;
                uploadTask.execute(MainActivity.dbHelper.getServerUrl() + "Api/webserver/uploadPhoto");
            }
        }
    }

    /**
     * With no unsynced rows it only shows a toast. Otherwise it hands a RunListHolder to a
     * RunDataSyncTask. Any exception, including one from the count query, is shown as the
     * plan-not-downloaded message.
     */
    public final void uploadRunRecords() {
        try {
            if (MainActivity.dbHelper.getUnsyncedCount() == 0) {
                ToastUtil.show(Pedometer.currentActivity, "您没有需要上传的数据,请完成跑步之后再来");
            } else {
                RunListHolder runListHolder = new RunListHolder(this);
                RunDataSyncTask runDataSyncTask = new RunDataSyncTask();
                // Held weakly so the running task does not keep a closed activity alive.
                runDataSyncTask.host = new WeakReference(this);
                runDataSyncTask.payload = runListHolder;
                runDataSyncTask.execute(new Void[0]);
            }
        } catch (Exception e) {
            ToastUtil.show(Pedometer.currentActivity, "您还没有下载运动计划");
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(com.example.hongqingting.lmx.R.layout.activity_run_list);
        Button button = (Button) findViewById(com.example.hongqingting.lmx.R.id.btnSubmit);
        this.activity = this;
        // Only the look changes when nothing is pending; uploadRunRecords itself shows a toast for
        // a zero count.
        if (MainActivity.dbHelper.getUnsyncedCount() == 0) {
            button.setClickable(false);
            button.setTextColor(Color.GRAY);
        }
        findViewById(com.example.hongqingting.lmx.R.id.back).setOnClickListener(new RunListClickListener(this, 0));
        button.setOnClickListener(new RunListClickListener(this, 1));
        this.recyclerView = (RecyclerView) findViewById(com.example.hongqingting.lmx.R.id.rv);
        ArrayList records = queryRunRecords();
        RunListAdapter runListAdapter = new RunListAdapter();
        runListAdapter.records = records;
        runListAdapter.inflater = LayoutInflater.from(this);
        this.adapter = runListAdapter;
        this.recyclerView.setAdapter(runListAdapter);
        this.adapter.itemListener = new RunListHolder(this);
        // Orientation 1 is vertical, and false keeps the newest-first order top to bottom.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, 1, false);
        this.recyclerView.setLayoutManager(linearLayoutManager);
    }
}
