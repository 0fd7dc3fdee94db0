/*
 * Handles a click on the battery-optimization dialog of a RunFragment: mode 0 asks the system to
 * exempt this app's package from battery optimization, and any other mode records that the user
 * refused.
 */
package app.run;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class BatteryOptimizationClickListener implements DialogInterface.OnClickListener { 

    public final int mode;
    public final RunFragment owner;
    
    public BatteryOptimizationClickListener(RunFragment owner, int mode){
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {   
        switch(mode) { 
            default:  
                // The refusal flag goes to a private preferences file; apply() writes it
                // asynchronously, so the click does not wait on disk.
                SharedPreferences sharedPref = owner.requireContext().getSharedPreferences("battery_optimization_prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("user_denied_battery_optimization", true);
                editor.apply();
                break; 
            case 0:   
                 
                // Any exception while building or starting the request is swallowed, so the dialog
                // simply closes.
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS); 
                    intent.setData(Uri.parse("package:" + owner.getActivity().getPackageName()));
                    owner.startActivity(intent);
                } catch (Exception e){  
                }
                break;
        }
    }

}
