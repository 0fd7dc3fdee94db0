package app.run;

import android.content.DialogInterface;

import com.example.hongqingting.MainActivity;

/** Confirm button of the "clear all exercise data" warning: deletes every stored run and its track. */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public ConfirmClickListener(int action, Object source) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.dbHelper.getDatabase().execSQL("delete from rundata");
        MainActivity.dbHelper.getDatabase().execSQL("delete from tracks");
    }
}
