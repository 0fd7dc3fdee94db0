/*
 * Sets up the registration form. onCreate binds seven text fields to public fields. It attaches a
 * date picker to the start date field, RegisterClickListener code 0 to the end date field, and
 * code 1 to the loginbtn button.
 */
package com.example.hongqingting;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.example.hongqingting.util.BaseActivity;

import app.run.DatePickListener;
import app.run.RegisterClickListener;

public class RegisterActivity extends BaseActivity {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Refers to this same instance and is set in onCreate.
     */
    public RegisterActivity activity;
    public EditText endDateField;
    public EditText passwordField;
    public EditText nameField;
    public EditText phoneField;
    public EditText remarkField;
    public EditText startDateField;
    public EditText emailField;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(com.example.hongqingting.lmx.R.layout.activity_register);
        this.activity = this;
        this.nameField = (EditText) findViewById(com.example.hongqingting.lmx.R.id.name);
        this.phoneField = (EditText) findViewById(com.example.hongqingting.lmx.R.id.phone);
        this.emailField = (EditText) findViewById(com.example.hongqingting.lmx.R.id.email);
        this.endDateField = (EditText) findViewById(com.example.hongqingting.lmx.R.id.endDate);
        this.startDateField = (EditText) findViewById(com.example.hongqingting.lmx.R.id.startDate);
        this.passwordField = (EditText) findViewById(com.example.hongqingting.lmx.R.id.password);
        this.remarkField = (EditText) findViewById(com.example.hongqingting.lmx.R.id.remark);
        this.startDateField.setOnClickListener(new DatePickListener(this));
        // The end date uses RegisterClickListener with code 0 rather than DatePickListener, and
        // the submit button uses code 1 of the same class.
        this.endDateField.setOnClickListener(new RegisterClickListener(this, 0));
        ((Button) findViewById(com.example.hongqingting.lmx.R.id.loginbtn)).setOnClickListener(new RegisterClickListener(this, 1));
    }
}
