/*
 * Runs one download picked by mode on a background thread, sending the bound user's studentno, uid
 * and schoolno as the request body. Mode 0 stores each area the server returns. Mode 1 copies the
 * student's sex into userinfo.gender. Mode 2 runs RunDataSyncTask's background work directly. This
 * task itself returns and shows nothing, and every failure is printed and swallowed.
 */
package common;

import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;

import app.run.RunDataSyncTask;

import config.ConfigStore;

/** Fetches what runs need: 2 the plans, 0 the plans' areas (settings "area_<areaid>"), 1 the student's gender. */
public final class PlanDownloadTask extends AsyncTask<String, Void, Void> {
    public final int mode;

    public PlanDownloadTask(int mode) {
        this.mode = mode;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            String[] info = MainActivity.dbHelper.getUserInfo().split(",");
            JSONObject body = new JSONObject();
            body.put("studentno", info[0]);
            body.put("uid", info[1]);
            body.put("schoolno", info[2]);
            switch (mode) {
                case 0: {
                    JSONArray areas = JSON.parseObject(ConfigStore.postJson(MainActivity.dbHelper.getServerUrl() + "Api/webserver/downloadArea", body.toJSONString())).getJSONArray("m");
                    for (int i = 0; i < areas.size(); i++) {
                        JSONObject area = areas.getJSONObject(i);
                        // insert or replace on the settings key "area_<areaid>" lets a repeat
                        // download overwrite an area instead of failing on the duplicate name.
                        MainActivity.dbHelper.getDatabase().execSQL("insert or replace into settings (name, value) values (?, ?)", new Object[]{"area_" + area.getString("areaid"), area.toJSONString()});
                    }
                    break;
                }
                case 1: {
                    JSONObject reply = JSON.parseObject(ConfigStore.postJson(MainActivity.dbHelper.getServerUrl() + "Api/webserver/studentinfo", body.toJSONString()));
                    // The gender is written only when the reply's r is "1"; otherwise the stored
                    // value stays.
                    if ("1".equals(reply.getString("r"))) {
                        MainActivity.dbHelper.getDatabase().execSQL("update userinfo set gender = ? where studentno = ?", new Object[]{reply.getJSONObject("m").getString("sex"), info[0]});
                    }
                    break;
                }
                case 2:
                    // the plan download of RunDataSyncTask without its dialogs
                    new RunDataSyncTask(Pedometer.currentActivity).doInBackground(new Object[0]);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
