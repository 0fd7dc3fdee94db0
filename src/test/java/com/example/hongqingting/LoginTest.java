/*
 * Tests local accounts: registering through RegisterActivity's date pickers and form, logging in
 * from LoginActivity, and the message shown for each wrong input. Each test gives
 * MainActivity.dbHelper a new DatabaseHelper, and the tests read the users table back through it.
 * pickDate and login drive the UI as a user would and idle the main looper, so dialogs and toasts
 * have landed before anything is checked.
 */
package com.example.hongqingting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import data.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void open() {
        MainActivity.dbHelper = new DatabaseHelper(app);
    }

    /**
     * month is zero-based, as DatePickerDialog expects: (2024, 2, 1) is shown as 2024-03-01 and
     * (2024, 11, 31) as 2024-12-31.
     */
    static void pickDate(EditText field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        // The positive button writes the chosen date into the field; idling runs the handling the
        // button posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    String login(LoginActivity login, String name, String password) {
        login.usernameField.setText(name);
        login.passwordField.setText(password);
        login.loginButton.performClick();
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void registeredUserLogsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.registerButton.performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        pickDate(register.startDateField, 2024, 2, 1);
        pickDate(register.endDateField, 2024, 11, 31);
        assertEquals("2024-03-01", register.startDateField.getText().toString());
        assertEquals("2024-12-31", register.endDateField.getText().toString());
        register.nameField.setText("lily");
        register.passwordField.setText("pw1");
        register.findViewById(com.example.hongqingting.lmx.R.id.loginbtn).performClick();
        assertTrue(register.isFinishing());

        login(login, "lily", "pw1");
        assertEquals(Pedometer.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A successful login leaves status "1" on the user's row, and the start date chosen at
        // registration is stored in the same form the field shows.
        Cursor c = MainActivity.dbHelper.openReadable().rawQuery("select status, startdate from users where username = ?", new String[]{"lily"});
        assertTrue(c.moveToFirst());
        assertEquals("1", c.getString(0));
        assertEquals("2024-03-01", c.getString(1));
        c.close();
    }

    @Test
    public void eachWrongInputHasItsMessage() {
        // The user is saved directly, so this test exercises only the login screen.
        MainActivity.dbHelper.saveLogin("lily", "pw1", "", "", "", "", "0");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The expected messages come from the app's string resources. The checks run in order: an
        // empty name, an empty password, then a wrong password.
        assertEquals(login.getString(2131821241), login(login, "", "pw1"));
        assertEquals(login.getString(2131821240), login(login, "lily", ""));
        assertEquals("用户名或密码错误,请重新输入", login(login, "lily", "bad"));
        // With no active network, even the right name and password get the no-network message, and
        // no screen is started.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(login.getString(2131821040), login(login, "lily", "pw1"));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
