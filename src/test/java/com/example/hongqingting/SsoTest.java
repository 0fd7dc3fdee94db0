/*
 * Tests the single sign-on flow of SchoolActivity by calling the JavaScript interface registered
 * on its WebView as "android" directly, the way page script would. Setup starts the stub server,
 * gives MainActivity a new DatabaseHelper and calls getschoolno before the tests use the
 * interface. The success path runs through the per-school SSO flag, the SSO URL, opening the login
 * page in a view intent, checking credentials, the callback URL, fetching bind info and finishing
 * the binding. It also checks that a second account is refused on the same device. The failure
 * test checks the message for each missing piece.
 */
package com.example.hongqingting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.hongqingting.util.JavaScriptinterface;

import data.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SsoTest {
    SchoolActivity activity;
    JavaScriptinterface android;

    @Before
    public void open() {
        StubServer.start();
        // The static helper is replaced so each test gets a new helper on the test application.
        MainActivity.dbHelper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(SchoolActivity.class).setup().get();
        android = (JavaScriptinterface) shadowOf(activity.webView).getJavascriptInterface("android");
        android.getschoolno();
    }

    @Test
    public void ssoStudentBindsAfterTheCallback() {
        // School 10594 has SSO switched on and reports 1; school 10001 reports 0.
        assertEquals(1, android.getSsoYes("10594"));
        assertEquals(0, android.getSsoYes("10001"));
        assertEquals("http://school.example:8080/s10594/sso/", android.getApiUrl("10594"));

        // Opening SSO starts an ACTION_VIEW intent on the school's SSO URL with
        // appsso.php?t=android appended.
        android.openSsoByCustomTabs("10594");
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("http://school.example:8080/s10594/sso/appsso.php?t=android", tab.getDataString());

        assertEquals("姓名:钱二,性别:女", android.ssocheck("10594,student,2022002,123456"));
        assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "hqtsso://callback"));
        assertEquals(1, android.isSsoCallbackLaunch());
        assertEquals(0, android.isSsoCallbackLaunch());

        JSONObject info = JSON.parseObject(android.fetchSsoBindInfo("10594"));
        assertEquals(1, info.getIntValue("success"));
        assertEquals("2022002", info.getString("studentno"));
        assertEquals("钱二", info.getString("name"));
        assertEquals("机械2201", info.getString("classname"));

        // ssofinish takes one string made of the role, the id fields, the school, the student
        // number and the name. After the main looper runs, the bind toast shows, the student
        // number is stored, and the server URL moves from the school's /sso/ path to
        // /DragonFlyServ/.
        android.ssofinish("student|id:2022002,ssou:2022002,10594,2022002,钱二");
        ShadowLooper.idleMainLooper();
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals("2022002", android.getstudentno());
        assertEquals("http://school.example:8080/s10594/DragonFlyServ/", MainActivity.dbHelper.getServerUrl());
        // Once one student is bound, finishing SSO for a different student only shows the
        // already-bound toast.
        android.ssocheck("10594,student,2022001,123456");
        android.ssofinish("student|id:2022001,ssou:2022001,10594,2022001,赵一");
        ShadowLooper.idleMainLooper();
        assertEquals("该设备已绑定其他账号", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ssoFailuresSayWhatIsMissing() {
        // A wrong password returns the server's message text; school 10001 has no SSO session and
        // 99999 has no API URL, and each gives its own message. The callback flag stays 0 when no
        // callback URL was loaded.
        assertEquals("账号或密码错,请检查您的输后入重试.", android.ssocheck("10594,student,2022002,bad"));
        assertEquals("尚未完成单点登录，请先去单点登录", JSON.parseObject(android.fetchSsoBindInfo("10001")).getString("message"));
        assertEquals("学校接口地址为空", JSON.parseObject(android.fetchSsoBindInfo("99999")).getString("message"));
        assertEquals(0, android.isSsoCallbackLaunch());
    }
}
