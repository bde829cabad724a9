package com.cyvomex.sd.driver.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.cyvomex.sd.driver.Connections.UpDataLocationFor;
import com.cyvomex.sd.driver.Connections.UpDateLocation4;
import com.cyvomex.sd.driver.R;
import com.cyvomex.sd.driver.assisstent.EndTime;

import java.util.Locale;

/**
 * Page 4: the trip itself. EndTime counts its time; each new position adds the metres driven to
 * "Distance". The end button prices the trip (order Cost + CostKm per km), tells the server it
 * ended and opens PaymentTrip.
 */
public class EndTrip extends TripScreen {

    TextView CustomerName1, LocationNameEnd;
    Button End;
    // The last position this screen measured from; it starts at the stored one, where the trip began.
    Location last;

    public UpDataLocationFor upDataLocationFor;
    public UpDateLocation4 upDateLocation4;
    public static boolean threadRun4;

    public EndTrip() {
        super("4", "cancelTimer2");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp(R.layout.activity_end_trip);
        CustomerName1 = (TextView) findViewById(R.id.CustomerName1);
        LocationNameEnd = (TextView) findViewById(R.id.LocationNameEnd);
        End = (Button) findViewById(R.id.End);
        CustomerName1.setText(order.optString("CustomerName"));
        LocationNameEnd.setText(order.optString("LocationNameEnd"));
        try {
            last = new Location("stored");
            last.setLatitude(Double.valueOf(loadLocale("Latitude")));
            last.setLongitude(Double.valueOf(loadLocale("Longitude")));
        } catch (Exception e) {
            last = null;
        }

        upDataLocationFor = new UpDataLocationFor(EndTrip.this);
        // Counts the trip time into CounterTime3/CounterTime4 until cancelTimer2 is "true".
        startService(new Intent(mContext, EndTime.class));

        End.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpDateStatus("5", new Runnable() {
                    @Override
                    public void run() {
                        saveLocale("TripCost", tripCost());
                        saveLocale("cancelTimer2", "true");
                        saveLocale("Location4", "stop");
                        saveLocale("Page", "5");
                        startActivity(new Intent(mContext, PaymentTrip.class));
                        finish();
                    }
                });
            }
        });
    }

    /**
     * The order's Cost plus CostKm for each kilometre of "Distance" (metres), to one decimal.
     */
    String tripCost() {
        double cost = order.optDouble("Cost") + order.optDouble("CostKm") * Integer.valueOf(loadLocale("Distance")) / 1000.0;
        return String.format(Locale.US, "%.1f", cost);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Adds the whole metres from the last position to the trip's distance. Screens left
        // earlier may still store their fixes, so the last one is kept here too.
        if (last != null) {
            saveLocale("Distance", String.valueOf(Integer.valueOf(loadLocale("Distance")) + Math.round(last.distanceTo(location))));
        }
        last = location;
        super.onLocationChanged(location);
    }

    @Override
    LatLng markerPosition() throws Exception {
        return new LatLng(order.getDouble("LatitudeEnd"), order.getDouble("LongitudeEnd"));
    }

    @Override
    int markerIcon() {
        return R.drawable.location4;
    }

    @Override
    void sendLocation(String message) {
        threadRun4 = true;
        upDateLocation4 = new UpDateLocation4(mContext);
        upDateLocation4.endTrip = this;
        upDateLocation4.loadDataFromServer(message);
    }

    public void resultLocation(String result) {
        threadRun4 = true;
    }

    public void ResultUpDateLocation4(String result) {
        logResult(result);
    }
}
