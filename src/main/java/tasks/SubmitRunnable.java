/*
 * Runs once a run has ended and reads its state from the fragment and RunFragment's static session
 * fields. It first writes the run row, then fills that row's pathseq and ruleid by matching the
 * same begin and end times. Next it stores the route as encoded text, and finally hands file
 * deletion to the fragment's main handler.
 */
package tasks;

import app.run.RunFragment;
import app.util.Base64Coder;
import app.util.ToastUtil;

import com.amap.api.maps.model.LatLng;
import com.example.hongqingting.MainActivity;
import com.example.hongqingting.Pedometer;

import data.DatabaseHelper;
import model.TrackPoint;

/**
 * Saves a finished run for the run list: the rundata row (pointstatus "1" when every checkpoint
 * was reached, pathseq the reached checkpoint ids in order) and its counted track, then deletes
 * the run files.
 */
public final class SubmitRunnable implements Runnable {
    public final RunFragment fragment;
    public final String distance;
    public final String duration;

    public SubmitRunnable(RunFragment fragment, String distance, String duration, int mode) {
        this.fragment = fragment;
        this.distance = distance;
        this.duration = duration;
    }

    @Override
    public final void run() {
        String begin = RunFragment.lastSessionId;
        String end = RunFragment.stopTimestamp;
        // Points without a pointId are skipped; ids "1" then "2" give "1,2".
        StringBuilder pathSeq = new StringBuilder();
        for (TrackPoint point : fragment.trackPoints) {
            if (!point.pointId.isEmpty()) {
                pathSeq.append(pathSeq.length() > 0 ? "," : "").append(point.pointId);
            }
        }
        DatabaseHelper db = MainActivity.dbHelper;
        // With 2 checkpoints, nextCheckIndex reaches 3 once both are passed, which is above the
        // count and gives "1".
        db.saveRun(begin, end, distance, duration, fragment.eventNo, fragment.nextCheckIndex > fragment.checkPointCount ? "1" : "0");
        // This update relies on saveRun having just inserted a row with exactly these begin and
        // end values.
        db.getDatabase().execSQL("update rundata set pathseq = ?, ruleid = ? where begintime = ? and endtime = ?",
                new Object[]{pathSeq.toString(), fragment.ruleId, begin, end});
        StringBuilder track = new StringBuilder();
        // Each route point becomes lat|lng plus a comma, e.g. 39.9|116.4,39.91|116.4, before the
        // last comma is cut and the text Base64-encoded.
        for (Object point : fragment.routePoints) {
            track.append(((LatLng) point).latitude).append("|").append(((LatLng) point).longitude).append(",");
        }
        // An empty route stores no track row.
        if (track.length() > 0) {
            db.saveTrack(begin, end, Base64Coder.encode(track.substring(0, track.length() - 1)));
        }
        // Deletion is posted to the fragment's handler instead of running on this thread.
        fragment.mainHandler.post(fragment::deleteRunFiles);
        ToastUtil.show(Pedometer.currentActivity, "您的跑步记录已经保存,请到我的界面进行上传");
    }
}
