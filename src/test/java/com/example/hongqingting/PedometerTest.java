/*
 * Robolectric tests for the Pedometer main screen. Each test starts the screen through
 * MainScreen.start with a role string, then drives it with tab clicks, back key events and
 * permission callbacks. They check which fragment sits in each of the three tab slots for the
 * student and teacher roles, and that a tab click shows one fragment and hides the other. They
 * also check that back steps through web history before two presses finish the screen, and that
 * location-permission answers are kept in the "permission_prefs" preferences. The static dialog
 * helper is reused by other test classes to find a showing AlertDialog by its title.
 */
package com.example.hongqingting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import app.run.HostFragment;
import app.run.RunFragment;
import app.run.RunFragment2;
import app.run.SettingsFragment;
import app.run.WebViewFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PedometerTest {
    /**
     * Goes through every dialog Robolectric recorded as shown and returns the first AlertDialog
     * that is still showing and whose title text equals the argument. It returns null when none
     * matches, so callers can also assert that a dialog is absent.
     */
    static AlertDialog dialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The isShowing check keeps a dismissed dialog with the same title from matching,
            // which noLocationDialogOnceTheUserRefused relies on; String.valueOf turns a null
            // title into the text "null" rather than throwing.
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /**
     * For a student, slot 0 holds the RunFragment, slot 1 the WebViewFragment and slot 2 the
     * HostFragment; the tab buttons toggle their selected state along with the fragments.
     */
    @Test
    public void studentTabsSwitchAndResumeFetchesPlansAreasAndGender() throws Exception {
        Pedometer p = MainScreen.start("student");
        assertTrue(p.fragments[0] instanceof RunFragment && p.fragments[0].isVisible());
        assertTrue(p.fragments[1] instanceof WebViewFragment);
        assertTrue(p.fragments[2] instanceof HostFragment);
        p.findViewById(R.id.mine).performClick();
        // Idling the main looper lets the fragment transaction from the click commit before
        // visibility is asserted.
        shadowMainLooper().idle();
        assertTrue(p.fragments[2].isVisible());
        assertTrue(p.fragments[0].isHidden());
        assertTrue(p.tabButtons[2].isSelected() && !p.tabButtons[0].isSelected());
        p.findViewById(R.id.home).performClick();
        shadowMainLooper().idle();
        assertTrue(p.fragments[0].isVisible() && p.fragments[2].isHidden());

        // Starting the screen also fetched the plan and the area data from the stub server, so the
        // male distance and the area_A1 JSON are already in the database.
        assertEquals("1500", MainActivity.dbHelper.getMaleMiles());
        assertTrue(MainActivity.dbHelper.getValue("area_A1").contains("\"fence\""));
    }

    /**
     * A teacher gets RunFragment2 in slot 0 and SettingsFragment in slot 2, and the web fragment
     * stays in slot 1.
     */
    @Test
    public void teacherGetsTheTeacherTabs() throws Exception {
        Pedometer p = MainScreen.start("teacher");
        assertTrue(p.fragments[0] instanceof RunFragment2 && p.fragments[0].isVisible());
        assertTrue(p.fragments[1] instanceof WebViewFragment);
        assertTrue(p.fragments[2] instanceof SettingsFragment);
        p.findViewById(R.id.mine).performClick();
        shadowMainLooper().idle();
        assertTrue(p.fragments[2].isVisible() && p.fragments[0].isHidden());
    }

    @Test
    public void backStepsThroughWebHistoryThenLeavesOnASecondPress() throws Exception {
        Pedometer p = MainScreen.start("student");
        p.findViewById(R.id.run).performClick();
        MineTabTest.mineTab(p);
        p.findViewById(R.id.run).performClick();
        shadowMainLooper().idle();
        // The WebView is driven through its shadow: while canGoBack is true, back is consumed and
        // goBack is called exactly once.
        WebView web = ((WebViewFragment) p.fragments[1]).webView;
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(web).setCanGoBack(true);
        assertTrue(p.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        // With no web history left, the first press only shows the exit-hint toast and keeps the
        // activity running, and an immediate second press finishes it.
        p.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(p.isFinishing());
        p.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(p.isFinishing());
    }

    @Test
    public void locationDialogsAndPermissionResults() throws Exception {
        Pedometer p = MainScreen.start("student");
        // The positive button of the enable-location dialog makes the activity request fine
        // location first, with request code 100.
        dialog("开启定位功能").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        ShadowActivity.PermissionsRequest request = shadowOf(p).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        SharedPreferences prefs = p.getSharedPreferences("permission_prefs", 0);
        // -1 and 0 are PERMISSION_DENIED and PERMISSION_GRANTED; a denial sets
        // location_permission_denied, and a later grant clears it and shows the success toast.
        p.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{-1, -1});
        assertTrue(prefs.getBoolean("location_permission_denied", false));
        p.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{0, 0});
        assertFalse(prefs.getBoolean("location_permission_denied", true));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("获取权限成功"));
        // Request code 222 is handled as the camera request, and a denial there shows the
        // camera-failure toast.
        p.onRequestPermissionsResult(222, new String[]{android.Manifest.permission.CAMERA}, new int[]{-1});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("相机权限获取不成功"));

        Robolectric.buildActivity(Pedometer.class).setup().destroy();
        // With the rationale flag set for fine location, a fresh Pedometer shows the "needs
        // location permission" dialog instead, and its positive button opens the app-details
        // settings screen.
        shadowOf(p.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION, true);
        ActivityController<Pedometer> screen = Robolectric.buildActivity(Pedometer.class).setup();
        Pedometer again = screen.get();
        // The static soundPool is set again by the new screen even though an earlier Pedometer was
        // destroyed.
        assertTrue(Pedometer.soundPool != null);
        dialog("需要定位权限").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(again).getNextStartedActivity().getAction());
        screen.destroy();
    }

    @Test
    public void noLocationDialogOnceTheUserRefused() throws Exception {
        // A denial stored by the first screen is enough to stop a later Pedometer from showing the
        // enable-location dialog; the first screen's dialog is dismissed so the helper cannot
        // match it.
        Pedometer first = MainScreen.start("student");
        first.onRequestPermissionsResult(100, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        dialog("开启定位功能").dismiss();
        Robolectric.buildActivity(Pedometer.class).setup();
        assertEquals(null, dialog("开启定位功能"));
    }
}
