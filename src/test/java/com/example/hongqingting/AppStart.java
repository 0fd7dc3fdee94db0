package com.example.hongqingting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.hongqingting.util.JavaScriptinterface;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): the server stand-in up, the app started from MainActivity as the launcher
 * does, a student bound through the school page's bridge, the app started again, and each tab of the
 * main screen clicked; what every screen shows is printed. Not part of `mvn test` (no Test suffix).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTabTest.PostingWebView.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        server.StubServer.start();
        Activity school = launch();
        WebView page = ((SchoolActivity) school).webView;
        JavaScriptinterface android = (JavaScriptinterface) shadowOf(page).getJavascriptInterface("android");
        System.out.println("  page: " + shadowOf(page).getLastLoadedUrl());
        System.out.println("  schools: " + android.getschoolno());
        System.out.println("  bind 10001/2021001: " + BindTest.bind(android, "10001", "2021001", "student", "123456"));
        Activity main = launch();
        for (int id : new int[] {R.id.home, R.id.run, R.id.mine}) {
            main.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("  tab " + main.getResources().getResourceEntryName(id) + ":");
            print(main.findViewById(R.id.fl_content), "    ");
        }
    }

    /** Starts MainActivity, lets start-up and its delay run, and opens the screen it chooses. */
    static Activity launch() throws Exception {
        Intent next = StartupTest.launch();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen " + type.getSimpleName() + ":");
        print(screen.getWindow().getDecorView(), "  ");
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        return screen;
    }

    static void print(View view, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            List<String> posts = WebTabTest.PostingWebView.posts;
            System.out.println(indent + "WebView: " + (url == null && !posts.isEmpty() ? "posted " + posts.get(posts.size() - 1) : url));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
