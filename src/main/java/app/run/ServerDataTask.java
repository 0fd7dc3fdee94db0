/*
 * Fetches a URL through ConfigStore for a RunFragment and hands follow-up work to the fragment's
 * main handler. Only mode 0 uses the response: it parses a JSON object whose list entries carry a
 * machine serial, an id and a ts. It pins each entry to a recorded track point near that time,
 * appends it to owner.recordPoints in state 1, and posts MapMarkerTask mode 1 to draw the new
 * markers. Every other mode discards the response and posts an EmptyRunnable.
 * owner.recordScanIndex and owner.lastRecordId carry progress from one mode 0 run to the next.
 */
package app.run;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import config.ConfigStore;
import model.RecordPoint;
import model.TrackPoint;

import java.util.Map;

public final class ServerDataTask implements Runnable {
    public final RunFragment owner;
    public final String url;
    public final int mode;
    
    public ServerDataTask(RunFragment owner, String url, int mode){
        this.mode = mode;
        this.owner = owner;
        this.url = url;
    }
    
    @Override
    public final void run() {
        switch(mode) {  
            // Modes 1 to 5 and the default all behave the same.
            case 2:   
            
                ConfigStore.fetch(url);
                owner.mainHandler.post(new EmptyRunnable()); 
                break;
            case 3:   
            
                ConfigStore.fetch(url);
                owner.mainHandler.post(new EmptyRunnable()); 
                break;
            case 4:   
            
                ConfigStore.fetch(url);
                owner.mainHandler.post(new EmptyRunnable()); 
                break;
            case 5:   
            
                ConfigStore.fetch(url);
                owner.mainHandler.post(new EmptyRunnable()); 
                break;
            case 1:   
            
                ConfigStore.fetch(url);
                owner.mainHandler.post(new EmptyRunnable()); 
                break;
            case 0:   
            
                String resp = ConfigStore.fetch(url);  

                // A null, blank or non-JSON response ends the run without posting anything.
                if (resp == null || resp.trim().isEmpty()) return;
                String jsonStr = resp.trim();
                if (!jsonStr.startsWith("{") && !jsonStr.startsWith("[")) {
                    return;
                } 
                
                Map map;
                try {
                    // A top-level array parses but fails the Map cast; that ClassCastException is
                    // caught here like a parse error.
                    map = (Map) JSON.parse(jsonStr);
                    if (map == null) return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }

                // Without a list the run still posts MapMarkerTask, which draws any points still
                // in state 1.
                JSONArray list = (JSONArray) map.get("list");
                if (list != null) {
                    for (Object e : list) {
                        // Each element must be an object with whole-number id and ts; otherwise
                        // the exception leaves run and nothing is posted.
                        map = (Map) e;
                        String machinesn = (String) map.get("machinesn");
                        // id and ts are read as text or numbers, and a missing key counts as 0.
                        long id = Long.parseLong(String.valueOf(map.getOrDefault("id", "0")));
                        long ts = Long.parseLong(String.valueOf(map.getOrDefault("ts", "0")));

                        TrackPoint match = null;
                        // The scan resumes at recordScanIndex, so entries should arrive in ascending ts
                        // order. Example: with points at 10, 20 and 30 s and ts 25, the 20 s point
                        // matches and recordScanIndex moves to the 30 s index. If no point reaches ts,
                        // recordScanIndex stays unchanged.
                        for (int i = owner.recordScanIndex; i < owner.trackPoints.size(); i++) {
                            TrackPoint trackPoint = owner.trackPoints.get(i);
                            // the pause and resume markers are no places
                            if (trackPoint.latitude.equals("888") || trackPoint.latitude.equals("999")) continue;
                            // time is parsed and divided by 1000 to match the unit of ts; e.g.
                            // "25400" gives 25.
                            long uts = Long.parseLong(trackPoint.time) / 1000L;
                            if (uts < ts) {
                                match = trackPoint;
                            } else {
                                // If the first point checked is already at or past ts, that point
                                // is used rather than none.
                                if (match == null) match = trackPoint;
                                owner.recordScanIndex = i;
                                break;
                            }
                        }

                        // Entries with no track point from recordScanIndex onward are skipped and
                        // do not count toward lastRecordId.
                        if (match != null) {
                            double d2 = 0.0;
                            // A coordinate that does not parse falls back to 0.0 instead of
                            // dropping the entry.
                            try {
                                d2 = Double.parseDouble(match.latitude);
                            } catch (NumberFormatException numberFormatException) {
                                // empty catch block
                            }
                            double d3 = 0.0;
                            try {
                                d3 = Double.parseDouble(match.longitude);
                            } catch (NumberFormatException numberFormatException) {
                                // empty catch block
                            }
                            RecordPoint recordPoint = new RecordPoint();
                            recordPoint.machineSn = machinesn;
                            recordPoint.latitude = d2;
                            recordPoint.longitude = d3;
                            recordPoint.timestamp = ts;
                            // State 1 tells MapMarkerTask to draw this point once and then mark it
                            // 2.
                            recordPoint.state = 1;
                            owner.recordPoints.add(recordPoint);
                            // lastRecordId keeps the largest id seen so far.
                            if (owner.lastRecordId < id) owner.lastRecordId = id;
                        }
                    }
                }

                owner.mainHandler.post(new MapMarkerTask(owner, 1)); 
                
                break;
            default: 
            
                ConfigStore.fetch(url);
                owner.mainHandler.post(new EmptyRunnable()); 
                break;
        }
    } 
}
