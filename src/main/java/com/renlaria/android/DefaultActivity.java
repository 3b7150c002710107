package com.renlaria.android;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of MainActivity.
 */
public class DefaultActivity extends AppCompatActivity {
}
