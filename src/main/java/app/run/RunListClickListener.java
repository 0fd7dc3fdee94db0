/*
 * Click handler for RunListActivity buttons: action 0 closes the activity, and any other action
 * uploads the run records and then the photos.
 */
package app.run;

import android.view.View;

import com.example.hongqingting.RunListActivity;

public final class RunListClickListener implements View.OnClickListener {
        public final int action;
        public final RunListActivity activity;

    public RunListClickListener(RunListActivity activity, int action) {  
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {  
        switch (action) {
            case 0:
                activity.finish();  
                break;
            default:
                // An exception from either upload is printed and dropped; if the records fail, the
                // photo upload is skipped.
                try { 
                    activity.uploadRunRecords();
                    RunListActivity.uploadPhotos();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } 
                break;
        }
    } 
}
