/*
 * Web view client for a SchoolActivity that reports finished page loads and, while
 * SchoolActivity.schemeHandlingEnabled is set, intercepts the myapp and hqtsso URL schemes.
 */
package app.run;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.hongqingting.Pedometer;
import com.example.hongqingting.SchoolActivity;

public final class SchoolWebViewClient extends WebViewClient {  
    public final SchoolActivity activity;
 

    public SchoolWebViewClient(SchoolActivity activity) {  
        this.activity = activity;
    } 

    @Override
    public final void onPageFinished(WebView view, String url) {   
        super.onPageFinished(view, url);
        // pageLoaded is set first, so onPageLoaded already sees the page as loaded.
        activity.pageLoaded = true;
        activity.onPageLoaded();
    }

    @Override 
    public final boolean shouldOverrideUrlLoading(WebView view, String url) { 
        String scheme = Uri.parse(url).getScheme();
        // Returning false lets the web view load the URL itself, which is also the result for
        // every other scheme.
        if(!SchoolActivity.schemeHandlingEnabled) 
            return false;  

        if(TextUtils.equals("myapp", scheme)){
            Intent intent = new Intent(activity, Pedometer.class);
            activity.startActivity(intent);
            activity.finish();
            return true;
        }

        if(TextUtils.equals("hqtsso", scheme)){ 
            activity.handleSsoUrl(url);
            return true;
        }  


        return false;
    }
}
