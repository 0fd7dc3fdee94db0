/*
 * Login screen that checks a typed username and password against the pwd column of the users
 * table, using the shared MainActivity.dbHelper database. A login click first requires an active
 * network and two non-empty fields. It then shows a progress dialog while it queries. On a match
 * it sets the user's status to "1" and moves to Pedometer; otherwise it shows an error message.
 * The register button opens RegisterActivity.
 */
package com.example.hongqingting;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.hongqingting.util.BaseActivity;

import data.DatabaseHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import net.sqlcipher.database.SQLiteDatabase;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    public TextView forgotPasswordText;
    public EditText usernameField;
    public EditText passwordField;
    public Button loginButton;
    public TextView registerButton;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case  R.id.btn_login:
                ConnectivityManager cm = (ConnectivityManager) getSystemService("connectivity");
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // Login is refused when there is no active network or the network is not
                // available.
                if (networkInfo == null || !networkInfo.isAvailable()) {
                    showMessage(R.string.no_network);
                    return;
                }
                String userName = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                // The username is checked before the password, so with both fields empty only the
                // username message shows.
                if (TextUtils.isEmpty(userName)) {
                    showMessage(R.string.username_empty);
                    return;
                } else if (TextUtils.isEmpty(password)) {
                    showMessage(R.string.password_empty);
                    return;
                } else {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage("正在登陆...");
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    DatabaseHelper db = MainActivity.dbHelper;
                    // MainActivity.dbHelper is static and must be set before any login; getClass()
                    // fails with a NullPointerException right here if it is null.
                    db.getClass();
                    String correctPass = "";
                    try {
                        // The username is bound as a query parameter, and only the first returned
                        // row is read, so duplicate usernames resolve to whichever row the
                        // database returns first.
                        Cursor cursor = db.openReadable().rawQuery("select pwd from users where username = ?", new String[]{userName});
                        if (cursor.moveToNext()) {
                            String correctPass2 = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(0)));
                            correctPass = correctPass2;

                        }
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        e.getMessage();
                    }

                    // MessageDigest.isEqual compares the UTF-8 bytes of both strings and returns
                    // true only when their lengths and all bytes match.
                    if (MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8), correctPass.getBytes(StandardCharsets.UTF_8))) {
                        progressDialog.dismiss();
                        DatabaseHelper db2 = MainActivity.dbHelper;
                        db2.getClass();
                        try {
                            SQLiteDatabase db1 = db2.openWritable();
                            ContentValues values = new ContentValues();
                            values.put("status", "1");
                            // Sets status to "1" on every row with this username; a failure here
                            // is only logged, and the move to Pedometer still happens.
                            db1.update("users", values, "username=?", new String[]{userName});
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            e2.getMessage();
                        }
                        startActivity(new Intent(this,Pedometer.class));
                        // finish removes this screen from the back stack, so Back from Pedometer
                        // does not return to the login form.
                        finish();
                        return;
                    } else {
                        progressDialog.dismiss();
                        showText("用户名或密码错误,请重新输入");
                        return;
                    }
                }
            // Reached only by the register button, since every path through the login case
            // returns.
            case  R.id.btn_register:
                startActivity(new Intent(this, RegisterActivity.class));
                return;
            default:
                return;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        this.usernameField = findViewById(R.id.username);
        this.passwordField = findViewById(R.id.password);
        this.loginButton = findViewById(R.id.btn_login);
        this.registerButton = findViewById(R.id.btn_register);
        this.forgotPasswordText = findViewById(R.id.btn_forget);

        this.loginButton.setOnClickListener(this);
        this.registerButton.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);
        this.forgotPasswordText.setVisibility(8);
    }

}
