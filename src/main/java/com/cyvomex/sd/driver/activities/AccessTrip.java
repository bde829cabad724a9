/*
 * Fills the offer screen from the stored order JSON, then leaves it by one of two buttons. Each
 * button writes the Page preference before starting the next activity and finishing this one.
 * Accepting sets Page to 1. Rejecting sets Page to 0 and sets startThread1 and watingTrip back to
 * true. Back is swallowed, so these buttons are the only exits.
 */
package com.cyvomex.sd.driver.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvomex.sd.driver.R;

import org.json.JSONObject;

/**
 * The order the server offered, read from the "ListOrder" preference that GetTripNew stored. The
 * driver accepts it (on to AccessTime) or rejects it (back to MainActivity, waiting again).
 */
public class AccessTrip extends AppCompatActivity {

    Context mContext;
    TextView CustomerName, LocationNameBegin, LocationNameEnd, Temp1, Price;
    Button AccessOk, NoTrip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_trip);
        mContext = this;
        // The orientation stays as it is while the offer is shown, and the layout is mirrored
        // right to left where supported.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        forceRTLIfSupported();

        CustomerName = (TextView) findViewById(R.id.CustomerName);
        LocationNameBegin = (TextView) findViewById(R.id.LocationNameBegin);
        LocationNameEnd = (TextView) findViewById(R.id.LocationNameEnd);
        Temp1 = (TextView) findViewById(R.id.Temp1);
        Price = (TextView) findViewById(R.id.Price);
        AccessOk = (Button) findViewById(R.id.AccessOk);
        NoTrip = (Button) findViewById(R.id.NoTrip);

        // An empty ListOrder, which is what an unset key reads as, or any missing field throws.
        // Fields set before the failure keep their text, and the rest keep their layout defaults.
        try {
            JSONObject jsonObject = new JSONObject(loadLocale("ListOrder"));
            CustomerName.setText(jsonObject.getString("CustomerName"));
            LocationNameBegin.setText(jsonObject.getString("LocationNameBegin"));
            // "NULL" marks an order with no destination.
            if (jsonObject.getString("LocationNameEnd").equals("NULL")) {
                LocationNameEnd.setVisibility(View.GONE);
                Temp1.setVisibility(View.GONE);
            } else {
                LocationNameEnd.setText(jsonObject.getString("LocationNameEnd"));
            }
            // Price is read as a double, so a stored 25 shows as "25.0 SDG ".
            Price.setText(jsonObject.getDouble("Price") + " SDG ");
        } catch (Exception e) {
        }

        AccessOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Page 1 is stored before AccessTime starts. finish() removes this screen so it
                // cannot be returned to.
                saveLocale("Page", "1");
                startActivity(new Intent(mContext, AccessTime.class));
                finish();
            }
        });

        NoTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLocale("Page", "0");
                saveLocale("startThread1", "true");
                saveLocale("watingTrip", "true");
                startActivity(new Intent(mContext, MainActivity.class));
                finish();
            }
        });
    }

    /**
     * Each key is kept in its own preferences file named after the key. commit() writes
     * synchronously, so the next activity reads the new value.
     */
    public void saveLocale(String key, String val) {
        SharedPreferences prefs = getSharedPreferences(key, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        editor.commit();
    }

    /**
     * A key never written reads as an empty string.
     */
    public String loadLocale(String key) {
        SharedPreferences prefs = getSharedPreferences(key, MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    /**
     * Back does nothing here, which leaves the two buttons as the only way off the screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * On API 17 and up the whole window is laid out right to left; older versions keep the default
     * direction.
     */
    @TargetApi(17)
    private void forceRTLIfSupported() {
        if (Build.VERSION.SDK_INT >= 17) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }
}
