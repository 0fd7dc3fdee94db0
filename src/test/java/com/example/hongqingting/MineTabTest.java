/*
 * Tests the main screen's third tab, which shows different content for students and teachers. Each
 * test starts from MainScreen.start with a user type and opens the tab through mineTab. It then
 * checks what the tab shows, which pages its items start, the clear-records dialog and, for
 * students, the server address dialog. confirmClear saves a run first, so that the clear visibly
 * empties rundata.
 */
package com.example.hongqingting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import data.DatabaseHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MineTabTest {
    /**
     * Clicking the mine button and idling shows fragments[2], whose view is returned so that
     * lookups stay inside the tab.
     */
    static View mineTab(Pedometer p) {
        p.findViewById(R.id.mine).performClick();
        shadowMainLooper().idle();
        return p.fragments[2].getView();
    }

    /**
     * Only the intent is recorded and the activity is never built, so each call consumes the next
     * started intent.
     */
    static String started(Pedometer p) {
        return shadowOf(p).getNextStartedActivity().getComponent().getClassName();
    }

    static void confirmClear(DatabaseHelper db) {
        // One row is saved first, so that a count of 0 after confirming shows that rows were
        // deleted, not that the table was already empty.
        db.saveRun("2024-05-01 08:00:00", "2024-05-01 08:10:00", "2000", "600", "E1", "1");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        assertEquals("0", db.queryText("select count(*) from rundata"));
    }

    static void saveIp(String typed) {
        // The dialog's own view is the EditText that the address is typed into.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
    }

    @Test
    public void studentMineTabShowsTheUserAndOpensItsPages() throws Exception {
        Pedometer p = MainScreen.start("student");
        View mine = mineTab(p);
        assertEquals("10001", ((TextView) mine.findViewById(R.id.host_school)).getText().toString());
        assertEquals("2021001", ((TextView) mine.findViewById(R.id.host_student)).getText().toString());
        mine.findViewById(R.id.host_runs).performClick();
        assertEquals(RunListActivity.class.getName(), started(p));
        mine.findViewById(R.id.host_about).performClick();
        assertEquals(AboutActivity.class.getName(), started(p));
        mine.findViewById(R.id.host_clear).performClick();
        assertEquals("警告", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirmClear(MainActivity.dbHelper);
        mine.findViewById(R.id.host_user).performLongClick();
        // The long click opens the address dialog, and the typed text is stored without its
        // surrounding spaces.
        saveIp("  10.0.2.2:8080 ");
        assertEquals("10.0.2.2:8080", MainActivity.dbHelper.getIp());
    }

    @Test
    public void teacherSettingsTabShowsTheBindInfoAndRunsItsActions() throws Exception {
        Pedometer p = MainScreen.start("teacher");
        View settings = mineTab(p);
        assertEquals("张三", ((TextView) settings.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("2021001", ((TextView) settings.findViewById(R.id.tv_student_no)).getText().toString());
        // The bind hint stays hidden while valid bind info is present.
        assertEquals(View.GONE, settings.findViewById(R.id.tv_bind_hint).getVisibility());
        settings.findViewById(R.id.btn_clear).performClick();
        confirmClear(MainActivity.dbHelper);
        settings.findViewById(R.id.btn_run_list).performClick();
        assertEquals(RunListActivity.class.getName(), started(p));
    }

    @Test
    public void malformedBindInfoIsToldToTheUser() throws Exception {
        Pedometer p = MainScreen.start("teacher");
        // After clearUser, opening the tab tells the user that the bind info is wrong.
        MainActivity.dbHelper.clearUser();
        mineTab(p);
        assertEquals("您的绑定信息有误,请重新下载进行绑定", ShadowToast.getTextOfLatestToast());
    }
}
