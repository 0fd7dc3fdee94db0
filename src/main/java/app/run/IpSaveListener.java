/*
 * When the dialog's button is pressed, saves the text of the given EditText, trimmed of
 * surrounding whitespace, as the IP in MainActivity.dbHelper.
 */
package app.run;

import android.content.DialogInterface;
import android.widget.EditText;

import com.example.hongqingting.MainActivity;

import data.DatabaseHelper;

public final class IpSaveListener implements DialogInterface.OnClickListener {
    public final int action;
    public final EditText input;

    public IpSaveListener(EditText input, int action) {
        this.action = action;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Both branches do the same work, so codes 0 and 1 behave alike. Blank input is stored as
        // an empty string rather than rejected.
        switch (action) {
            case 0:
                String text = input.getText().toString();
                String trimmed = text.trim();
                DatabaseHelper dbHelper = MainActivity.dbHelper;
                dbHelper.setIp(trimmed);
                return;
            default:
                String text1 = input.getText().toString();
                String trimmed1 = text1.trim();
                DatabaseHelper dbHelper1 = MainActivity.dbHelper;
                dbHelper1.setIp(trimmed1);
                return;
        }
    }
}
