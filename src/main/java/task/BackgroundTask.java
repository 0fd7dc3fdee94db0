/*
 * Runs one of two network jobs off the main thread, chosen by mode. Mode 2 posts the File in
 * target as the raw JPEG body and returns the reply text. Any other mode asks the server for its
 * time and returns "1" or "0" for the clock check, or null on failure. For mode 1, onPostExecute
 * then writes that flag into the RunFragment that the Pedometer in target shows first.
 */
package task;

import android.os.AsyncTask;

import app.run.RunFragment;

import com.alibaba.fastjson.JSON;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;

import config.ConfigStore;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

/** 1 (on the main screen's resume): marks the run tab's phone clock wrong when it is 5 minutes off the server's; 2 uploads the photo file target to the given URL. */
public final class BackgroundTask extends AsyncTask<String, Void, String> {
    public final int mode;
    public Object target;

    public BackgroundTask(int mode) {
        this.mode = mode;
    }

    @Override
    protected String doInBackground(String... params) {
        switch (mode) {
            case 2: {
                File photo = (File) target;
                HttpURLConnection conn = null;
                try {
                    // params[0] must be the upload URL; the file name goes URL-encoded into the
                    // query string.
                    conn = (HttpURLConnection) new URL(params[0] + "?filename=" + URLEncoder.encode(photo.getName(), "UTF-8")).openConnection();
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "image/jpeg");
                    try (OutputStream out = conn.getOutputStream()) {
                        // The whole file is read into memory and written at once; the stream
                        // closes before the reply is read.
                        out.write(Files.readAllBytes(photo.toPath()));
                    }
                    return new String(conn.getInputStream().readAllBytes(), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
            default:
                try {
                    // The m field holds the server time in seconds; a missing field or bad number
                    // throws and ends in null.
                    long serverTime = Long.parseLong(JSON.parseObject(ConfigStore.postJson(MainActivity.dbHelper.getServerUrl() + "Api/webserver/servertime", "{}")).getString("m"));
                    // Example: phone at 1000400 s and server at 1000000 s differ by 400, above
                    // 300, so "1"; a gap of exactly 300 gives "0".
                    return Math.abs(System.currentTimeMillis() / 1000 - serverTime) > 300 ? "1" : "0";
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // A null result leaves timeStatus as it was, and the instanceof check skips the update
        // when the first fragment is not the run tab.
        if (mode == 1 && result != null && ((Pedometer) target).fragments[0] instanceof RunFragment) {
            ((RunFragment) ((Pedometer) target).fragments[0]).timeStatus = Integer.parseInt(result);
        }
    }
}
