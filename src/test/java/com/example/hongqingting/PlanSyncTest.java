package com.example.hongqingting;

import static com.example.hongqingting.PedometerTest.dialog;
import static com.example.hongqingting.TeacherRunTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import app.util.FilePaths;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlanSyncTest {
    static String message(String title) {
        AlertDialog d = dialog(title);
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void resumeTasksPlanDownloadAndQuery() throws Exception {
        new File(FilePaths.recordFile).delete();
        Pedometer p = MainScreen.start("teacher");
        until(() -> "男".equals(MainActivity.dbHelper.getGender()) && MainActivity.dbHelper.getValue("area_A1").contains("\"fence\""));
        p.findViewById(R.id.mine).performClick();
        shadowMainLooper().idle();
        View settings = p.fragments[2].getView();

        settings.findViewById(2131230863).performClick();
        until(() -> message("提示") != null);
        assertEquals("跑步计划已下载,您现在可以开始跑步啦", message("提示"));
        assertEquals("1", MainActivity.dbHelper.getPlanId());
        assertEquals("1500", MainActivity.dbHelper.getMaleMiles());

        settings.findViewById(2131230865).performClick();
        until(() -> message("查询结果") != null);
        assertTrue(message("查询结果").matches("跑步\\d+次，有效\\d+次，累计[\\d.]+公里"));

        MainActivity.dbHelper.getDatabase().execSQL("update userinfo set studentno = '2029999'");
        settings.findViewById(2131230863).performClick();
        until(() -> message("跑步计划下载失败") != null);
        assertEquals("未找到该学生的跑步计划", message("跑步计划下载失败"));
        assertEquals("0", MainActivity.dbHelper.getPlanId());
    }
}
