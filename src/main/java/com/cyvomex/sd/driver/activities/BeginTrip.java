/*
 * Runs the pickup stage on top of TripScreen, built with page "3" and timer flag cancelTimer1.
 * onCreate fills the customer and pickup names from the stored order and starts the waiting
 * counter. Start posts status 4 through UpDateStatus, and only on a "1" reply resets the flags and
 * counters the next stage reads before opening EndTrip. Cancel posts to CancelTrips.php. Position
 * messages go out through a new UpDateLocation3 for each send.
 */
package com.cyvomex.sd.driver.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.cyvomex.sd.driver.Connections.UpDataLocationThree;
import com.cyvomex.sd.driver.Connections.UpDateLocation3;
import com.cyvomex.sd.driver.R;
import com.cyvomex.sd.driver.assisstent.WatingAccessTime;

import java.util.HashMap;
import java.util.Map;

/**
 * Page 3: the driver waits at the pickup. WatingAccessTime counts the waiting minutes; after five
 * of them ("timeCancel") the driver may cancel. The start button tells the server the trip began
 * and opens EndTrip.
 */
public class BeginTrip extends TripScreen {

    TextView CustomerName1, LocationNameBegin;
    Button Start, CancelTrip1;

    public UpDataLocationThree upDataLocationThree;
    public UpDateLocation3 upDateLocation3;
    /**
     * Static, so every instance shares it. The shown code only ever sets it to true, on each send
     * and each reply.
     */
    public static boolean threadRun3;

    /**
     * Page "3" builds this stage's keys (UpDateLocation3, startThread3, Location3), and
     * cancelTimer1 is the flag backToMain raises to stop the waiting counter.
     */
    public BeginTrip() {
        super("3", "cancelTimer1");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.layout.activity_begin_trip);
        CustomerName1 = (TextView) findViewById(R.id.CustomerName1);
        LocationNameBegin = (TextView) findViewById(R.id.LocationNameBegin);
        Start = (Button) findViewById(R.id.Start);
        CancelTrip1 = (Button) findViewById(R.id.CancelTrip1);
        // optString yields empty text when ListOrder did not parse or lacks the field, so the
        // labels go blank instead of throwing.
        CustomerName1.setText(order.optString("CustomerName"));
        LocationNameBegin.setText(order.optString("LocationNameBegin"));

        upDataLocationThree = new UpDataLocationThree(BeginTrip.this);
        // Counts the waiting time into CounterTime1/CounterTime2 until cancelTimer1 is "true".
        startService(new Intent(mContext, WatingAccessTime.class));

        Start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpDateStatus("4", new Runnable() {
                    @Override
                    public void run() {
                        // This runs only after the server answered "1". Page 4 and startThread4
                        // let EndTrip start its own uploads. cancelTimer1 stops this stage's
                        // counter, while cancelTimer2 false lets the trip counter run.
                        // CounterTime3, CounterTime4 and Distance start from zero, and Location3
                        // stop ends this page's upload timer at its next tick.
                        saveLocale("Page", "4");
                        saveLocale("startThread4", "true");
                        saveLocale("cancelTimer1", "true");
                        saveLocale("cancelTimer2", "false");
                        saveLocale("CounterTime3", "0");
                        saveLocale("CounterTime4", "0");
                        saveLocale("Distance", "0");
                        saveLocale("Location3", "stop");
                        startActivity(new Intent(mContext, EndTrip.class));
                        finish();
                    }
                });
            }
        });

        CancelTrip1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until timeCancel reads exactly "true", the button only shows the wait notice.
                if (loadLocale("timeCancel").equals("true")) {
                    CancelTrips();
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.wait_cancel), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * The driver's cancellation after the waiting time ran out: typeTrip "2".
     */
    public void CancelTrips() {
        Map<String, String> params = new HashMap<>();
        params.put("OrderID", loadLocale("OrderID"));
        params.put("DriverID", loadLocale("DriverID"));
        params.put("typeTrip", "2");
        post("CancelTrips.php", params, R.string.MapsOrdercancel, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any reply other than "-1" counts as done and returns to MainActivity with no
                // cancel notice. "-1" offers a retry that posts the same cancellation again.
                if (!response.equals("-1")) {
                    backToMain(null);
                } else {
                    showRetry(new Runnable() {
                        @Override
                        public void run() {
                            CancelTrips();
                        }
                    });
                }
            }
        });
    }

    /**
     * Throws when the order lacks pickup coordinates; onMapReady then logs it and shows no marker.
     */
    @Override
    LatLng markerPosition() throws Exception {
        return new LatLng(order.getDouble("LatitudeBegin"), order.getDouble("LongitudeBegin"));
    }

    @Override
    int markerIcon() {
        return R.drawable.location2;
    }

    /**
     * A fresh UpDateLocation3 is made for every message and given this screen as beginTrip before
     * it loads.
     */
    @Override
    void sendLocation(String message) {
        threadRun3 = true;
        upDateLocation3 = new UpDateLocation3(mContext);
        upDateLocation3.beginTrip = this;
        upDateLocation3.loadDataFromServer(message);
    }

    /**
     * Only sets the shared flag again; the reply text itself is not used.
     */
    public void resultLocation(String result) {
        threadRun3 = true;
    }

    /**
     * The reply is decrypted and logged by logResult and goes no further.
     */
    public void ResultUpDateLocation3(String result) {
        logResult(result);
    }
}
