/*
 * Shows a date dialog preset to today and writes the chosen date into a form field; onClick fills
 * the start date, while the static pickDate takes any field, so other listeners can reuse it.
 */
package app.run;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.EditText;

import com.example.hongqingting.RegisterActivity;

import java.util.Calendar;

/** Opens a date picker for the register form's start date; also serves the end date. */
public final class DatePickListener implements View.OnClickListener {
    public final RegisterActivity activity;

    public DatePickListener(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        pickDate(activity, activity.startDateField);
    }

    public static void pickDate(RegisterActivity activity, EditText field) {
        Calendar c = Calendar.getInstance();
        // The dialog's month is zero-based, so m + 1 is written: month index 2 and day 5 become
        // "-03-05".
        new DatePickerDialog(activity, (picker, y, m, d) -> field.setText(String.format("%d-%02d-%02d", y, m + 1, d)),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }
}
