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
        RunFragment f = fragment;
        if (mode == 0) {
            f.deleteRunFiles();
            return;
        }
        try {
            JSONObject ini = RunFragment.parseJsonObject(RunFragment.readAndDecodeFile(f, FilePaths.getPath(f.requireContext(), "ini.txt")));
            f.ruleId = ini.getString("ruleid");
            f.eventNo = ini.getString("eventno");
            f.eventName = ini.getString("eventname");
            RunFragment.lastSessionId = ini.getString("session");
            f.nextCheckIndex = ini.getInt("next");
            String fence = ini.getString("fence");
            f.fencePoints = fence.isEmpty() ? null : fence.split(";");
            f.checkPoints = RouteChoiceListener.checkPointsOf(new JSONArray(RunFragment.readAndDecodeFile(f, FilePaths.getPath(f.requireContext(), "points.txt"))));
            f.checkPointCount = f.checkPoints.size();
            f.fenceEnabled = "0";
            f.trackPoints = RunFragment.loadTrackPoints(f);
            f.savedPointCount = f.trackPoints.size();
            f.routePoints.clear();
            for (TrackPoint point : f.trackPoints) {
                if (point.counted) {
                    f.routePoints.add(new LatLng(Double.parseDouble(point.latitude), Double.parseDouble(point.longitude)));
                }
            }
            f.startRun(SystemClock.elapsedRealtime() - ini.getLong("elapsed"));
        } catch (Exception e) {
            e.printStackTrace();
            f.deleteRunFiles();
        }
    }
}
