package app.run;

import android.content.DialogInterface;
import android.os.SystemClock;

import com.example.hongqingting.MainActivity;

import model.CheckPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Starts the run of the chosen plan row "ruleid,eventname,atttype" with the checkpoints and fence
 * of the plan's area, stored as the downloadArea entry under the setting "area_<areaid>".
 */
public final class RouteChoiceListener implements DialogInterface.OnClickListener {
    public final RunFragment fragment;
    public final ArrayList planRows;

    public RouteChoiceListener(RunFragment fragment, ArrayList planRows, String time, String weekday) {
        this.fragment = fragment;
        this.planRows = planRows;
    }

    public static ArrayList checkPointsOf(JSONArray list) throws JSONException {
        ArrayList points = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            CheckPoint point = new CheckPoint();
            point.id = item.optString("id");
            point.position = item.optString("position");
            point.radius = item.optString("radius");
            point.type = item.optString("type");
            point.enabled = item.optString("enabled");
            point.passed = item.optString("passed", "0");
            point.description = item.optString("description");
            points.add(point);
        }
        return points;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        RunFragment f = fragment;
        String[] plan = ((String) planRows.get(which)).split(",");
        f.ruleId = plan[0];
        f.eventName = plan[1];
        f.eventNo = MainActivity.dbHelper.getMappedEventNo(plan[0]);
        f.checkPoints = new ArrayList();
        f.fencePoints = null;
        try {
            String areaId = MainActivity.dbHelper.queryText("select areaid from plan where ruleid = ?", plan[0]);
            JSONObject area = RunFragment.parseJsonObject(MainActivity.dbHelper.getValue("area_" + areaId));
            if (area != null) {
                f.checkPoints = checkPointsOf(area.getJSONArray("points"));
                if (!area.optString("fence").isEmpty()) {
                    f.fencePoints = area.optString("fence").split(";");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        f.checkPointCount = f.checkPoints.size();
        f.nextCheckIndex = 1;
        f.stopIds.clear();
        for (Object point : f.checkPoints) {
            if ("2".equals(((CheckPoint) point).type)) {
                f.stopIds.add(((CheckPoint) point).id);
            }
        }
        f.fenceEnabled = "0";
        f.trackPoints.clear();
        f.routePoints.clear();
        f.savedPointCount = 0;
        f.fixCount = 0;
        f.lastLocation = null;
        RunFragment.lastSessionId = RunFragment.currentTimestamp();
        f.startRun(SystemClock.elapsedRealtime());
    }
}
