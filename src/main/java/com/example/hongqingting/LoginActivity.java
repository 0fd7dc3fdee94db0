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
            case  2131230857:
                ConnectivityManager cm = (ConnectivityManager) getSystemService("connectivity");
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo == null || !networkInfo.isAvailable()) {
                    showMessage( 2131821040);
                    return;
                }
                String userName = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                if (TextUtils.isEmpty(userName)) {
                    showMessage( 2131821241);
                    return;
                } else if (TextUtils.isEmpty(password)) {
                    showMessage( 2131821240);
                    return;
                } else {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage("正在登陆...");
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    DatabaseHelper db = MainActivity.dbHelper;
                    db.getClass();
                    String correctPass = "";
                    try {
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

                    if (MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8), correctPass.getBytes(StandardCharsets.UTF_8))) {
                        progressDialog.dismiss();
                        DatabaseHelper db2 = MainActivity.dbHelper;
                        db2.getClass();
                        try {
                            SQLiteDatabase db1 = db2.openWritable();
                            ContentValues values = new ContentValues();
                            values.put("status", "1");
                            db1.update("users", values, "username=?", new String[]{userName});
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            e2.getMessage();
                        }
                        startActivity(new Intent(this,Pedometer.class));
                        finish();
                        return;
                    } else {
                        progressDialog.dismiss();
                        showText("用户名或密码错误,请重新输入");
                        return;
                    }
                }
            case  2131230868:
                startActivity(new Intent(this, RegisterActivity.class));
                return;
            default:
                return;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( 2131427368);
        this.usernameField = (EditText) findViewById( 2131231092);
        this.passwordField = (EditText) findViewById( 2131231084);
        this.loginButton = (Button) findViewById( 2131230857);
        this.registerButton = (TextView) findViewById( 2131230868);
        this.forgotPasswordText = (TextView) findViewById( 2131230869);

        this.loginButton.setOnClickListener(this);
        this.registerButton.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);
        this.forgotPasswordText.setVisibility(8);
    }

}
