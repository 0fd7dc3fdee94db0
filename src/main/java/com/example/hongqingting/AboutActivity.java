/*
 * Shows the about screen: a version line built from the static MainActivity.appVersion, an
 * action-bar title with an up arrow, and click handlers on the footer, service and license views,
 * the last two told apart only by the int passed to AboutLinkListener.
 */
package com.example.hongqingting;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.run.AboutLinkListener;
import app.run.ButtonClickListener;

public class AboutActivity extends AppCompatActivity {
    public static final int initialValue = 0;

    /**
     * Sends the up arrow through the back-press path so it leaves this screen as Back would;
     * returning true marks the event handled.
     */
    @Override
    public final boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.tv_version)).setText("当前版本:" + MainActivity.appVersion);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("关于飞翔的红蜻蜓");
        }
        ((LinearLayout) findViewById(R.id.about_foot)).setOnClickListener(new ButtonClickListener(3, AboutActivity.this));
        ((TextView) findViewById(R.id.about_service)).setOnClickListener(new AboutLinkListener(this, 0));
        ((TextView) findViewById(R.id.license)).setOnClickListener(new AboutLinkListener(this, 1));
    }
}
