/*
 * A WebViewClient whose page-lifecycle and load-error callbacks do nothing, so pages load with
 * WebView's default handling and no progress or error reaches the user. A certificate error is
 * answered with cancel(), which stops that load rather than continuing it.
 */
package app.run;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class SimpleWebViewClient extends WebViewClient {
    @Override public final void onPageStarted(WebView view, String url, Bitmap favicon) {}
    @Override public final void onPageFinished(WebView view, String url) {}
    @Override public final void onReceivedSslError(WebView view, SslErrorHandler h, SslError e) {h.cancel();}
    @Override public final void onReceivedError(WebView webvew, WebResourceRequest request, WebResourceError webResourceError) {}
}
