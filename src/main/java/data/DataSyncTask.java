/*
 * Posts the bound user's studentno, uid and schoolno to the query call and shows the reply's "m"
 * text in a result dialog. A blank reply, a missing bound user or any exception all become null,
 * which the dialog shows as the network failure text.
 */
package data;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.example.hongqingting.MainActivity;

import config.ConfigStore;

import org.apache.commons.lang.StringUtils;

/** The run-count query to the school server; its answer is shown in a dialog. */
public final class DataSyncTask extends AsyncTask<String, Void, String> {
    public final Activity activity;

    public DataSyncTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            String[] info = MainActivity.dbHelper.getUserInfo().split(",");
            String body = "{'studentno':'" + info[0] + "','uid':'" + info[1] + "','schoolno':'" + info[2] + "'}";
            String reply = ConfigStore.postJson(MainActivity.dbHelper.getServerUrl() + "Api/webserver/query", body);
            return StringUtils.isBlank(reply) ? null : JSON.parseObject(reply).getString("m");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String message) {
        // The button has no listener, so tapping it just closes the dialog.
        new AlertDialog.Builder(activity).setTitle("查询结果").setMessage(message == null ? "链接失败...请检查网络是否畅通" : message).setPositiveButton("确定", null).show();
    }
}
