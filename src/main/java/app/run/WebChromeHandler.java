/*
 * Chrome client for WebViewFragment that sends the page's requests for files, fullscreen video and
 * permissions through the fragment. It keeps its state in the fragment's public fields. A file
 * chooser request starts an activity with request code 1, which the fragment's onActivityResult
 * answers later. Showing a custom view saves the view, its callback, the system UI flags and the
 * orientation in the fragment, and hiding it restores them, so the two calls must come in pairs.
 * Web permission and geolocation requests are granted only when the page origin matches the
 * fragment's home url.
 */
package app.run;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

public final class WebChromeHandler extends WebChromeClient {
    public final WebViewFragment fragment;

    public WebChromeHandler(WebViewFragment fragment) {
        this.fragment=fragment;
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        fragment.filePathCallback = filePathCallback;
        fragment.startActivityForResult(fileChooserParams.createIntent(), 1);
        // Returning true tells WebView this callback will be answered. The fragment answers it
        // once, passing null when nothing was picked.
        return true;
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show while one is already up is refused at once, so the state saved for the
        // first view is never overwritten.
        if (fragment.customView == null) {
            if(!fragment.isAdded()) {
                callback.onCustomViewHidden();
                return;
            }
            fragment.customView = view;
            fragment.customViewCallback = callback;
            Window window = fragment.requireActivity().getWindow();
            fragment.savedUiVisibility = window.getDecorView().getSystemUiVisibility();
            fragment.savedOrientation = fragment.requireActivity().getRequestedOrientation();
            fragment.requireActivity().setRequestedOrientation(0);
            FrameLayout decorView = (FrameLayout) fragment.requireActivity().getWindow().getDecorView();
            decorView.addView(fragment.customView, new FrameLayout.LayoutParams(-1, -1));
            fragment.customViewContainer.setVisibility(View.VISIBLE);
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(new FullscreenLayoutListener(this, decorView, 2));
            window.getDecorView().setSystemUiVisibility(5894);
        } else {
            callback.onCustomViewHidden();
        }
    }

    @Override
    public final void onHideCustomView() {
        // With no custom view showing there is nothing to undo. A detached fragment is also
        // skipped, because requireActivity would throw.
        if (fragment.customView == null||!fragment.isAdded()) {
            return;
        }
        fragment.requireActivity().getWindow().getDecorView().setSystemUiVisibility(fragment.savedUiVisibility);
        fragment.requireActivity().setRequestedOrientation(fragment.savedOrientation);
        if (fragment.customView.getParent() != null) {
            ((ViewGroup) fragment.customView.getParent()).removeView(fragment.customView);
        }
        fragment.customView = null;
        fragment.customViewContainer.setVisibility(View.GONE);
        CustomViewCallback callback = fragment.customViewCallback;
        if (callback != null) {
            callback.onCustomViewHidden();
            fragment.customViewCallback = null;
        }
    }

    // only pages of the school's own site, where the home page comes from, get what they ask for
    @Override public final void onPermissionRequest(PermissionRequest s) {
        if (fromHome(s.getOrigin())) s.grant(s.getResources()); else s.deny();
    }
    /**
     * Passing false for retain means the decision is not remembered, so the prompt runs again on
     * later requests.
     */
    @Override final public void onGeolocationPermissionsShowPrompt(String s, GeolocationPermissions.Callback c){c.invoke(s,fromHome(Uri.parse(s)),false);}
    private boolean fromHome(Uri origin) {
        // String.valueOf turns a null url into text with no authority, so every request is refused
        // until the home url is set. Authority covers both host and port, so the same host on
        // another port, or under another scheme, is refused.
        Uri home = Uri.parse(String.valueOf(fragment.url));
        return home.getAuthority() != null && home.getAuthority().equals(origin.getAuthority()) && String.valueOf(home.getScheme()).equals(origin.getScheme());
    }
    @Override public final void onProgressChanged(WebView webView, int i) {}
    @Override public final void onReceivedTitle(WebView webView, String s) {}
}
