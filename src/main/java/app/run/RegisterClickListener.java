/*
 * Handles the register form's buttons. Code 0 reuses the shared date dialog for the end date
 * field. Any other code turns the form into one new users row, shows a success message and closes
 * the activity.
 */
package app.run;

import android.content.ContentValues;
import android.view.View;

import com.example.hongqingting.MainActivity;
import com.example.hongqingting.RegisterActivity;

/** Code 0 picks the register form's end date; code 1 saves the new user and closes the form. */
public final class RegisterClickListener implements View.OnClickListener {
    public final RegisterActivity activity;
    public final int code;

    public RegisterClickListener(RegisterActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public final void onClick(View view) {
        if (code == 0) {
            DatePickListener.pickDate(activity, activity.endDateField);
            return;
        }
        // Keys here must match the users table's column names; each value is the field's raw text,
        // so empty fields are stored as empty strings.
        ContentValues values = new ContentValues();
        values.put("username", activity.nameField.getText().toString());
        values.put("pwd", activity.passwordField.getText().toString());
        values.put("phone", activity.phoneField.getText().toString());
        values.put("email", activity.emailField.getText().toString());
        values.put("startdate", activity.startDateField.getText().toString());
        values.put("enddate", activity.endDateField.getText().toString());
        values.put("remark", activity.remarkField.getText().toString());
        values.put("status", "0");
        MainActivity.dbHelper.openWritable().insert("users", null, values);
        activity.showText("注册成功");
        activity.finish();
    }
}
