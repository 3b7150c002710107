package com.renlaria.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.renlaria.android.ui.Fonts;

/**
 * Opened for search id 0: the account has no search left and needs a package.
 */
public class PleaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        TextView message = (TextView) findViewById(R.id.message);
        message.setTypeface(Fonts.getRobotoCondensed(this));
        message.setText(R.string.please_message);
    }
}
