/*
 * Opens the About screen the way a student reaches it, from the main screen's Mine tab, then
 * checks the version text, the action bar title and its up option, the update check, and the two
 * policy links. openAbout builds on MainScreen.start and MineTabTest.mineTab, so it inherits their
 * database setup and bound user. checkForUpdate requires the click to start UpdateService, runs
 * that service, and then waits for the toast to change from the checking text.
 */
package com.example.hongqingting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.content.Intent;

import androidx.appcompat.app.ActionBar;

import com.jebysun.updater.service.UpdateService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    static AboutActivity openAbout() throws Exception {
        Pedometer p = MainScreen.start("student");
        MineTabTest.mineTab(p).findViewById(R.id.host_about).performClick();
        // The click only records an intent on the shadow, so building the activity from
        // getNextStartedActivity is what actually opens the screen.
        return Robolectric.buildActivity(AboutActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
    }

    static String checkForUpdate(AboutActivity about) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Cleared so that getNextStartedService returns this click's intent, not one started
        // earlier by the main screen.
        shadowOf(app).clearStartedServices();
        about.findViewById(R.id.about_foot).performClick();
        assertEquals("检查新版本...", ShadowToast.getTextOfLatestToast());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        // The reply toast can arrive after startCommand returns, so the loop below sleeps and then
        // idles the main looper, up to 500 rounds of 10 ms (about 5 s). If the toast never
        // changes, the checking text is returned and the caller's assertion fails.
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 500 && "检查新版本...".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowMainLooper().idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showsVersionAndTitleAndOffersTheNewerVersion() throws Exception {
        AboutActivity about = openAbout();
        assertEquals("当前版本:1.0", ((android.widget.TextView) about.findViewById(R.id.tv_version)).getText().toString());
        ActionBar bar = about.getSupportActionBar();
        assertEquals("关于飞翔的红蜻蜓", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(checkForUpdate(about).startsWith("发现新版本 1.2"));
    }

    @Test
    public void policyLinksOpenTheirPages() throws Exception {
        AboutActivity about = openAbout();
        String[][] links = {{"隐私政策", "http://portal.example/app/yszc.html"}, {"用户协议", "http://portal.example/app/yhxy.html"}};
        // ids and links are paired by index: about_service opens the privacy page and license
        // opens the user agreement.
        int[] ids = {R.id.about_service, R.id.license};
        for (int i = 0; i < 2; i++) {
            about.findViewById(ids[i]).performClick();
            Intent open = shadowOf(about).getNextStartedActivity();
            // Each click's intent is built into a WebViewActivity so that its title and the URL
            // its WebView loaded can be checked.
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
            assertEquals(links[i][0], page.getTitle().toString());
            assertEquals(links[i][1], shadowOf((android.webkit.WebView) page.findViewById(R.id.page_web)).getLastLoadedUrl());
        }
    }
}
