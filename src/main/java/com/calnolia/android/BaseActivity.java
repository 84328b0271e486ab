package com.calnolia.android;

import android.support.v7.app.AppCompatActivity;

/**
 * Common parent of the app's action-bar activities.
 */
public class BaseActivity extends AppCompatActivity {
}
