/*
 * Opens a WebViewActivity with one of two legal pages when a view on the about screen is clicked.
 * The int given at construction picks the page. A value of 0 selects the privacy policy. Every
 * other value selects the user agreement. Each page's address is a shared base address plus that
 * page's own file name.
 */
package app.run;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.example.hongqingting.AboutActivity;
import com.example.hongqingting.WebViewActivity;

public final class AboutLinkListener implements View.OnClickListener {
    public final int pageType;
    public final AboutActivity activity;

    public AboutLinkListener(AboutActivity activity, int type) {
        this.pageType = type;
        this.activity = activity;
    }

     @Override
    public final void onClick(View view) {

        Context ctx = this.activity;
        // Any pageType other than 0, such as 1 or -1, falls through to the default branch and
        // opens the user agreement.
        switch (this.pageType) {
            case 0 -> {
                String str3 = "隐私政策";
                String str4 = "http://portal.example/app/";
                var intent2 = new Intent(ctx, WebViewActivity.class);
                intent2.putExtra("extra_title", str3);
                intent2.putExtra("extra_url", String.valueOf(str4) + "yszc.html");
                ctx.startActivity(intent2);
            }
            default -> {
                String str = "用户协议";
                String str2 = "http://portal.example/app/";
                var intent = new Intent( ctx, WebViewActivity.class);
                intent.putExtra("extra_title", str);
                intent.putExtra("extra_url", String.valueOf(str2) + "yhxy.html");
                ctx.startActivity(intent);
            }
        }
    }
}
