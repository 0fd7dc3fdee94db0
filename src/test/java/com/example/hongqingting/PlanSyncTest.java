/*
 * Tests the download, plan-reading and run-query buttons on the student's mine tab against the
 * stub server, and the plan fetch a teacher gets just by opening the screen. message and planText
 * read text from a showing dialog found by title, and until polls while background requests
 * finish.
 */
package com.example.hongqingting;

import static com.example.hongqingting.PedometerTest.dialog;
import static com.example.hongqingting.TeacherRunTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlanSyncTest {
    /**
     * Returns null while no dialog with that title is showing, which lets until wait for a reply
     * dialog to appear.
     */
    static String message(String title) {
        AlertDialog d = dialog(title);
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    static String planText() {
        // Relies on the plan dialog's view being a LinearLayout whose first child is a ScrollView
        // wrapping a TextView; any other layout makes these casts throw.
        return ((android.widget.TextView) ((android.widget.ScrollView) ((android.widget.LinearLayout) shadowOf(dialog("跑步计划")).getView()).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void studentDownloadsAndReadsThePlans() throws Exception {
        Pedometer p = MainScreen.start("student");
        // With the plan table emptied, the plan dialog shows only the download prompt.
        MainActivity.dbHelper.getDatabase().execSQL("delete from plan");
        p.findViewById(R.id.mine).performClick();
        shadowMainLooper().idle();
        View mine = p.fragments[2].getView();
        mine.findViewById(R.id.host_plans).performClick();
        assertEquals("请先下载跑步计划", planText());
        dialog("跑步计划").dismiss();

        mine.findViewById(R.id.host_download).performClick();
        until(() -> message("提示") != null);
        mine.findViewById(R.id.host_plans).performClick();
        String plans = planText();
        // The downloaded plan is formatted with a bracketed header per plan, one line per distance
        // rule, and the pace window in minutes and seconds per kilometre.
        assertTrue(plans, plans.contains("【计划-1 阳光长跑(E1)】") && plans.contains("单次1500米有效(每日限1次)") && plans.contains("单次3000米有效\n"));
        assertTrue(plans, plans.contains("配速要求：2分47秒/公里 - 16分40秒/公里"));

        mine.findViewById(R.id.host_query).performClick();
        until(() -> message("查询结果") != null);
        assertTrue(message("查询结果").matches("跑步\\d+次，有效\\d+次，累计[\\d.]+公里"));

        // With a student number the server does not know, the download fails with the server's
        // message and the stored plan id falls back to "0".
        MainActivity.dbHelper.getDatabase().execSQL("update userinfo set studentno = '2029999'");
        mine.findViewById(R.id.host_download).performClick();
        until(() -> message("跑步计划下载失败") != null);
        assertEquals("未找到该学生的跑步计划", message("跑步计划下载失败"));
        assertEquals("0", MainActivity.dbHelper.getPlanId());
    }

    @Test
    public void aTeachersPlansArriveOnResume() throws Exception {
        // For a teacher, resuming the screen alone stores plan id 1 and the 1500 male distance.
        MainScreen.start("teacher");
        assertEquals("1", MainActivity.dbHelper.getPlanId());
        assertEquals("1500", MainActivity.dbHelper.getMaleMiles());
    }
}
