/*
 * Hosts the home page in a WebView. On view creation it configures the web view, builds a form
 * body from the stored school, user, role and device values plus the current time, and loads the
 * stored home url by POST. Pages reach native code through two JavaScript bridges, one of which
 * starts QR scanning, while the chrome handler starts file choosing. Both results come back
 * through onActivityResult under request codes 0 and 1. They use the callback name and the file
 * callback the fragment holds in its fields.
 */
package app.run;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.util.ToastUtil;

import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;
import com.example.hongqingting.R;
import com.example.hongqingting.util.JavaScriptinterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class WebViewFragment extends Fragment {
    public View rootView;
    public String url; public String postData;
    public View customView;
    public FrameLayout customViewContainer;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public int savedUiVisibility;
    public int savedOrientation;
    public WebView webView = null;
    public String scanCallbackName;
    public ValueCallback filePathCallback;
    public String scannedContent;

    @Override
    public final void onAttach(Context ctx) {
        super.onAttach(ctx);
        // Tied to the fragment's own lifecycle, this callback survives view recreation. The one
        // added in onCreateView is tied to the view lifecycle and, being added later, gets each
        // press first.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new BackPressHandler(this, 1));
    }

    @Override
    public final void onPause() {
        super.onPause();
        if(webView!=null){
            webView.onPause();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if(webView!=null){
            webView.onResume();
        }
    }

    @Override public final void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
    }

    @android.annotation.SuppressLint("SetJavaScriptEnabled")
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        View view = layoutInflater.inflate(R.layout.activity_webview, viewGroup, false);
        rootView = view;
        View captureButton = rootView.findViewById(R.id.captureBt);
        // The QR result goes to the page function show until a page passes its own name through
        // the android2 bridge.
        scanCallbackName = "show";
        webView = rootView.findViewById(R.id.webView);
        customViewContainer = rootView.findViewById(R.id.customViewContainer);
                            requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new BackPressHandler(this, 0));
       
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);

        String schoolNo = MainActivity.dbHelper.getSchoolNo();
        String userno = MainActivity.dbHelper.getUserNo();
        String uuid = MainActivity.dbHelper.getUuid();
        String value = MainActivity.dbHelper.getValue("type");
        // Teachers are sent role 2; every other stored type is sent role 3.
        String role;
        if (value.equals("teacher")){
            role = "2";
        } else{
            role = "3";
        }
        url = MainActivity.dbHelper.getUrl();
        settings.setCacheMode(2);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);//js可打新窗口
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        JavaScriptinterface javaScriptinterface = new JavaScriptinterface(Pedometer.currentActivity);
        this.webView.addJavascriptInterface(javaScriptinterface,"android");
        this.webView.addJavascriptInterface(new JsScanBridge(this), "android2");//自定义的android协议 android对外服务

        String requesttime = null;

        String value1 = "usersystem=1";
        String value2 = "&";
        String value3 = "&role=";
        String value4 = "&requesttime=";
        String value5 = "&uuid=";
        String value6 = "&userno=";
        String value7 = "schoolno=";
        // Built in this fixed order, the body ends up like
        // schoolno=S1&userno=U7&role=3&uuid=D9&requesttime=1000&usersystem=1 once the time and the
        // trailing field are added below.
        String postData1 = value7 + schoolNo + value6 + userno + value3 + role + value5 + uuid + value4;
        // Formatting now with a seconds-only pattern and parsing it back yields the current time
        // in whole seconds; dividing by 1000 gives epoch seconds, so 1000500 ms becomes 1000. If
        // parsing failed, requesttime would stay null and the text null would be sent.
        try{
            Date curDate = new Date();// 获取当前时间
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String str = formatter.format(curDate);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sdf.parse(str);
            long timeStamps = date.getTime()/1000;
            requesttime = String.valueOf(timeStamps);
        }catch (ParseException e){
            e.printStackTrace();
        }
        postData = postData1 + requesttime + value2 + value1;

        ToastUtil.show(MainActivity.instance,"正在请求加载主页");
        // explain the camera use when it is missing and a rationale should be shown
        if (ContextCompat.checkSelfPermission(Pedometer.currentActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                && shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            // shouldShowRequestPermissionRationale is false before the first request, so this
            // dialog appears only after the user has declined at least once.
            new AlertDialog.Builder(Pedometer.currentActivity)
                .setTitle("需要相机权限")
                .setMessage("为了实现【AI智慧操场】的人脸识别功能，我们需要访问您的相机。" +
                "\n\n• 用途：采集学生人脸照片用于AI识别" +
                "\n• 不授权将无法使用采集人脸照片功能")
                .setPositiveButton("允许", new DialogActionListener(1))
                .setNegativeButton("取消", null)
                .create()
                .show();
        }

        webView.postUrl(this.url, EncodingUtils.getBytes(postData, "UTF-8"));
        
        ((Button) captureButton).setOnClickListener(new ButtonClickListener(7, this));
        
        webView.setWebChromeClient(new WebChromeHandler(this));
        webView.setWebViewClient(new SimpleWebViewClient());//缺省处理
        return view;
    }
    
    @Override
    public final void onActivityResult(int i, int  resultCode, Intent data) {
        super.onActivityResult(i, resultCode, data);
        // Request code 0 comes from JsScanBridge and 1 from WebChromeHandler's file chooser; other
        // codes are ignored here.
        if (i == 0) {//qr
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The scanned text is stored even when the callback name is then rejected.
                scannedContent = data.getStringExtra("codedContent");
                if (!isCallbackName(scanCallbackName)) {
                    return;
                }
                try {
                    // JSONObject.quote wraps the text in double quotes with escapes, so scanning
                    // ab"c runs show("ab\"c"). String.valueOf turns a null result into the literal
                    // text null.
                    webView.evaluateJavascript(scanCallbackName + "(" + JSONObject.quote(String.valueOf(scannedContent)) + ")", null);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } else if (i == 1) {//file
            Uri[] results = null;
            // On cancel or missing data, results stays null, which WebView takes as no file
            // chosen.
            if (resultCode == Activity.RESULT_OK && data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int index = 0; index < clipData.getItemCount(); ++index) {
                        results[index] = clipData.getItemAt(index).getUri();
                    }
                }
                // A data string replaces the clip data list, so when both are present only that
                // single uri is returned.
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(results);
            }
            // Clearing the callback after answering it ensures it is never called twice.
            filePathCallback = null;
        }
    }

    /**
     * Accepts identifiers joined by dots, each starting with a letter, underscore or dollar sign,
     * so app.onScan passes while show(1) or any name with spaces or quotes is rejected. Null is
     * rejected too.
     */
    private static boolean isCallbackName(String name) {
        return name != null && name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    }
}
