/*
 * Back-press callback that lets a web view fragment spend the system back press on web history. It
 * acts only when its owner is a WebViewFragment. One built from a FragmentManager starts disabled.
 */
package app.run;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

public final class BackPressHandler extends OnBackPressedCallback {
    public int type;
    public java.lang.Object owner;

    public BackPressHandler(FragmentManager fragmentManager) {
        this(false);
        type = 2;
        owner = fragmentManager;
    }
    
    public BackPressHandler(boolean enabled) {
        super(enabled);
    }

    public BackPressHandler(WebViewFragment fragment, int type) {
        this(true);
        this.type = type;
        owner = fragment;
    }

    // navigates back inside the fragment's web view when it has history, else passes the press on
    @Override
    public void handleOnBackPressed() {
        if (owner instanceof WebViewFragment) {
            WebView webView = ((WebViewFragment) owner).webView;
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                // Disabling this callback before re-dispatching keeps the dispatcher from calling
                // it again in a loop, so the press reaches the next enabled callback or the
                // activity's default. Re-enabling it afterwards keeps it active for the next
                // press.
                setEnabled(false);
                ((WebViewFragment) owner).requireActivity().getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        }
    }
}
