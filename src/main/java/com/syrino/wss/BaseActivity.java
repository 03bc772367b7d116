/*
 * Base activity offering subclasses a static SharedPreferences handle, never assigned here, and
 * two string keys.
 */
package com.syrino.wss;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    public static SharedPreferences saveState;
    public static final String MODE = "mode";
    public static final String BUSINESS = "business";
}
