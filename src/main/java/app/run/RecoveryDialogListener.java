/*
 * Handles the answer to the unfinished-run dialog: discarding deletes the saved run files, and the
 * other choice rebuilds the fragment's run state from them and restarts the run from the saved
 * elapsed time. Any failure while reading or parsing falls back to deleting the files.
 */
package app.run;

import android.content.DialogInterface;
import android.os.SystemClock;

import app.util.FilePaths;

import com.amap.api.maps.model.LatLng;

import model.TrackPoint;

import org.json.JSONArray;
import org.json.JSONObject;

/** Mode 1 restores the unfinished run from ini.txt, points.txt and track.txt; mode 0 deletes those files. */
public final class RecoveryDialogListener implements DialogInterface.OnClickListener {
    public final RunFragment fragment;
    public final int mode;

    public RecoveryDialogListener(RunFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (mode == 0) {
            fragment.deleteRunFiles();
            return;
        }
        try {
            // The ini object must hold ruleid, eventno, eventname, session, next, fence and
            // elapsed; a missing key throws and leads to the delete fallback.
            JSONObject ini = RunFragment.parseJsonObject(RunFragment.readAndDecodeFile(fragment, FilePaths.getPath(fragment.requireContext(), "ini.txt")));
            fragment.ruleId = ini.getString("ruleid");
            fragment.eventNo = ini.getString("eventno");
            fragment.eventName = ini.getString("eventname");
            RunFragment.lastSessionId = ini.getString("session");
            fragment.nextCheckIndex = ini.getInt("next");
            String fence = ini.getString("fence");
            // An empty fence string means no fence and is stored as null rather than as an empty
            // array.
            fragment.fencePoints = fence.isEmpty() ? null : fence.split(";");
            fragment.checkPoints = RouteChoiceListener.checkPointsOf(new JSONArray(RunFragment.readAndDecodeFile(fragment, FilePaths.getPath(fragment.requireContext(), "points.txt"))));
            fragment.checkPointCount = fragment.checkPoints.size();
            fragment.fenceEnabled = "0";
            fragment.trackPoints = RunFragment.loadTrackPoints(fragment);
            fragment.savedPointCount = fragment.trackPoints.size();
            fragment.routePoints.clear();
            for (TrackPoint point : fragment.trackPoints) {
                // Only points flagged as counted are redrawn on the route line, while trackPoints
                // keeps all of them.
                if (point.counted) {
                    fragment.routePoints.add(new LatLng(Double.parseDouble(point.latitude), Double.parseDouble(point.longitude)));
                }
            }
            // Subtracting the saved elapsed milliseconds backdates the start: a saved 90000 passes
            // a start instant 90 seconds in the past.
            fragment.startRun(SystemClock.elapsedRealtime() - ini.getLong("elapsed"));
        } catch (Exception e) {
            e.printStackTrace();
            fragment.deleteRunFiles();
        }
    }
}
