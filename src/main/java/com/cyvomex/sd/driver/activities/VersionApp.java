/*
 * Shows a screen whose one button opens the link saved under the "UpDateDriver" preference in
 * whatever app can view it. loadLocale supplies that link at tap time, so a value saved while the
 * screen is open is still used, and back only closes this screen.
 */
package com.cyvomex.sd.driver.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.cyvomex.sd.driver.R;

/**
 * Opened by Begin when the server's app version differs from the installed one. The button opens
 * the update link that Begin stored under "UpDateDriver".
 */
public class VersionApp extends AppCompatActivity {
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_app);
        mContext = this;
        Button UpDate = (Button) findViewById(R.id.UpDate);
        UpDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(loadLocale("UpDateDriver")));
                // resolveActivity returns null when no installed app handles the link; the tap
                // then does nothing instead of startActivity throwing ActivityNotFoundException.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Each key is kept in its own preferences file named after the key, the same layout the tests'
     * pref helpers read and write; an unset key gives "".
     */
    public String loadLocale(String key) {
        SharedPreferences prefs = getSharedPreferences(key, MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
