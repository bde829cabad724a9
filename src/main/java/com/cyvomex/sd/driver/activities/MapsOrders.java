/*
 * Fills the screen through two chained fetches once the map is ready. onMapReady calls
 * gettingOrder, whose getOrder.php reply arrives in resultOrder. A real OrderID there starts
 * getDataOrder.php, whose reply arrives in resultDataOrder and fills the labels and both markers.
 * orderId carries the ID between the steps, so a failed second step can be retried on its own. A
 * null or "noConnection" reply, or a parse failure, opens the retry dialog, whose negative button
 * closes the screen.
 */
package com.cyvomex.sd.driver.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyvomex.sd.driver.Connections.getDataModelOne;
import com.cyvomex.sd.driver.Connections.getDataModelThree;
import com.cyvomex.sd.driver.R;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Shows the driver's current order on the map: getOrder.php gives its OrderID ("0" when there is
 * none), getDataOrder.php its data, shown with a pickup and a destination marker.
 */
public class MapsOrders extends FragmentActivity implements OnMapReadyCallback {

    Context mContext;
    private GoogleMap mMap;
    TextView CustomerName, LocationNameBegin, LocationNameEnd, Price;

    /**
     * Each eager client is a copy of its plain client with a 15-second read timeout.
     */
    public OkHttpClient client1, eagerClient1, client3, eagerClient3;
    public getDataModelOne getDataModelOne;
    public getDataModelThree getDataModelThree;
    /**
     * Set in resultOrder before the data request, so showRetry(false) can repeat just the second
     * step.
     */
    String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps_orders);
        mContext = this;
        CustomerName = (TextView) findViewById(R.id.CustomerName);
        LocationNameBegin = (TextView) findViewById(R.id.LocationNameBegin);
        LocationNameEnd = (TextView) findViewById(R.id.LocationNameEnd);
        Price = (TextView) findViewById(R.id.Price);
        client1 = new OkHttpClient();
        eagerClient1 = client1.newBuilder().readTimeout(15000, TimeUnit.MILLISECONDS).build();
        client3 = new OkHttpClient();
        eagerClient3 = client3.newBuilder().readTimeout(15000, TimeUnit.MILLISECONDS).build();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The order is requested only from onMapReady, so mMap is already set when resultDataOrder
        // draws on it.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        gettingOrder();
    }

    public void gettingOrder() {
        getDataModelThree = new getDataModelThree(mContext);
        getDataModelThree.mapsOrders = this;
        // getDataModelThree gets this screen as mapsOrders before it loads, and DriverID is read
        // from its own preferences file.
        getDataModelThree.loadDataFromServer(new FormBody.Builder().add("DriverID", loadLocale("DriverID")).build(), "getOrder.php");
    }

    public void resultOrder(String result) {
        // Null and "noConnection" both mean the first step failed, so the retry repeats
        // gettingOrder.
        if (result == null || result.equals("noConnection")) {
            showRetry(true);
        } else if (result.equals("0")) {
            CustomerName.setText(mContext.getString(R.string.AllName32));
            LocationNameBegin.setText(mContext.getString(R.string.AllName31));
        } else {
            getDataModelOne = new getDataModelOne(mContext);
            getDataModelOne.mapsOrders = this;
            orderId = result;
            getDataModelOne.loadDataFromServer(new FormBody.Builder().add("OrderID", result).build(), "getDataOrder.php");
        }
    }

    public void resultDataOrder(String result) {
        if (result == null || result.equals("noConnection")) {
            showRetry(false);
            return;
        }
        try {
            // getString and getDouble throw on any missing field, so an incomplete order falls to
            // the catch and offers a retry of the data step. Labels set before the failing field
            // keep their new text.
            JSONObject order = new JSONObject(result);
            CustomerName.setText(order.getString("CustomerName"));
            LocationNameBegin.setText(order.getString("LocationNameBegin"));
            LocationNameEnd.setText(order.getString("LocationNameEnd"));
            Price.setText(order.getDouble("Price") + " SDG ");
            LatLng begin = new LatLng(order.getDouble("LatitudeBegin"), order.getDouble("LongitudeBegin"));
            LatLng end = new LatLng(order.getDouble("LatitudeEnd"), order.getDouble("LongitudeEnd"));
            // Clearing first keeps a retried load from adding a second pair of markers.
            mMap.clear();
            mMap.addMarker(new MarkerOptions().position(begin).icon(MainActivity.bitmapDescriptor(mContext, R.drawable.location2)));
            mMap.addMarker(new MarkerOptions().position(end).icon(MainActivity.bitmapDescriptor(mContext, R.drawable.location4)));
            // The camera centres on the pickup at zoom 13.5, not on the destination.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(begin, 13.5f));
        } catch (Exception e) {
            showRetry(false);
        }
    }

    /**
     * Retry asks again for the order (whole) or for its data (the OrderID already known).
     */
    private void showRetry(final boolean whole) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.AllName10));
        builder.setMessage(mContext.getString(R.string.AllName11))
                .setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (whole) {
                            gettingOrder();
                        } else {
                            // Passing the kept orderId back through resultOrder skips getOrder.php
                            // and asks for the data again.
                            resultOrder(orderId);
                        }
                    }
                })
                .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Giving up closes the whole screen, not just the dialog.
                        finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Each key is its own preferences file named after the key, the same scheme the other screens
     * use, so values written there are read here.
     */
    public void saveLocale(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(key, MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * A key never written reads as an empty string.
     */
    public String loadLocale(String key) {
        return getSharedPreferences(key, MODE_PRIVATE).getString(key, "");
    }
}
