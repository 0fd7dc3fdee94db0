package com.example.hongqingting;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.run.SimpleWebViewClient;

/** Shows one web page: extra_title on the action bar, the page of extra_url below. */
public class WebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);
        setTitle(getIntent().getStringExtra("extra_title"));
        WebView webView = findViewById(R.id.page_web);
        webView.setWebViewClient(new SimpleWebViewClient());
        webView.loadUrl(getIntent().getStringExtra("extra_url"));
    }
}
