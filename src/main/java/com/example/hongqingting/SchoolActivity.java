/*
 * Hosts the school bind page from assets in a JavaScript-enabled WebView with the "android"
 * bridge. Links with the hqtsso scheme are routed to the page's ssoCallback() function. The
 * callback runs only once both an hqtsso link has arrived and pageLoaded is true, whichever
 * happens first.
 */
package com.example.hongqingting;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import app.run.SchoolWebViewClient;
import com.example.hongqingting.util.JavaScriptinterface;

/** The school bind page in a WebView, talking to the app through the "android" bridge. */
public class SchoolActivity extends FragmentActivity {
    public static boolean schemeHandlingEnabled = true;
    public static boolean bindAllowed;
    public boolean pageLoaded;
    public boolean ssoCallbackLaunch;
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_school);
        webView = findViewById(R.id.school_web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new SchoolWebViewClient(this));
        webView.addJavascriptInterface(new JavaScriptinterface(this), "android");
        webView.loadUrl("file:///android_asset/school.html");
        // Passing the launch intent through onNewIntent lets a cold start from an hqtsso link take
        // the same path as a link that arrives while the activity is open.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null && "hqtsso".equals(intent.getData().getScheme())) {
            handleSsoUrl(intent.getDataString());
        }
    }

    public void handleSsoUrl(String url) {
        ssoCallbackLaunch = true;
        // If the page is not ready yet, only the flag is kept, and the callback runs when
        // onPageLoaded is called later.
        if (pageLoaded) {
            onPageLoaded();
        }
    }

    public void onPageLoaded() {
        if (ssoCallbackLaunch) {
            webView.evaluateJavascript("ssoCallback()", null);
        }
    }
}
