// Stands in for the app-update library's UpdateService: fetches the version JSON at host_url and says whether it is newer than the app.
package com.jebysun.updater.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String hostUrl = intent.getStringExtra("host_url");
        new Thread(() -> {
            String message;
            try {
                JSONObject latest = new JSONObject(fetch(hostUrl));
                String served = latest.getString("versionName");
                String current = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                message = isNewer(served, current)
                        ? "发现新版本 " + served + "，下载地址：" + latest.optString("downloadUrl")
                        : "当前已是最新版本 " + current;
            } catch (Exception e) {
                e.printStackTrace();
                message = "检查更新失败";
            }
            String text = message;
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                stopSelf(startId);
            });
        }).start();
        return START_NOT_STICKY;
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static boolean isNewer(String served, String current) {
        String[] a = served.split("\\."), b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].trim()) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].trim()) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }
}
