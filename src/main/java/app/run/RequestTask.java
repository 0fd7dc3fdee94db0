/*
 * One Runnable type serves three timed jobs on a RunFragment, chosen by mode. Modes 1 and 2 repost
 * themselves only while the fragment's attendanceTask or relocateTask still holds this same
 * instance, so replacing or clearing that field ends the loop after the next run.
 */
package app.run;

/**
 * Mode 0 releases the idle map listener once the tab stays paused without a run. Mode 1 polls the
 * school relay's passes (url_getattrec) every attendanceInterval seconds. Mode 2 asks the providers
 * again when no fix was accepted for timeoutSeconds.
 */
public final class RequestTask implements Runnable {
    public final RunFragment fragment;
    public final int mode;

    public RequestTask(RunFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                if (!fragment.isRunning && fragment.locationManager != null) {
                    fragment.locationManager.removeUpdates(fragment.positionListener);
                }
                break;
            case 1:
                if (!fragment.attendanceUrl.isEmpty()) {
                    // The poll URL extends attendanceUrl with the route location key, student
                    // number and last record id, and the request runs on a new thread, off the
                    // main thread.
                    String url = fragment.attendanceUrl + "&location=" + fragment.routeLocationKey + "&stuno=" + fragment.studentNumber + "&id=" + fragment.lastRecordId;
                    new Thread(new ServerDataTask(fragment, url, 0)).start();
                }
                if (fragment.attendanceTask == this) {
                    fragment.mainHandler.postDelayed(this, fragment.attendanceInterval * 1000L);
                }
                break;
            default:
                // Providers are requested again when there is no fix yet or the last fix is older
                // than timeoutSeconds; with a 30 s timeout, a fix 31 s old qualifies.
                if (fragment.isRunning && (fragment.lastLocation == null || System.currentTimeMillis() - fragment.lastLocation.getTime() > fragment.timeoutSeconds * 1000L)) {
                    fragment.locationManager.requestLocationUpdates("gps", 3000L, 0.0F, fragment.gpsListener);
                    fragment.locationManager.requestLocationUpdates("network", 3000L, 0.0F, fragment.networkListener);
                }
                if (fragment.relocateTask == this) {
                    fragment.mainHandler.postDelayed(this, fragment.timeoutSeconds * 1000L);
                }
                break;
        }
    }
}
