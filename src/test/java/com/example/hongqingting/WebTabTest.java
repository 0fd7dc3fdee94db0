/*
 * Robolectric tests of WebViewFragment, the web tab that Pedometer keeps at fragments[1] and shows
 * after a click on the run button. The PostingWebView shadow replaces WebView.postUrl, so each
 * post is recorded in a static list as URL plus body rather than loaded, and the tests assert what
 * was posted. webTab clears that list before opening the tab, so post counts start at zero in
 * every test. The tests also cover the two script bridges, a scanned code reaching a page
 * callback, a chosen file reaching the page, the back button and full-screen video.
 */
package com.example.hongqingting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.run.JsScanBridge;
import app.run.WebViewFragment;
import com.example.hongqingting.util.JavaScriptinterface;
import com.karics.library.zxing.android.CaptureActivity;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTabTest.PostingWebView.class)
public class WebTabTest {
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static so the helper and each test see the same list; it lasts across tests, and only
         * webTab clears it.
         */
        static final List<String> posts = new ArrayList<>();

        @Implementation
        protected void postUrl(String url, byte[] body) {
            // The body is decoded as UTF-8 so that tests can compare it as plain text.
            posts.add(url + " " + new String(body, StandardCharsets.UTF_8));
        }
    }

    static WebViewFragment webTab(String type) throws Exception {
        // Cleared before the screen starts, because the posts made while it opens are the ones the
        // tests count.
        PostingWebView.posts.clear();
        Pedometer p = MainScreen.start(type);
        p.findViewById(R.id.run).performClick();
        // Runs the work the click posted, so the fragment has been created and has posted its
        // page.
        shadowMainLooper().idle();
        return (WebViewFragment) p.fragments[1];
    }

    @Test
    public void postsTheHomePageWithTheUserAndReloadsFromItsButton() throws Exception {
        WebViewFragment web = webTab("student");
        assertEquals(1, PostingWebView.posts.size());
        // Only requesttime varies: \d{10} takes any ten-digit number, such as seconds since the
        // epoch, while a student is sent as role=3.
        assertTrue(PostingWebView.posts.get(0), PostingWebView.posts.get(0).matches(
                MainScreen.HOME + " schoolno=10001&userno=2021001&role=3&uuid=dev-1&requesttime=\\d{10}&usersystem=1"));
        assertTrue(shadowOf(web.webView).getJavascriptInterface("android") instanceof JavaScriptinterface);
        assertTrue(shadowOf(web.webView).getJavascriptInterface("android2") instanceof JsScanBridge);
        // The reload button must post again; equality with the first post means the same body,
        // requesttime included.
        web.getView().findViewById(R.id.captureBt).performClick();
        assertEquals(2, PostingWebView.posts.size());
        assertEquals(PostingWebView.posts.get(0), PostingWebView.posts.get(1));
    }

    @Test
    public void aTeacherIsPostedAsRole2() throws Exception {
        webTab("teacher");
        // The & on both sides ensures the whole field reads role=2, so a longer value would not
        // pass.
        assertTrue(PostingWebView.posts.get(0).contains("&role=2&"));
    }

    @Test
    public void scannedCodeReachesThePageCallbackOnlyUnderAPlainName() throws Exception {
        WebViewFragment web = webTab("student");
        Activity activity = web.requireActivity();
        JsScanBridge bridge = (JsScanBridge) shadowOf(web.webView).getJavascriptInterface("android2");
        // Asking for a scan opens CaptureActivity for a result, and the name passed here is the
        // page function that later gets the code.
        bridge.scanQr("page.onScan");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner hands back its text in the codedContent extra; this one contains a double
        // quote.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("codedContent", "S-1\"x"));
        // The code is passed as a JavaScript string literal, with its quote escaped as \", so the
        // text cannot end the call early.
        assertEquals("page.onScan(\"S-1\\\"x\")", shadowOf(web.webView).getLastEvaluatedJavascript());

        // A callback that is not a plain name still opens the scanner, but its result is never
        // evaluated, so the last script stays the first call.
        bridge.scanQr("alert(document.cookie);x");
        scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("codedContent", "S-2"));
        assertEquals("page.onScan(\"S-1\\\"x\")", shadowOf(web.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void chosenFileReachesThePage() throws Exception {
        WebViewFragment web = webTab("student");
        Activity activity = web.requireActivity();
        // A one-element holder that the lambda can write into.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> chosen[0] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // Returning true means the web view hands over the chooser and later expects the callback
        // to be called.
        assertTrue(shadowOf(web.webView).getWebChromeClient().onShowFileChooser(web.webView, callback, params));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://media/external/images/7");
        // The picked file's URI reaches the page callback as a one-element array.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen[0]);
        // This asserts nothing; it only shows that a cancelled result arriving after the callback
        // has been used does not throw.
        web.onActivityResult(1, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void backWithNoPageHistoryLeavesTheScreen() throws Exception {
        WebViewFragment web = webTab("student");
        // With no page history to go back through, back finishes the activity.
        web.requireActivity().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.requireActivity().isFinishing());
    }

    @Test
    public void fullScreenVideoEntersAndLeaves() throws Exception {
        WebViewFragment web = webTab("student");
        Activity activity = web.requireActivity();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View video = new View(activity);
        boolean[] hidden = {false};
        WebChromeClient chrome = shadowOf(web.webView).getWebChromeClient();
        // Showing the view attaches the video to the decor view, shows the container and locks the
        // screen to orientation 0, which is landscape.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(decor, video.getParent());
        assertEquals(View.VISIBLE, web.customViewContainer.getVisibility());
        assertEquals(0, activity.getRequestedOrientation());
        // Hiding detaches the video, hides the container and calls the callback given on show,
        // which sets hidden[0].
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.GONE, web.customViewContainer.getVisibility());
        assertTrue(hidden[0]);
    }
}
