/*
 * Gives the app's screens shortcuts for starting another activity and for showing short toasts.
 * The toasts go through ToastUtil, so these methods may be called from any thread.
 */
package com.example.hongqingting.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.util.ToastUtil;

/** Base of the app's screens: opening screens and short messages. */
public class BaseActivity extends AppCompatActivity {
    public Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is null until onCreate runs, so subclasses must not read it earlier.
        context = this;
    }

    public void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void showMessage(int resId) {
        ToastUtil.show(this, getString(resId));
    }

    public void showMessage(String text) {
        ToastUtil.show(this, text);
    }

    public void showText(String text) {
        ToastUtil.show(this, text);
    }
}
