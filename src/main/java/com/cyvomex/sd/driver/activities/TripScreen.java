/*
 * Subclasses pass their page number and timer flag to the constructor and call setUp from
 * onCreate. They also supply the marker position, the icon and the sender for each position
 * message. setUp loads the order and requests the map. onMapReady, given location permission,
 * connects the fused location client and places the marker. Each fix reaches onLocationChanged,
 * which stores it and, on the first fix of a visit, starts the one-second upload timer. Server
 * calls go through post, wrapped in progress and retry dialogs, and UpDateStatus and backToMain
 * build on it. Shared state lives in per-key preference files used from both the main and timer
 * threads.
 */
package com.cyvomex.sd.driver.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyvomex.sd.driver.Line.VolleySingleton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyvomex.sd.driver.Connections.ApiCall;
import com.cyvomex.sd.driver.R;
import com.cyvomex.sd.driver.assisstent.Encrypts;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * What BeginTrip (page 3) and EndTrip (page 4) share: the order from "ListOrder", the map with one
 * marker, the driver's position sent to the server once a second ("DriverID;4;0;page;lat;lng",
 * gated by "UpDateLocation" + page, started once by "startThread" + page and ended by "Location" +
 * page = "stop"), UpDateStatus.php with its replies, and the way back to MainActivity.
 */
abstract class TripScreen extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {

    Context mContext;
    Encrypts encrypts;
    /**
     * Parsed from ListOrder in setUp. When parsing fails it is an empty object, so optString reads
     * give empty text and getDouble reads throw.
     */
    JSONObject order;

    /**
     * Both are built in setUp; the eager one has a 15-second read timeout.
     */
    public OkHttpClient client;
    public OkHttpClient eagerClient;

    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    GoogleMap mMap;

    /**
     * This is the Volley timeout in milliseconds for post. With one retry and backoff 1.0, the
     * retry waits 30000 + 30000 × 1.0 = 60000 ms.
     */
    int timeOutVolley = 30000;
    /**
     * Counts fixes between camera moves in onLocationChanged.
     */
    int counter = 0;
    /**
     * The zoom for those periodic camera moves; the first view of the marker uses 16.5 instead.
     */
    public int ZOOM = 16;

    /**
     * page builds the per-stage keys (UpDateLocation, startThread and Location plus page) and the
     * page field of every position message. timerFlag is the key backToMain sets to "true".
     */
    private final String page, timerFlag;

    /**
     * @param timerFlag the flag that ends this page's time counter
     */
    TripScreen(String page, String timerFlag) {
        this.page = page;
        this.timerFlag = timerFlag;
    }

    /** Sends one encrypted position message through this page's UpDateLocation task. */
    abstract void sendLocation(String message);

    /** Where the marker stands and its icon. */
    abstract LatLng markerPosition() throws Exception;

    abstract int markerIcon();

    /**
     * Must be called from the subclass's onCreate before anything reads mContext, encrypts or
     * order, since it sets all three. The map callback comes later, so mContext is set by then.
     * UpDateLocation plus page starts as "true" so the first timer tick may send.
     */
    void setUp(int layout) {
        setContentView(layout);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        mContext = this;
        saveLocale("UpDateLocation" + page, "true");
        encrypts = new Encrypts(mContext);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        forceRTLIfSupported();
        try {
            order = new JSONObject(loadLocale("ListOrder"));
        } catch (Exception e) {
            Log.w("TripScreen ListOrder", "" + e);
            order = new JSONObject();
        }
        client = new OkHttpClient();
        eagerClient = client.newBuilder().readTimeout(15000, TimeUnit.MILLISECONDS).build();
    }

    /**
     * Status "4" (started) or "5" (ended). "1" runs done; "2" (no longer this driver's order) and
     * "3" (cancelled by the customer) go back to MainActivity with that notice; anything else
     * offers a retry.
     */
    void UpDateStatus(final String status, final Runnable done) {
        // OrderID and DriverID are read afresh on each call, and a retry calls this method again
        // rather than reusing the map.
        Map<String, String> params = new HashMap<>();
        params.put("OrderID", loadLocale("OrderID"));
        params.put("DriverID", loadLocale("DriverID"));
        params.put("Status", status);
        params.put("Time", "0");
        post("UpDateStatus.php", params, R.string.Calling, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.equals("1")) {
                    done.run();
                } else if (response.equals("2") || response.equals("3")) {
                    // The reply maps onto ShowCancel: "2" stays "2" and "3" becomes "1".
                    backToMain(response.equals("2") ? "2" : "1");
                } else {
                    // The retry repeats the same status with the same done action.
                    showRetry(new Runnable() {
                        @Override
                        public void run() {
                            UpDateStatus(status, done);
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts params to the action with a progress dialog; no network or an error offers a retry.
     */
    void post(final String action, final Map<String, String> params, final int progress, final Response.Listener<String> onReply) {
        // again reposts the same action, params map and listener, so retries from the no-network
        // path and the error path both repeat the first attempt exactly.
        final Runnable again = new Runnable() {
            @Override
            public void run() {
                post(action, params, progress, onReply);
            }
        };
        // With no active network there is no progress dialog and no request; the retry dialog
        // appears at once.
        if (!isNetworkConnected()) {
            showRetry(again);
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("  " + mContext.getString(progress) + "  ");
        progressDialog.setCancelable(false);
        progressDialog.show();
        final RequestQueue requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiCall.ipAddress + action,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        requestQueue.cancelAll(mContext);
                        // The progress dialog is dismissed before onReply runs, so onReply may
                        // open a retry dialog of its own.
                        progressDialog.dismiss();
                        onReply.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                requestQueue.cancelAll(mContext);
                progressDialog.dismiss();
                // Any Volley error, a timeout included, offers a retry of the same post.
                showRetry(again);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these entries as the POST body.
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeOutVolley, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * The reset the other exits to MainActivity use; showCancel, when given, picks its notice.
     */
    void backToMain(String showCancel) {
        // Page 0 together with startThread1 and watingTrip set MainActivity's flags for waiting.
        // timerFlag stops this page's counter, and Location plus page "stop" ends the upload timer
        // at its next tick.
        saveLocale("Page", "0");
        saveLocale("startThread1", "true");
        saveLocale("watingTrip", "true");
        saveLocale(timerFlag, "true");
        saveLocale("Location" + page, "stop");
        // A null showCancel, as BeginTrip's own cancel passes, leaves ShowCancel as it was.
        if (showCancel != null) {
            saveLocale("ShowCancel", showCancel);
        }
        startActivity(new Intent(mContext, MainActivity.class));
        finish();
    }

    void showRetry(final Runnable retry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.AllName10));
        builder.setMessage(mContext.getString(R.string.AllName11))
                .setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // The dialog closes before the retry runs, so a retry that fails again can
                        // open a fresh dialog.
                        retry.run();
                    }
                })
                .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining only closes the dialog; the screen stays with nothing pending.
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Without either location permission the method returns here. No location client is built
        // and no marker is placed, so no fixes arrive and the upload timer never starts.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
        // A missing coordinate in the order makes markerPosition throw, and the map then stays
        // without a marker.
        try {
            LatLng position = markerPosition();
            mMap.addMarker(new MarkerOptions().position(position).icon(MainActivity.bitmapDescriptor(mContext, markerIcon())));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16.5f));
        } catch (Exception e) {
            Log.w("TripScreen marker", "" + e);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Fixes are requested about every 5 s, no faster than every 3 s, at balanced power
        // accuracy.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(3000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // This is the same permission check as in onMapReady; without it no updates are requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    /** The location updates and the client end with the screen. */
    @Override
    protected void onDestroy() {
        // Null when onMapReady returned early for lack of permission or has not run yet.
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is stored first because the upload timer reads Latitude and Longitude from
        // preferences, not from this object.
        saveLocale("Latitude", String.valueOf(location.getLatitude()));
        saveLocale("Longitude", String.valueOf(location.getLongitude()));
        // A one-shot flag: one upload timer per visit.
        if (loadLocale("startThread" + page).equals("true")) {
            saveLocale("startThread" + page, "false");
            // Location plus page is set to Nostop before the timer starts, so a "stop" left from
            // an earlier visit does not end it on its first tick.
            saveLocale("Location" + page, "Nostop");
            saveLocale("UpDateLocation" + page, "true");
            UpDateLocation();
        }
        // The camera follows the driver only on every sixth fix. counter climbs 1 to 5 over five
        // fixes and the sixth moves the camera and resets it, so with 5 s fixes that is about
        // every 30 s.
        if (counter == 5) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), ZOOM));
            counter = 0;
        } else {
            counter++;
        }
    }

    /**
     * Once a second while "UpDateLocation" + page is "true" (the task sets it back after each
     * exchange); ends when "Location" + page reads "stop".
     */
    private void UpDateLocation() {
        // Ticks run on the timer's own thread. Each tick sends at most one message, and ticks skip
        // while the flag is "false" until the send's task sets it back.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (loadLocale("UpDateLocation" + page).equals("true")) {
                    saveLocale("UpDateLocation" + page, "false");
                    try {
                        // For example, DriverID 12 at 15.5, 32.5 on page 3 gives
                        // "12;4;0;3;15.5;32.5" before encryption with keyEncrypt.
                        String key = loadLocale("DriverID") + ";" + "4" + ";" + "0" + ";" + page + ";" +
                                Double.valueOf(loadLocale("Latitude")) + ";" +
                                Double.valueOf(loadLocale("Longitude"));
                        sendLocation(encrypts.Encrypt(loadLocale("keyEncrypt"), key));
                    } catch (Exception e) {
                        // A missing or unparsable position, or a failed encryption, sets the flag
                        // back to "true" so the next tick tries again.
                        saveLocale("UpDateLocation" + page, "true");
                        Log.w("UpDateLocation" + page, "" + e);
                    }
                }
                // The stop check runs after any send on the same tick, so the tick that sees
                // "stop" may still send one last message.
                if (loadLocale("Location" + page).equals("stop")) {
                    timer.cancel();
                }
            }
        }, 1000, 1000);
    }

    /** The task's reply, only logged. */
    void logResult(String result) {
        // Null replies are skipped; any other reply is decrypted with keyDecrypt before it is
        // logged.
        if (result != null) {
            Log.w("Result" + page, "" + encrypts.Decrypt(loadLocale("keyDecrypt"), result));
        }
    }

    /**
     * Each name is its own preferences file holding one entry of the same name. commit() writes
     * synchronously, so a reader on the timer thread or another screen sees the new value right
     * after.
     */
    public void saveLocale(String name, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putString(name, value);
        editor.commit();
    }

    public String loadLocale(String name) {
        return getSharedPreferences(name, Context.MODE_PRIVATE).getString(name, "");
    }

    @TargetApi(17)
    private void forceRTLIfSupported() {
        if (Build.VERSION.SDK_INT >= 17) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    /**
     * Any active network counts as connected, whether or not it can reach the server.
     */
    boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Back is ignored, as on the other trip screens.
     */
    @Override
    public void onBackPressed() {
    }
}
