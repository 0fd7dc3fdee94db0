/*
 * Handles a pick in the plan list dialog. The tapped index selects a plan row, and the plan's area
 * setting supplies checkpoints and fence. Every per-run counter and list is then reset, and the
 * run starts with a new session id. checkPointsOf is shared with the recovery path, which rebuilds
 * checkpoints from saved JSON.
 */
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

    /**
     * Builds one CheckPoint per JSON object, and optString turns a missing key into an empty
     * string, except passed, which defaults to "0"; an element that is not an object throws.
     */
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
        // Only the first two comma fields are used; a row with fewer than two fields throws.
        String[] plan = ((String) planRows.get(which)).split(",");
        fragment.ruleId = plan[0];
        fragment.eventName = plan[1];
        fragment.eventNo = MainActivity.dbHelper.getMappedEventNo(plan[0]);
        // Checkpoints and fence are cleared first, so a missing area setting or a JSON error
        // starts the run with none.
        fragment.checkPoints = new ArrayList();
        fragment.fencePoints = null;
        try {
            String areaId = MainActivity.dbHelper.queryText("select areaid from plan where ruleid = ?", plan[0]);
            JSONObject area = RunFragment.parseJsonObject(MainActivity.dbHelper.getValue("area_" + areaId));
            if (area != null) {
                fragment.checkPoints = checkPointsOf(area.getJSONArray("points"));
                if (!area.optString("fence").isEmpty()) {
                    fragment.fencePoints = area.optString("fence").split(";");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fragment.checkPointCount = fragment.checkPoints.size();
        fragment.nextCheckIndex = 1;
        fragment.stopIds.clear();
        // Only checkpoints of type "2" contribute their ids to stopIds; other types are left out.
        for (Object point : fragment.checkPoints) {
            if ("2".equals(((CheckPoint) point).type)) {
                fragment.stopIds.add(((CheckPoint) point).id);
            }
        }
        fragment.fenceEnabled = "0";
        fragment.trackPoints.clear();
        fragment.routePoints.clear();
        fragment.savedPointCount = 0;
        fragment.fixCount = 0;
        fragment.lastLocation = null;
        // A fresh session id from the current timestamp sets this run apart from any earlier
        // session.
        RunFragment.lastSessionId = RunFragment.currentTimestamp();
        // The run clock starts at the current elapsed time, while the recovery path backdates it
        // by the saved elapsed time.
        fragment.startRun(SystemClock.elapsedRealtime());
    }
}
