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
import com.cyvomex.sd.driver.Connections.UpDataLocationFor;
import com.cyvomex.sd.driver.Connections.UpDateLocation4;
import com.cyvomex.sd.driver.R;
import com.cyvomex.sd.driver.assisstent.Encrypts;
import com.cyvomex.sd.driver.assisstent.EndTime;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Page 4: the trip itself. EndTime counts its time; each new position adds the metres driven to
 * "Distance". The end button prices the trip (order Cost + CostKm per km), tells the server it
 * ended and opens PaymentTrip. The position goes to the server once a second.
 */
public class EndTrip extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {

    TextView CustomerName1, LocationNameEnd;
    Button End;

    Encrypts encrypts;
    Context mContext;
    Activity mActivity;

    public UpDataLocationFor upDataLocationFor;
    public UpDateLocation4 upDateLocation4;

    public OkHttpClient client;
    public OkHttpClient eagerClient;

    public static boolean threadRun4;
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    private GoogleMap mMap;
    LatLng destination;
    double Cost, CostKm;
    // The last position this screen measured from; it starts at the stored one, where the trip began.
    Location last;

    int timeOutVolley = 30000;
    int counter = 0;
    public int ZOOM = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_trip);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        mContext = this;
        mActivity = this;
        saveLocale("UpDateLocation4", "true");
        encrypts = new Encrypts(mContext);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        forceRTLIfSupported();

        CustomerName1 = (TextView) findViewById(R.id.CustomerName1);
        LocationNameEnd = (TextView) findViewById(R.id.LocationNameEnd);
        End = (Button) findViewById(R.id.End);

        try {
            JSONObject jsonObject = new JSONObject(loadLocale("ListOrder"));
            CustomerName1.setText(jsonObject.getString("CustomerName"));
            LocationNameEnd.setText(jsonObject.getString("LocationNameEnd"));
            destination = new LatLng(jsonObject.getDouble("LatitudeEnd"), jsonObject.getDouble("LongitudeEnd"));
            Cost = jsonObject.getDouble("Cost");
            CostKm = jsonObject.getDouble("CostKm");
            last = new Location("stored");
            last.setLatitude(Double.valueOf(loadLocale("Latitude")));
            last.setLongitude(Double.valueOf(loadLocale("Longitude")));
        } catch (Exception e) {
            Log.w("EndTrip ListOrder", "" + e);
        }

        client = new OkHttpClient();
        eagerClient = client.newBuilder().readTimeout(15000, TimeUnit.MILLISECONDS).build();
        upDataLocationFor = new UpDataLocationFor(EndTrip.this);

        // Counts the trip time into CounterTime3/CounterTime4 until cancelTimer2 is "true".
        startService(new Intent(mContext, EndTime.class));

        End.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpDateStatus();
            }
        });
    }

    /**
     * Status "5" ends the trip. "1" opens PaymentTrip with the trip's cost; "2" (no longer this
     * driver's order) and "3" (cancelled by the customer) go back to MainActivity with that notice.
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
                            saveLocale("TripCost", tripCost());
                            saveLocale("cancelTimer2", "true");
                            saveLocale("Location4", "stop");
                            saveLocale("Page", "5");
                            startActivity(new Intent(mContext, PaymentTrip.class));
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
                params.put("Status", "5");
                params.put("Time", "0");
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeOutVolley, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * The order's Cost plus CostKm for each kilometre of "Distance" (metres), to one decimal.
     */
    String tripCost() {
        double cost = Cost + CostKm * Integer.valueOf(loadLocale("Distance")) / 1000.0;
        return String.format(Locale.US, "%.1f", cost);
    }

    /**
     * The reset the other exits to MainActivity use; showCancel, when given, picks its notice.
     */
    private void backToMain(String showCancel) {
        saveLocale("Page", "0");
        saveLocale("startThread1", "true");
        saveLocale("watingTrip", "true");
        saveLocale("cancelTimer2", "true");
        saveLocale("Location4", "stop");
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
        if (destination != null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(destination);
            markerOptions.icon(bitmapDescriptor(mContext, R.drawable.location4));
            mMap.addMarker(markerOptions);
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(destination, 16.5f));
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
        // Adds the whole metres from the last position to the trip's distance. Screens left
        // earlier may still store their fixes, so the last one is kept here too.
        if (last != null) {
            saveLocale("Distance", String.valueOf(Integer.valueOf(loadLocale("Distance")) + Math.round(last.distanceTo(location))));
        }
        last = location;
        saveLocale("Latitude", String.valueOf(location.getLatitude()));
        saveLocale("Longitude", String.valueOf(location.getLongitude()));
        // startThread4 is a one-shot flag: one upload timer per visit.
        if (loadLocale("startThread4").equals("true")) {
            saveLocale("startThread4", "false");
            threadRun4 = true;
            saveLocale("Location4", "Nostop");
            saveLocale("UpDateLocation4", "true");
            UpDateLocation4();
        }
        if (counter == 5) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), ZOOM));
            counter = 0;
        } else {
            counter++;
        }
    }

    public void resultLocation(String result) {
        threadRun4 = true;
    }

    /**
     * Once a second while "UpDateLocation4" is "true" (UpDateLocation4 sets it back after each
     * exchange); ends when Location4 reads "stop".
     */
    private void UpDateLocation4() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (loadLocale("UpDateLocation4").equals("true")) {
                    saveLocale("UpDateLocation4", "false");
                    gettingUpDateLocation4();
                }
                if (loadLocale("Location4").equals("stop")) {
                    cancel();
                }
            }
        }, 1000, 1000);
    }

    public void gettingUpDateLocation4() {
        upDateLocation4 = new UpDateLocation4(mContext);
        upDateLocation4.endTrip = this;
        try {
            String key = loadLocale("DriverID") + ";" + "4" + ";" + "0" + ";" + "4" + ";" +
                    Double.valueOf(loadLocale("Latitude")) + ";" +
                    Double.valueOf(loadLocale("Longitude"));
            upDateLocation4.loadDataFromServer(encrypts.Encrypt(loadLocale("keyEncrypt"), key));
        } catch (Exception e) {
            saveLocale("UpDateLocation4", "true");
            Log.w("gettingUpDateLocation4", "" + e);
        }
    }

    public void ResultUpDateLocation4(String result) {
        if (result != null) {
            Log.w("Result4 ", "" + encrypts.Decrypt(loadLocale("keyDecrypt"), result));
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
