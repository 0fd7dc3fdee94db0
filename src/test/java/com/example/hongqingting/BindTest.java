/*
 * Tests school binding through the bridge that SchoolActivity registers on its WebView under the
 * name "android". Before each test, StubServer is started and MainActivity.dbHelper gets a new
 * DatabaseHelper; the tests later read the bound values back through that static helper. bind
 * repeats what the page's bind button does: it calls check with one comma-joined request, calls
 * finish with a string built from the reply, and returns the last toast. The cases are a student
 * bind, a teacher bind, the school list while the server is down, and each refusal message.
 */
package com.example.hongqingting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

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
public class BindTest {
    SchoolActivity activity;
    /**
     * Calling this bridge object directly does what the page's script would do through it.
     */
    JavaScriptinterface android;

    @Before
    public void open() {
        StubServer.start();
        // Set before the activity is built, so the static field holds a helper for this test's
        // application rather than one left by an earlier test.
        MainActivity.dbHelper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(SchoolActivity.class).setup().get();
        android = (JavaScriptinterface) shadowOf(activity.webView).getJavascriptInterface("android");
    }

    /** What the page's bind button does: check, then finish with the data built from the reply. */
    static String bind(JavaScriptinterface android, String school, String user, String type, String password) {
        // The request order is school, type, user, password, for example
        // "10001,student,2021001,123456". A reply field r equal to "1" means the bind was
        // accepted; otherwise m holds the message for the user.
        JSONObject r = JSON.parseObject(android.check(school + "," + type + "," + user + "," + password));
        if (!"1".equals(r.getString("r"))) {
            return r.getString("m");
        }
        // Students send "student|id:…,token:…,lng:…,lat:…," followed by school number, user number
        // and name. Other types send their type and phone in place of the token and coordinates.
        android.finish(r.getString("type").equals("student")
                ? "student|id:" + r.getString("id") + ",token:" + r.getString("token") + ",lng:" + r.getString("lng") + ",lat:" + r.getString("lat") + "," + r.getString("schoolno") + "," + r.getString("userno") + "," + r.getString("name")
                : r.getString("type") + "|id:" + r.getString("id") + ",phone:" + r.getString("phone") + "," + r.getString("schoolno") + "," + r.getString("userno") + "," + r.getString("name"));
        // The result toast is posted to the main looper, so the looper is idled before the latest
        // toast is read.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void studentBindsThroughTheBridgeAndMyappOpensThePedometer() {
        assertTrue(android.getschoolno().contains("<option value='10001'>示例大学</option>;<option value='10594'>"));
        // The student's success message carries a bracketed suffix that the teacher's success
        // message lacks.
        assertEquals("绑定成功[35]", bind(android, "10001", "2021001", "student", "123456"));
        DatabaseHelper db = MainActivity.dbHelper;
        assertEquals("student", db.getValue("type"));
        assertEquals("2021001", android.getstudentno());
        assertEquals("10001", android.getlocalschoolno());
        assertEquals("school.example", android.getaddress());
        // The saved server URL matches the address returned by getaddress and the school number
        // 10001.
        assertEquals("http://school.example:8080/s10001/DragonFlyServ/", db.getServerUrl());
        assertEquals("张三", db.getBindInfo().get(0).toString().split(",")[0]);
        android.show("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());

        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "myapp://pedometer"));
        assertEquals(Pedometer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void teacherBindsWithTheirType() {
        android.getschoolno();
        assertEquals("绑定成功", bind(android, "10001", "t001", "teacher", "123456"));
        assertEquals("teacher", MainActivity.dbHelper.getValue("type"));
        assertEquals("t001", android.getstudentno());
        assertEquals("http://school.example:8080/s10001/DragonFlyServ/", MainActivity.dbHelper.getServerUrl());
    }

    @Test
    public void schoolListComesFromTheSavedOnesWhenOffline() {
        StubServer.stop();
        try {
            // With the server down and no list saved yet, the result is empty and a toast asks the
            // user to check the network.
            assertEquals("", android.getschoolno());
            ShadowLooper.idleMainLooper();
            assertEquals("不能获取学校信息，请检查网络连接", ShadowToast.getTextOfLatestToast());
            StubServer.start();
            // Loading once while online saves the list, so the next offline call returns the same
            // string.
            String online = android.getschoolno();
            StubServer.stop();
            assertEquals(online, android.getschoolno());
        } finally {
            // Restarted in finally so that a failed assertion still leaves the server up for later
            // tests.
            StubServer.start();
        }
    }

    @Test
    public void refusalsAreReported() throws Exception {
        android.getschoolno();
        assertEquals("用户名或密码错误", bind(android, "10001", "2021001", "student", "bad"));
        // School 10677 refuses every bind with its own message, whatever the credentials.
        assertEquals("本校暂停绑定，请联系体育部", bind(android, "10677", "2024001", "student", "123456"));
        assertEquals("绑定成功[35]", bind(android, "10001", "2021001", "student", "123456"));
        // After the first success the device keeps that account, so both a different student and a
        // teacher on the same device are refused.
        assertEquals("该设备已绑定其他账号", bind(android, "10001", "2021002", "student", "123456"));
        assertEquals("该设备已绑定其他账号", bind(android, "10001", "t001", "teacher", "123456"));
        assertEquals(SchoolActivity.class.getName(), StartupTest.launch().getComponent().getClassName());
    }
}
