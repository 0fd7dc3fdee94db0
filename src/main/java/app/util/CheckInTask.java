/*
 * Posts a location sign-in as JSON to the qiandao call under the bound server's address and toasts
 * the answer. The caller fills the public fields before execute. doInBackground adds studentno,
 * uid and schoolno read from the local user row.
 */
package app.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.hongqingting.MainActivity;

import config.ConfigStore;

import org.apache.commons.lang.StringUtils;

/** Sends a location sign-in (id, data and the fix) to the school server's qiandao call and shows its answer. */
public final class CheckInTask extends AsyncTask<String, Void, String> {
    public Activity activity;
    public String latitude;
    public String longitude;
    public String checkInId;
    public String checkInData;

    @Override
    protected String doInBackground(String... params) {
        try {
            // With no bound user, getUserInfo returns "", so info[1] throws and the catch returns
            // null, which reads as a connection failure.
            String[] info = MainActivity.dbHelper.getUserInfo().split(",");
            JSONObject body = new JSONObject();
            body.put("id", checkInId);
            body.put("data", checkInData);
            body.put("latitude", latitude);
            body.put("longitude", longitude);
            body.put("studentno", info[0]);
            body.put("uid", info[1]);
            body.put("schoolno", info[2]);
            return ConfigStore.postJson(MainActivity.dbHelper.getApiAddress() + "Api/webserver/qiandao", body.toJSONString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String reply) {
        // A blank or null reply shows the network failure text; otherwise the reply's "m" field is
        // shown.
        ToastUtil.show(activity, StringUtils.isBlank(reply) ? "链接失败...请检查网络是否畅通" : JSON.parseObject(reply).getString("m"));
    }
}
