/*
 * Set activity and json before execute. In the background it parses json as an array of objects,
 * writes a one-sheet .xls named with the current millis into the app's external files directory,
 * and returns its path. onPostExecute then toasts the failure text or the path.
 */
package tools;

import android.app.Activity;
import android.os.AsyncTask;

import app.util.ToastUtil;

import java.io.File;
import java.util.Iterator;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONArray;
import org.json.JSONObject;

/** Writes the page's JSON rows (an array of objects, keys as the header) to an .xls file and says where. */
public final class ExcelExportTask extends AsyncTask<Void, Void, String> {
    public Activity activity;
    public String json;

    @Override
    protected String doInBackground(Void... params) {
        try {
            JSONArray rows = new JSONArray(json);
            File file = new File(activity.getExternalFilesDir(null), "sportdata_" + System.currentTimeMillis() + ".xls");
            WritableWorkbook book = Workbook.createWorkbook(file);
            WritableSheet sheet = book.createSheet("sheet1", 0);
            // Row 0 gives both the header line and data row 1, so each object sits one row below
            // its array index.
            for (int r = 0; r < rows.length(); r++) {
                JSONObject row = rows.getJSONObject(r);
                Iterator<String> keys = row.keys();
                // Columns follow each object's own key order, so an object with other keys or
                // another order lands under other headers.
                for (int c = 0; keys.hasNext(); c++) {
                    String key = keys.next();
                    if (r == 0) {
                        sheet.addCell(new Label(c, 0, key));
                    }
                    sheet.addCell(new Label(c, r + 1, row.optString(key)));
                }
            }
            book.write();
            book.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        ToastUtil.show(activity, path == null ? "导出失败" : "已导出到" + path);
    }
}
