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
        RunFragment f = fragment;
        switch (mode) {
            case 0:
                if (!f.isRunning && f.locationManager != null) {
                    f.locationManager.removeUpdates(f.positionListener);
                }
                break;
            case 1:
                if (!f.attendanceUrl.isEmpty()) {
                    String url = f.attendanceUrl + "&location=" + f.routeLocationKey + "&stuno=" + f.studentNumber + "&id=" + f.lastRecordId;
                    new Thread(new ServerDataTask(f, url, 0)).start();
                }
                if (f.attendanceTask == this) {
                    f.mainHandler.postDelayed(this, f.attendanceInterval * 1000L);
                }
                break;
            default:
                if (f.isRunning && (f.lastLocation == null || System.currentTimeMillis() - f.lastLocation.getTime() > f.timeoutSeconds * 1000L)) {
                    f.locationManager.requestLocationUpdates("gps", 3000L, 0.0F, f.gpsListener);
                    f.locationManager.requestLocationUpdates("network", 3000L, 0.0F, f.networkListener);
                }
                if (f.relocateTask == this) {
                    f.mainHandler.postDelayed(this, f.timeoutSeconds * 1000L);
                }
                break;
        }
    }
}
