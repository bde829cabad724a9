package com.cyvomex.sd.driver.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyvomex.sd.driver.Connections.ApiCall;
import com.cyvomex.sd.driver.Connections.UpDataLocationThree;
import com.cyvomex.sd.driver.Connections.UpDateLocation3;
import com.cyvomex.sd.driver.R;
import com.cyvomex.sd.driver.assisstent.Encrypts;
import com.cyvomex.sd.driver.assisstent.WatingAccessTime;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Page 3: the driver waits at the pickup. WatingAccessTime counts the waiting minutes; after five
 * of them ("timeCancel") the driver may cancel. The start button tells the server the trip began
 * and opens EndTrip. The position goes to the server once a second, as on the other trip screens.
 */
public class BeginTrip extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {

    TextView CustomerName1, LocationNameBegin;
    Button Start, CancelTrip1;

    Encrypts encrypts;
    Context mContext;
    Activity mActivity;

    public UpDataLocationThree upDataLocationThree;
    public UpDateLocation3 upDateLocation3;

    public OkHttpClient client;
    public OkHttpClient eagerClient;

    public static boolean threadRun3;
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    private GoogleMap mMap;
    LatLng pickup;

    int timeOutVolley = 30000;
    int counter = 0;
    public int ZOOM = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_begin_trip);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        mContext = this;
        mActivity = this;
        saveLocale("UpDateLocation3", "true");
        encrypts = new Encrypts(mContext);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        forceRTLIfSupported();

        CustomerName1 = (TextView) findViewById(R.id.CustomerName1);
        LocationNameBegin = (TextView) findViewById(R.id.LocationNameBegin);
        Start = (Button) findViewById(R.id.Start);
        CancelTrip1 = (Button) findViewById(R.id.CancelTrip1);

        try {
            JSONObject jsonObject = new JSONObject(loadLocale("ListOrder"));
            CustomerName1.setText(jsonObject.getString("CustomerName"));
            LocationNameBegin.setText(jsonObject.getString("LocationNameBegin"));
            pickup = new LatLng(jsonObject.getDouble("LatitudeBegin"), jsonObject.getDouble("LongitudeBegin"));
        } catch (Exception e) {
            Log.w("BeginTrip ListOrder", "" + e);
        }

        client = new OkHttpClient();
        eagerClient = client.newBuilder().readTimeout(15000, TimeUnit.MILLISECONDS).build();
        upDataLocationThree = new UpDataLocationThree(BeginTrip.this);

        // Counts the waiting time into CounterTime1/CounterTime2 until cancelTimer1 is "true".
        startService(new Intent(mContext, WatingAccessTime.class));

        Start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpDateStatus();
            }
        });

        CancelTrip1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (loadLocale("timeCancel").equals("true")) {
                    CancelTrips();
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.wait_cancel), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Status "4" starts the trip. "1" opens EndTrip; "2" (no longer this driver's order) and "3"
     * (cancelled by the customer) go back to MainActivity with that notice.
     */
    public void UpDateStatus() {
        if (!isNetworkConnected()) {
            showRetry(new Runnable() {
                @Override
                public void run() {
                    UpDateStatus();
                }
            });
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("  " + mContext.getString(R.string.Calling) + "  ");
        progressDialog.setCancelable(false);
        progressDialog.show();
        final RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiCall.ipAddress + "UpDateStatus.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        requestQueue.cancelAll(mContext);
                        progressDialog.dismiss();
                        if (response.equals("1")) {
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
                        } else if (response.equals("2") || response.equals("3")) {
                            backToMain(response.equals("2") ? "2" : "1");
                        } else {
                            showRetry(new Runnable() {
                                @Override
                                public void run() {
                                    UpDateStatus();
                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                requestQueue.cancelAll(mContext);
                progressDialog.dismiss();
                showRetry(new Runnable() {
                    @Override
                    public void run() {
                        UpDateStatus();
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("OrderID", loadLocale("OrderID"));
                params.put("DriverID", loadLocale("DriverID"));
                params.put("Status", "4");
                params.put("Time", "0");
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeOutVolley, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * The driver's cancellation after the waiting time ran out: typeTrip "2".
     */
    public void CancelTrips() {
        if (!isNetworkConnected()) {
            showRetry(new Runnable() {
                @Override
                public void run() {
                    CancelTrips();
                }
            });
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("  " + mContext.getString(R.string.MapsOrdercancel) + "  ");
        progressDialog.setCancelable(false);
        progressDialog.show();
        final RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiCall.ipAddress + "CancelTrips.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        requestQueue.cancelAll(mContext);
                        progressDialog.dismiss();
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
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                requestQueue.cancelAll(mContext);
                progressDialog.dismiss();
                showRetry(new Runnable() {
                    @Override
                    public void run() {
                        CancelTrips();
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("OrderID", loadLocale("OrderID"));
                params.put("DriverID", loadLocale("DriverID"));
                params.put("typeTrip", "2");
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeOutVolley, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * The reset the other exits to MainActivity use; showCancel, when given, picks its notice.
     */
    private void backToMain(String showCancel) {
        saveLocale("Page", "0");
        saveLocale("startThread1", "true");
        saveLocale("watingTrip", "true");
        saveLocale("cancelTimer1", "true");
        saveLocale("Location3", "stop");
        if (showCancel != null) {
            saveLocale("ShowCancel", showCancel);
        }
        startActivity(new Intent(mContext, MainActivity.class));
        finish();
    }

    private void showRetry(final Runnable retry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.AllName10));
        builder.setMessage(mContext.getString(R.string.AllName11))
                .setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        retry.run();
                    }
                })
                .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        buildGoogleApiClient();
        mGoogleApiClient.connect();
        if (pickup != null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(pickup);
            markerOptions.icon(bitmapDescriptor(mContext, R.drawable.location2));
            mMap.addMarker(markerOptions);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pickup, 16.5f));
        }
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(3000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(Location location) {
        saveLocale("Latitude", String.valueOf(location.getLatitude()));
        saveLocale("Longitude", String.valueOf(location.getLongitude()));
        // startThread3 is a one-shot flag: one upload timer per visit.
        if (loadLocale("startThread3").equals("true")) {
            saveLocale("startThread3", "false");
            threadRun3 = true;
            saveLocale("Location3", "Nostop");
            saveLocale("UpDateLocation3", "true");
            UpDateLocation3();
        }
        if (counter == 5) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), ZOOM));
            counter = 0;
        } else {
            counter++;
        }
    }

    public void resultLocation(String result) {
        threadRun3 = true;
    }

    /**
     * Once a second while "UpDateLocation3" is "true" (UpDateLocation3 sets it back after each
     * exchange); ends when Location3 reads "stop".
     */
    private void UpDateLocation3() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (loadLocale("UpDateLocation3").equals("true")) {
                    saveLocale("UpDateLocation3", "false");
                    gettingUpDateLocation3();
                }
                if (loadLocale("Location3").equals("stop")) {
                    cancel();
                }
            }
        }, 1000, 1000);
    }

    public void gettingUpDateLocation3() {
        upDateLocation3 = new UpDateLocation3(mContext);
        upDateLocation3.beginTrip = this;
        try {
            String key = loadLocale("DriverID") + ";" + "4" + ";" + "0" + ";" + "3" + ";" +
                    Double.valueOf(loadLocale("Latitude")) + ";" +
                    Double.valueOf(loadLocale("Longitude"));
            upDateLocation3.loadDataFromServer(encrypts.Encrypt(loadLocale("keyEncrypt"), key));
        } catch (Exception e) {
            saveLocale("UpDateLocation3", "true");
            Log.w("gettingUpDateLocation3", "" + e);
        }
    }

    public void ResultUpDateLocation3(String result) {
        if (result != null) {
            Log.w("Result3 ", "" + encrypts.Decrypt(loadLocale("keyDecrypt"), result));
        }
    }

    private BitmapDescriptor bitmapDescriptor(Context context, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        vectorDrawable.draw(new Canvas(bitmap));
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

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

    boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    @Override
    public void onBackPressed() {
    }
}
