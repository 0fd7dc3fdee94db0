package com.example.hongqingting.util;

import androidx.fragment.app.FragmentActivity;

/** Base of the main tab screen. */
public class BaseToActivity extends FragmentActivity {
}
