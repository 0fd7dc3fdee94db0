/*
 * Tests the run list screen and run uploading, with runs written straight into the database and
 * replies from the stub server. Before each test a student Pedometer is started and plan E1 with
 * id 1 is stored, because the saved runs refer to both. Begin times are built from the microsecond
 * counter t, so runs from different tests do not share keys. The tests cover list order and row
 * clicks, the submit button uploading every unsent run and photo, and the status that the static
 * uploadRecord writes back to rundata.
 */
package com.example.hongqingting;

import static com.example.hongqingting.PedometerTest.dialog;
import static com.example.hongqingting.PlanSyncTest.message;
import static com.example.hongqingting.TeacherRunTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.run.RunDataSyncTask;
import app.util.FilePaths;
import data.DatabaseHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import server.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RunListTest {
    DatabaseHelper db;
    /**
     * nanoTime divided by 1000 gives a microsecond count; run i begins at t + i and ends 5000
     * later.
     */
    long t = System.nanoTime() / 1000;

    @Before
    public void open() throws Exception {
        MainScreen.start("student");
        db = MainActivity.dbHelper;
        db.saveRunPlan("1.0-6.0", "1", "1.0-5.0", "1500", "1000", "E1", "1", "晨跑", "2020-01-01", "2099-12-31", "00:00:00", "23:59:59", "0123456", "A1", "1");
    }

    /**
     * Reads the status column of the run whose begintime equals the bound value.
     */
    String status(long begin) {
        return db.queryText("select status from rundata where begintime = ?", String.valueOf(begin));
    }

    String info(RecyclerView rv, int row) {
        return ((TextView) rv.getChildAt(row).findViewById(R.id.run_item_info)).getText().toString();
    }

    @Test
    public void listOpensRunsAndUploadsThem() throws Exception {
        // Each pair is distance in kilometres and seconds; after upload they end up with statuses
        // "1", "3", "2" and "4" in this order.
        String[][] runs = {{"2.0", "600"}, {"2.0", "100"}, {"0.5", "100"}, {"2.0", "4000"}};
        for (int i = 0; i < 4; i++) {
            db.saveRun(String.valueOf(t + i), String.valueOf(t + i + 5000), runs[i][0], runs[i][1], "E1", "1");
        }
        RunListActivity list = Robolectric.buildActivity(RunListActivity.class).setup().get();
        shadowMainLooper().idle();
        RecyclerView rv = list.recyclerView;
        // Row 0 holds the run beginning at t + 3, the last one saved, and shows "未上传" until it is
        // uploaded.
        assertEquals(4, rv.getChildCount());
        assertEquals(String.valueOf(t + 3), ((TextView) rv.getChildAt(0).findViewById(R.id.run_item_begin)).getText().toString());
        assertEquals("2.0公里  4000秒  未上传", info(rv, 0));
        rv.getChildAt(0).performClick();
        // A row click starts RunNoteActivity with that run's begin and end times as string extras.
        Intent note = shadowOf(list).getNextStartedActivity();
        assertEquals(RunNoteActivity.class.getName(), note.getComponent().getClassName());
        assertEquals(String.valueOf(t + 3), note.getStringExtra("begintime"));
        assertEquals(String.valueOf(t + 5003), note.getStringExtra("endtime"));

        // The photo name is the user id, a dash and t; the wait ends when the stub server records
        // 3 for that name, matching the three bytes written.
        File photo = new File(FilePaths.photoDir, "u1-" + t + ".jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        list.findViewById(com.example.hongqingting.lmx.R.id.btnSubmit).performClick();
        until(() -> message("上传结果") != null && Integer.valueOf(3).equals(StubServer.photos.get(photo.getName())));
        assertEquals("1", status(t));
        assertEquals("3", status(t + 1));
        assertEquals("2", status(t + 2));
        assertEquals("4", status(t + 3));
        assertTrue(message("上传结果").contains("，但速度过快"));
        // After the result dialog is confirmed, row 0 shows the status "4" label instead of "未上传".
        dialog("上传结果").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        assertEquals("2.0公里  4000秒  速度过慢", info(rv, 0));

        // A new list with nothing left to send shows a grey submit button, and clicking it only
        // shows a toast.
        Button submit = Robolectric.buildActivity(RunListActivity.class).setup().get().findViewById(com.example.hongqingting.lmx.R.id.btnSubmit);
        assertEquals(Color.GRAY, submit.getCurrentTextColor());
        submit.performClick();
        assertEquals("您没有需要上传的数据,请完成跑步之后再来", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadStatusFollowsTheReplyAndTheStudentsRule() throws Exception {
        // A Locale.US format is passed so numbers in the request use a decimal point.
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        db.saveRun(String.valueOf(t), String.valueOf(t + 600), "1.2", "600", "E1", "1");
        // The record is the run's fields joined by '@' in saveRun order, followed by an empty
        // field, "x" and another empty field.
        String record = t + "@" + (t + 600) + "@1.2@600@E1@1@@x@";
        // An unknown student number returns the server's failure text and leaves the status at
        // "0"; a known student gets a success text and status "1".
        assertEquals("上传失败：未找到该学生", RunDataSyncTask.uploadRecord(record, "2029999", "u1", "10001", "男", format));
        assertEquals("0", status(t));
        assertTrue(RunDataSyncTask.uploadRecord(record, "2021001", "u1", "10001", "女", format).startsWith("打卡成功：本学期有效跑步"));
        assertEquals("1", status(t));
    }
}
