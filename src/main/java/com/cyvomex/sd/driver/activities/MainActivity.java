/*
 * Shows the driver's position on a Google map, switches the driver online or offline through a
 * Volley POST, counts online time, polls a socket server for new orders and schedules position
 * uploads through UpDateLocation1. Most state lives in SharedPreferences via saveLocale and
 * loadLocale, where string flags tell timers and worker threads when to end: startWatingTimer
 * "true" stops the online-time timer and Location1 "stop" stops the upload timer. Location flows
 * from onMapReady through buildGoogleApiClient and onConnected to onLocationChanged, which stores
 * Latitude and Longitude for GetTripNew and the uploader. Drawer items and a new order set the
 * stop flags before startActivity and finish.
 */
package com.cyvomex.sd.driver.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyvomex.sd.driver.Line.VolleySingleton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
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
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyvomex.sd.driver.Connections.ApiCall;
import com.cyvomex.sd.driver.Connections.UpDataLocationOne;
import com.cyvomex.sd.driver.Connections.UpDateLocation1;
import com.cyvomex.sd.driver.R;
import com.cyvomex.sd.driver.assisstent.Encrypts;
import com.cyvomex.sd.driver.assisstent.TempTrips;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own listener for drawer selections, GoogleApiClient connection callbacks,
 * fused location updates and the map-ready callback, so all of those calls land on this instance
 * and share its fields.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {

    /**
     * Set by UpDateStatus to "onLine" or "offLine" before the request is queued; getParams sends
     * it and onResponse reads it, so it must be assigned before requestQueue.add.
     */
    String status = null;
    public OkHttpClient client;
    /**
     * Built with newBuilder, so it shares client's connection pool and dispatcher while using a
     * 15-second read timeout.
     */
    public OkHttpClient eagerClient;

    public UpDataLocationOne upDataLocationOne;

    Context mContext;
    Activity mActivity;

    private GoogleMap mMap;
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;

    /**
     * Replaced with a fresh UpDateLocation1 on every gettingUpDateLocation1 call; the previous
     * instance is dropped.
     */
    public UpDateLocation1 upDateLocation1;
    // socket
    Socket socket;
    /**
     * socket, dos and ins are fields that each GetTripNew worker thread reassigns, so a newer
     * thread overwrites the references an older one set.
     */
    DataOutputStream dos;
    DataInputStream ins;
    /**
     * Day of month last read by the online-time timer and compared with the stored DateOnLine.
     */
    int day;

    Encrypts encrypts;
    /**
     * Static, so the value is shared by every MainActivity instance; onLocationChanged and
     * resultLocation set it to true.
     */
    public static boolean threadRun1;

    LinearLayout listOrders, Channel, Account, Calls, Exits;
    TextView CustName, CustPhone, DataCars, CarNumbers;
    ImageView profile;

    ImageView offLine, onLine;
    TextView onLine2, offLine2;
    /**
     * Request code passed to requestPermissions for the fine location permission.
     */
    public final int TAG_PERMISSION_CODE = 1;
    TextView TitleMessageCancelDriver;
    TextView messageTitleMessageCancelDriver;
    Button finshDriver;
    LinearLayout messageCancelDriver;
    ProgressDialog progressDialog;

    LinearLayout Click;
    LinearLayout OnLineOffLine;

    /**
     * Per-attempt timeout in milliseconds for the status POST's DefaultRetryPolicy.
     */
    int timeOutVolley = 30000;
    /**
     * Map zoom level used by the zoom buttons and by camera re-centering; the plus and minus
     * handlers keep it between 13 and 20 once it is changed.
     */
    public int ZOOM = 16;

    /**
     * counter counts location updates since the last camera re-center and runs from 0 to 5.
     */
    int counter = 0, x = 0;
    LinearLayout zoomOnLocation2;
    Button zoomOnLocation3;

    LinearLayout messageCancelCustomer;
    Button CancelCustomer;
    TextView titleEndTime, textEndTime;

    LinearLayout plus2, minus2;
    Button Plus2, Minus2;

    TextView onLineTime, Total, CounterTrips;

    /**
     * Last location fix, set by onLocationChanged and null until the first one arrives; zoomTow
     * centers on it.
     */
    LatLng latLng2;

    /**
     * True while no status POST is in flight; UpDateStatus clears it, and the response handler or
     * a dialog's negative button sets it back.
     */
    boolean startOnLine = true;

    /**
     * Builds the screen and decides where the driver goes: to MessageAccount when PhoneNumber is
     * "0", to Channel when the stored driver data lists more than one channel, or stays here. The
     * first block sits in a catch that swallows any Exception or OutOfMemoryError, so a failure
     * there lets the rest of onCreate run with whatever views were bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            mContext = this;
            mActivity = this;

            encrypts = new Encrypts(mContext);

            // The request is asynchronous; onMapReady and onConnected each check the permission
            // again before turning on location.
            if (!checkPermission(MainActivity.this)) {
                requestPermission(MainActivity.this, TAG_PERMISSION_CODE);
            }

            final RelativeLayout messageactive = (RelativeLayout) findViewById(R.id.messageactive);
            Button callMessage = (Button) findViewById(R.id.call);
            Button exitMessage = (Button) findViewById(R.id.exit);
            // The account-inactive panel starts hidden and is shown below only when PhoneNumber
            // isn't "0" and Check is "false".
            messageactive.setVisibility(View.GONE);
            exitMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            callMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callPhone();
                }
            });


            // Every creation resets the numbered stop flags to "false" and the UpDateLocation
            // flags to "true", so timers started by an earlier screen see fresh values;
            // UpDateLocation1 "true" lets the first upload tick send at once.
            saveLocale("stoptthreadLocation1", "false");
            saveLocale("stoptthreadLocation2", "false");
            saveLocale("stoptthreadLocation3", "false");
            saveLocale("stoptthreadLocation4", "false");

            saveLocale("UpDateLocation1", "true");
            saveLocale("UpDateLocation2", "true");
            saveLocale("UpDateLocation3", "true");
            saveLocale("UpDateLocation4", "true");

            // startWatingTimer "false" keeps a WatingTimer started below from cancelling itself on
            // its first tick.
            saveLocale("startWatingTimer", "false");

            // SCREEN_ORIENTATION_LOCKED keeps the current orientation, so turning the device
            // doesn't recreate the activity and rerun these resets.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            saveLocale("Flag", "true");

            saveLocale("IntentPage", "false");

            // loadLocale returns "" for a key never saved, so a missing PhoneNumber counts as not
            // "0" and moves on to the Check test; only the stored text "0" sends the driver to
            // MessageAccount.
            if (!loadLocale("PhoneNumber").equals("0")) {
                if (loadLocale("Check").equals("false")) {
                    saveLocale("startWatingTimer", "true");
                    // These three saves stop the online-time timer and the location uploader
                    // before the inactive panel takes over the screen.
                    saveLocale("stoptthreadLocation1", "true");
                    saveLocale("Location1", "stop");
                    messageactive.setVisibility(View.VISIBLE);
                }
            } else {
                saveLocale("startWatingTimer", "true");
                saveLocale("stoptthreadLocation1", "true");
                saveLocale("Location1", "stop");

                // finish() doesn't return from onCreate, so the code below still runs and binds
                // views before the activity is torn down.
                Intent intent = new Intent(mContext, MessageAccount.class);
                startActivity(intent);
                finish();
            }

            OnLineOffLine = (LinearLayout) findViewById(R.id.OnLineOffLine);
            OnLineOffLine.setVisibility(View.VISIBLE);

            Click = (LinearLayout) findViewById(R.id.Click);
            offLine = (ImageView) findViewById(R.id.offLine);
            onLine = (ImageView) findViewById(R.id.onLine);
            onLine2 = (TextView) findViewById(R.id.onLine2);
            offLine2 = (TextView) findViewById(R.id.offLine2);


            // Offline look by default: the offLine image is shown and onLine hidden, while both
            // text labels stay visible.
            offLine.setVisibility(View.VISIBLE);
            onLine.setVisibility(View.GONE);
            offLine2.setVisibility(View.VISIBLE);
            onLine2.setVisibility(View.VISIBLE);

            finshDriver = findViewById(R.id.finshDriver);
            TitleMessageCancelDriver = findViewById(R.id.TitleMessageCancelDriver);
            messageTitleMessageCancelDriver = findViewById(R.id.messageTitleMessageCancelDriver);
            messageCancelDriver = findViewById(R.id.messageCancelDriver);
            messageCancelDriver.setVisibility(View.GONE);
            // GPS prompt panel; Go opens the system location settings and Cancel just hides the
            // panel.
            ShowMessageGPS = findViewById(R.id.ShowMessageGPS);
            ShowMessageGPS.setVisibility(View.GONE);
            Go = findViewById(R.id.Go);
            Cancel = findViewById(R.id.Cancel);

            Go.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    ShowMessageGPS.setVisibility(View.GONE);
                }
            });
            Cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowMessageGPS.setVisibility(View.GONE);
                }
            });

            // UpDateStatus "true" means the last status POST switched the driver online, so a
            // recreated screen restores the online image, restarts order polling and restarts the
            // online-time counter.
            if (loadLocale("UpDateStatus").equals("true")) {
                onLine.setVisibility(View.VISIBLE);
                offLine.setVisibility(View.GONE);
                onLine2.setVisibility(View.VISIBLE);
                offLine2.setVisibility(View.VISIBLE);
                Log.w("UpDateStatus ", "............... true");
                GetTripNew();
                // Cleared before WatingTimer starts; with "true" still stored, the new timer would
                // cancel itself after its first tick.
                saveLocale("startWatingTimer", "false");
                WatingTimer();
            }
            // Hides the panel, launches the protect-apps settings screen through a shell command
            // and records skipProtectedAppsMessage so the check on the next start skips the panel.
            finshDriver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    messageCancelDriver.setVisibility(View.GONE);
                    huaweiProtectedApps();
                    SharedPreferences preferences = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("skipProtectedAppsMessage", true);
                    editor.apply();
                }
            });

            // The onLine image is the one shown while online, and UpDateImage was set to "false"
            // when the driver went online, so tapping it leads UpDateStatus to request "offLine";
            // onLineService records which image was tapped.
            onLine.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    if (isNetworkConnected()) {
                        saveLocale("onLineService", "true");
                        // startOnLine is false while a previous POST is pending or its error
                        // dialog is open, so a tap during that time is ignored.
                        if (startOnLine) {
                            UpDateStatus();
                        }
                    } else {
                        // Without a network the dialog offers a retry that calls UpDateStatus
                        // directly, which tests the network again and shows the same dialog if
                        // still offline; the negative button closes the screen.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(mContext.getString(R.string.AllName10));
                        builder.setMessage(mContext.getString(R.string.AllName11))
                                .setCancelable(false)
                                .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        UpDateStatus();
                                    }
                                })
                                .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        finish();
                                    }
                                });
                        builder.create().show();
                    }
                }
            });
            // Same flow as the onLine handler for the offline image: with UpDateImage "true", the
            // next POST requests "onLine".
            offLine.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    if (isNetworkConnected()) {
                        saveLocale("onLineService", "false");
                        if (startOnLine) {
                            UpDateStatus();
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(mContext.getString(R.string.AllName10));
                        builder.setMessage(mContext.getString(R.string.AllName11))
                                .setCancelable(false)
                                .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        UpDateStatus();
                                    }
                                })
                                .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        finish();
                                    }
                                });
                        builder.create().show();
                    }


                }
            });

            // Ties the drawer to the toolbar's menu icon; syncState draws the icon in its current
            // open or closed state.
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);
        } catch (Exception | OutOfMemoryError e) {
        }
        // In its own try so a failure in the check doesn't stop the map setup that follows.
        try{
            ifHuaweiAlert();
        }catch (Exception e){
        }

        // getMapAsync calls onMapReady on the main thread once the map is ready, and that starts
        // the location client.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        messageCancelCustomer = (LinearLayout) findViewById(R.id.messageCancelCustomer);
        CancelCustomer = (Button) findViewById(R.id.CancelCustomer);
        titleEndTime = (TextView) findViewById(R.id.titleEndTime);
        textEndTime = (TextView) findViewById(R.id.textEndTime);
        messageCancelCustomer.setVisibility(View.GONE);

        plus2 = (LinearLayout) findViewById(R.id.plus2);
        Plus2 = (Button) findViewById(R.id.Plus2);
        minus2 = (LinearLayout) findViewById(R.id.minus2);
        Minus2 = (Button) findViewById(R.id.Minus2);
        zoomOnLocation2 = (LinearLayout) findViewById(R.id.zoomOnLocation2);
        zoomOnLocation3 = (Button) findViewById(R.id.zoomOnLocation3);

        onLineTime = (TextView) findViewById(R.id.onLineTime);
        Total = (TextView) findViewById(R.id.Total);
        CounterTrips = (TextView) findViewById(R.id.CounterTrips);

        // Stored daily totals; WatingTimer zeroes them when the day of month changes, and a
        // missing value shows as empty text before the suffix.
        Total.setText(loadLocale("TotalOnLine") + " SDG ");
        CounterTrips.setText(loadLocale("CounterTrips") + " trips");

        // When Play services is unavailable the activity finishes, but onCreate carries on to the
        // end; the error dialog appears only for errors the user can resolve.
        if (!isGooglePlayServicesAvailable()) {
            finish();
        }
        client = new OkHttpClient();
        eagerClient = client.newBuilder()
                .readTimeout(15000, TimeUnit.MILLISECONDS)
                .build();

        upDataLocationOne = new UpDataLocationOne(MainActivity.this);


        // ShowCancel selects the notice: "1" shows the panel with its layout texts, "2" swaps in
        // the end-time title and message, and any other value leaves it hidden; CancelCustomer
        // stores "0" so the panel stays hidden on the next start.
        if (loadLocale("ShowCancel").equals("1")) {
            messageCancelCustomer.setVisibility(View.VISIBLE);
        } else if (loadLocale("ShowCancel").equals("2")) {
            messageCancelCustomer.setVisibility(View.VISIBLE);
            titleEndTime.setText(mContext.getString(R.string.MapsOrderTitleEndTime));
            textEndTime.setText(mContext.getString(R.string.MapsOrderTextEndTime));
        }


        CancelCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLocale("ShowCancel", "0");
                messageCancelCustomer.setVisibility(View.GONE);
            }
        });

        // Both the layout and its inner button re-center on the last fix at the current ZOOM.
        zoomOnLocation2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomTow(ZOOM);
            }
        });
        zoomOnLocation3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomTow(ZOOM);
            }
        });
        // Plus2 and plus2 share this logic: each tap raises ZOOM by one up to 20, so from the
        // default 16 four taps reach 20 and further taps do nothing.
        plus2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ZOOM < 20) {
                    ZOOM++;
                    zoomOne(ZOOM);
                }
            }
        });
        Plus2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ZOOM < 20) {
                    ZOOM++;
                    zoomOne(ZOOM);
                }
            }
        });
        // Minus mirrors plus with a floor of 13: from 16, three taps reach 13.
        minus2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ZOOM > 13) {
                    ZOOM--;
                    zoomOne(ZOOM);
                }
            }
        });
        Minus2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ZOOM > 13) {
                    ZOOM--;
                    zoomOne(ZOOM);
                }
            }
        });

        // Shows the stored hours, minutes and seconds without padding, such as "0:5:7 onLine".
        onLineTime.setText(loadLocale("timeOnLine1") + ":" + loadLocale("timeOnLine2") + ":" + loadLocale("timeOnLine3") + " onLine");

        // getDataDriver is a JSON array whose element 2 is the channel list; more than one channel
        // with GoToChannel "true" sends the driver to Channel after stopping the uploader.
        String getDataDriver = loadLocale("getDataDriver");
        try {
            JSONArray jsonArray = new JSONArray(getDataDriver);
            JSONArray channels = jsonArray.getJSONArray(2);
            if (channels.length() > 1 && loadLocale("GoToChannel").equals("true")) {
                saveLocale("startPath", "false");
                saveLocale("stoptthreadLocation1", "true");
                saveLocale("Location1", "stop");
                Intent intent = new Intent(mContext, Channel.class);
                startActivity(intent);
                finish();
            } else {
                // Reached only when staying on this screen; a disabled GPS provider shows the
                // prompt panel.
                LocationManager lm = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
                boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!gps_enabled) {
                    ShowMessageGPS.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            // An empty or malformed getDataDriver throws here, which skips both the channel
            // redirect and the GPS check.
            Log.w("Exception else", "Exception");

        }


    }

    LinearLayout ShowMessageGPS;
    Button Go, Cancel;

    @Override
    protected void onResume() {
        super.onResume();
        // Both "onLine" and "offLine" start with 'o', so whenever onLine2 holds either text the
        // labels end as onLine2 "offLine" and offLine2 "onLine"; an empty onLine2 would make
        // charAt(0) throw.
        if (onLine2.getText().toString().charAt(0) == 'o') {
            onLine2.setText("offLine");
            offLine2.setText("onLine");
        }
    }


    /** The location updates and the client end with the screen. */
    @Override
    protected void onDestroy() {
        // mGoogleApiClient stays null when onMapReady returned for lack of location permission, so
        // there is nothing to remove then.
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * True only when ACCESS_FINE_LOCATION is granted; coarse location alone returns false.
     */
    public static boolean checkPermission(Activity activity) {
        int result = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for fine location only when the platform says no rationale is due; when a rationale is
     * due, the method returns without asking.
     */
    public static void requestPermission(Activity activity, int TAG_PERMISSION_CODE) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {

        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, TAG_PERMISSION_CODE);
        }
    }

    /**
     * Sends the driver's next online state and updates the toggle images before the server
     * answers. UpDateImage holds the state to request: "true" requests "onLine", anything else
     * "offLine". On reply "1" the flag flips; for example UpDateImage "true" sends "onLine", a
     * reply of "1" stores UpDateImage "false" and UpDateStatus "true", and the next tap sends
     * "offLine". Any other reply, a Volley error or no network shows a retry dialog.
     */
    public void UpDateStatus() {
        try {
            if (isNetworkConnected()) {
                // Cleared before queueing so the toggle handlers skip further calls until a reply
                // or a negative dialog button resets it.
                startOnLine = false;
                if (loadLocale("UpDateImage").equals("true")) {

                    onLine.setVisibility(View.VISIBLE);
                    offLine.setVisibility(View.GONE);
                    onLine2.setVisibility(View.VISIBLE);
                    offLine2.setVisibility(View.VISIBLE);

                    status = "onLine";
                    saveLocale("StartOnLine", "true");
                } else {
                    onLine.setVisibility(View.GONE);
                    offLine.setVisibility(View.VISIBLE);
                    onLine2.setVisibility(View.VISIBLE);
                    offLine2.setVisibility(View.VISIBLE);
                    status = "offLine";
                    saveLocale("StartOnLine", "false");
                }
                // Non-cancelable progress dialog blocks the screen until the response or error
                // listener dismisses it.
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage("  " + mContext.getString(R.string.Calling) + "  ");
                progressDialog.setCancelable(false);
                progressDialog.show();

                String upload_URL = ApiCall.ipAddress + "UpDateOnLineOffLine.php";
                final RequestQueue requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
                StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, upload_URL, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.w("onResponse", response);
                        startOnLine = true;
                        requestQueue.cancelAll(mContext);
                        progressDialog.dismiss();
                        // Only the exact body "1" counts as success; whitespace or any other text
                        // goes to the retry dialog.
                        if (response.equals("1")) {
                            if (loadLocale("UpDateImage").equals("true")) {
                                saveLocale("UpDateImage", "false");
                                saveLocale("UpDateStatus", "true");
                            } else {
                                saveLocale("UpDateImage", "true");
                                saveLocale("UpDateStatus", "false");
                                // Going offline stops the online-time timer at its next tick.
                                saveLocale("startWatingTimer", "true");
                            }
                            // Going online starts order polling and a new online-time timer, with
                            // startWatingTimer cleared first as in onCreate.
                            if (status.equals("onLine")) {
                                Log.w("UpDateStatus ", "............... onLine");

                                saveLocale("startWatingTimer", "false");
                                GetTripNew();
                                WatingTimer();
                            }
                        } else {
                            // A reply other than "1" leaves the images showing the requested state
                            // while UpDateImage is unchanged, so a retry sends the same status
                            // again.
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle(mContext.getString(R.string.AllName10));
                            builder.setMessage(mContext.getString(R.string.AllName11))
                                    .setCancelable(false)
                                    .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            UpDateStatus();
                                        }
                                    })
                                    .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            finish();
                                            // finish() only schedules the close, so the line after
                                            // it still runs and resets startOnLine.
                                            startOnLine = true;
                                        }
                                    });
                            builder.create().show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Called after the retry policy gives up; the retry button starts a new
                        // request from the beginning.
                        progressDialog.dismiss();
                        Log.w("volleyError", "" + volleyError);
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(mContext.getString(R.string.AllName10));
                        builder.setMessage(mContext.getString(R.string.AllName11))
                                .setCancelable(false)
                                .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        UpDateStatus();
                                    }
                                })
                                .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        startOnLine = true;
                                        finish();
                                    }
                                });
                        builder.create().show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("DriverID", loadLocale("DriverID"));
                        params.put("Status", status);

                        params.put("CarNumber", String.valueOf(0));
                        params.put("Table", String.valueOf(1));
                        return params;
                    }
                };
                // 30000 ms for the first attempt with Volley's default one retry and backoff
                // multiplier 1, so the retry waits 30000 + 30000 × 1 = 60000 ms; about 90 seconds
                // can pass before the error listener runs.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                        timeOutVolley,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(jsonObjectRequest);
            } else {
                // With no active network no request is sent and startOnLine stays true, so the
                // toggles still respond.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(mContext.getString(R.string.AllName10));
                builder.setMessage(mContext.getString(R.string.AllName11))
                        .setCancelable(false)
                        .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                UpDateStatus();
                            }
                        })
                        .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        });
                builder.create().show();
            }
        } catch (Exception | OutOfMemoryError e) {

        }

    }

    /**
     * Binds the drawer's header and item views when the toolbar menu is created; nothing is added
     * to the menu, and returning true lets it display empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {

            listOrders = (LinearLayout) findViewById(R.id.ListOrder);
            Account = (LinearLayout) findViewById(R.id.Account);
            Channel = (LinearLayout) findViewById(R.id.Channel);
            Exits = (LinearLayout) findViewById(R.id.Exit);
            Calls = (LinearLayout) findViewById(R.id.Call);

            CustName = (TextView) findViewById(R.id.CustName);
            CustPhone = (TextView) findViewById(R.id.CustPhone);
            profile = (ImageView) findViewById(R.id.profile);
            DataCars = (TextView) findViewById(R.id.DataCars);
            CarNumbers = (TextView) findViewById(R.id.CarNumbers);
            try {

                final String DriverName = loadLocale("DriverName");
                String Phone = loadLocale("Phone");
                String ImageProFile;
                ImageProFile = loadLocale("ImageProFile");
                String carColor = loadLocale("carColor");
                String carName = loadLocale("carName");
                String carNumber = loadLocale("carNumber");
                // The literal "NULL" marks a driver with no stored name; a missing key gives ""
                // instead, which passes this test and fills the labels with empty values.
                if (!DriverName.equals("NULL")) {
                    CustPhone.setText("+249" + Phone);
                    CustName.setText(DriverName);
                    DataCars.setText(carColor + " - " + carName);
                    CarNumbers.setText(carNumber);
                }
                // The photo comes from the static bitmap TempTrips.proFileDriver; the stored
                // ImageProFile value is only tested against "NULL".
                if (!ImageProFile.equals("NULL") && TempTrips.proFileDriver != null) {
                    profile.setImageBitmap(TempTrips.proFileDriver);
                }
            } catch (Exception e) {

            }
            Log.w("step", ".............................step 1");
            // The four navigation items below each store the same flags before leaving:
            // startWatingTimer, stoptthreadLocation1, StartOnLine and startThread1 "true", and
            // Location1 "stop". These end this screen's online-time and upload timers at their
            // next tick, and startThread1 "true" lets the first location fix on a later
            // MainActivity restart the uploader.
            listOrders.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveLocale("startWatingTimer", "true");
                    // class here, and Channelpage for the Channel item, record "MainActivity" as
                    // the screen being left.
                    saveLocale("class", "MainActivity");
                    saveLocale("stoptthreadLocation1", "true");
                    saveLocale("StartOnLine", "true");
                    saveLocale("startThread1", "true");
                    saveLocale("Location1", "stop");
                    Intent intent = new Intent(mContext, ListOrder.class);
                    startActivity(intent);
                    finish();
                }
            });
            Log.w("step", ".............................step 2");
            Account.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveLocale("startWatingTimer", "true");
                    saveLocale("stoptthreadLocation1", "true");
                    saveLocale("StartOnLine", "true");
                    saveLocale("startThread1", "true");
                    saveLocale("Location1", "stop");
                    Intent intent = new Intent(mContext, Account.class);
                    startActivity(intent);
                    finish();
                }
            });
            Log.w("step", ".............................step 3");
            Channel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveLocale("startWatingTimer", "true");
                    saveLocale("Channelpage", "MainActivity");
                    saveLocale("stoptthreadLocation1", "true");
                    saveLocale("StartOnLine", "true");
                    saveLocale("startThread1", "true");
                    saveLocale("Location1", "stop");
                    Intent intent = new Intent(mContext, Channel.class);
                    startActivity(intent);
                    finish();
                }
            });
            Log.w("step", ".............................step 4");
            Calls.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveLocale("startThread1", "true");
                    saveLocale("Location1", "stop");
                    saveLocale("startWatingTimer", "true");
                    saveLocale("stoptthreadLocation1", "true");
                    saveLocale("StartOnLine", "true");
                    Intent intent = new Intent(mContext, CallCompany.class);
                    startActivity(intent);
                    finish();
                }
            });
            Log.w("step", ".............................step 5");
            // Logout asks for confirmation; No only closes the dialog and leaves every flag as it
            // was.
            Exits.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mContext);
                    builder.setTitle(mContext.getString(R.string.MainActivityLogout));
                    builder.setMessage(mContext.getString(R.string.MainActivityMessage))
                            .setCancelable(false)
                            .setPositiveButton(mContext.getString(R.string.MainActivityYes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Flag "false" is saved before finishing; onCreate sets it
                                    // back to "true". The stop flags end the online-time and
                                    // upload timers, as the other drawer items do.
                                    saveLocale("Flag", "false");
                                    saveLocale("startThread1", "true");
                                    saveLocale("Location1", "stop");
                                    saveLocale("startWatingTimer", "true");
                                    saveLocale("stoptthreadLocation1", "true");
                                    dialog.cancel();
                                    finish();

                                }
                            })

                            .setNegativeButton(mContext.getString(R.string.MainActivityNo), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                }
                            });
                    builder.create().show();

                }
            });
            Log.w("step", ".............................step 6");
        } catch (Exception e) {
            Log.w("Exception", "................profile....................." + "Exception" + e);
        }

        return true;
    }

    /**
     * The selected item is ignored; the drawer's own item views handle navigation, so this only
     * closes the drawer.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Empty override: the back key does nothing on this screen, so leaving goes through the drawer
     * items or the dialogs.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Shows the protect-apps notice, reusing the driver-cancel panel's title, message and button,
     * when skipProtectedAppsMessage is unset and the explicit system-manager activity resolves on
     * this device. It needs the views bound by onCreate first; a null view throws into the empty
     * catch and nothing is shown.
     */
    private void ifHuaweiAlert() {

        try {
            SharedPreferences preferences = getSharedPreferences("ProtectedApps", MODE_PRIVATE);
            final String skipMessage = "skipProtectedAppsMessage";
            if (!preferences.getBoolean(skipMessage, false)) {
                final Intent intent = new Intent();
                intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
                if (isCallable(intent)) {
                    messageCancelDriver.setVisibility(View.VISIBLE);
                    TitleMessageCancelDriver.setText(mContext.getString(R.string.MainActivityHuaweiTitle));
                    messageTitleMessageCancelDriver.setText(mContext.getString(R.string.MainActivityHuaweiMessage));
                    finshDriver.setText(mContext.getString(R.string.MainActivitHuaweiButton));

                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Resolves the explicit intent against installed activities; a non-empty match list means the
     * component exists, and any lookup error counts as not callable.
     */
    private boolean isCallable(Intent intent) {
        try {
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts the protect-apps activity with the shell am command rather than startActivity; exec
     * returns without waiting for the command, and any failure is discarded.
     */
    private void huaweiProtectedApps() {

        try {
            String cmd;
            // On API 17 and later the command names the current user with --user and the serial
            // from getUserSerial; an empty serial leaves "--user " with nothing after it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerial();
            } else {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            }
            Runtime.getRuntime().exec(cmd);
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns the calling user's serial number as text, or "" when the user service is missing or
     * any step throws.
     */
    private String getUserSerial() {
        try {
            Object userManager = getSystemService(Context.USER_SERVICE);
            if (null == userManager) return "";
            try {
                // Reflection calls Process.myUserHandle and UserManager.getSerialNumberForUser,
                // which exist from API 17; the listed reflection exceptions fall through to the ""
                // return.
                Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
                Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
                Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
                Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
                if (userSerial != null) {
                    return String.valueOf(userSerial);
                } else {
                    return "";
                }
            } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Zooms around the camera's current center rather than the driver. Before onMapReady mMap is
     * null, so getCameraPosition throws and the catch logs it; a center at or south of the
     * equator, latitude 0 or less, is not animated.
     */
    public void zoomOne(int zoom) {
        try {
            CameraPosition cameraPosition = mMap.getCameraPosition();
            LatLng latLng2 = cameraPosition.target;
            if (mMap != null && latLng2.latitude > 0) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng2, zoom));
            }

        } catch (Exception e) {
            Log.w("zoomOne", "........................................." + e);

        }
    }

    /**
     * Zooms to the last location fix. Before the first fix latLng2 is null and reading its
     * latitude throws into the catch; a fix with latitude 0 or less is skipped.
     */
    public void zoomTow(int zoom) {

        try {

            if (mMap != null && latLng2.latitude > 0) {

                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng2, zoom));
            }
        } catch (Exception e) {
            Log.w("zoomTowException", "................................ " + e);
        }
    }

    /**
     * Starts a Timer that, once a second after a one-second delay, adds one second to the stored
     * online time on the UI thread, redraws it and zeroes the daily counters when the day changes.
     * Each call creates its own Timer, so callers clear startWatingTimer first and rely on "true"
     * to stop it; two live timers would each add a second per tick.
     */
    private void WatingTimer() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Views may be touched only on the main thread, so the update is posted there from
                // the Timer's thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // timeOnLine1, 2 and 3 must each hold integer text; an empty value makes
                        // Integer.valueOf throw NumberFormatException.
                        int timeOnLine1 = Integer.valueOf(loadLocale("timeOnLine1"));
                        int timeOnLine2 = Integer.valueOf(loadLocale("timeOnLine2"));
                        int timeOnLine3 = Integer.valueOf(loadLocale("timeOnLine3"));

                        // Seconds roll into the minutes after 59, and minutes into the hours
                        // after 59. For example, 1:6:59 becomes 1:7:0 and 1:59:59 becomes 2:0:0,
                        // shown as "2:0:0 onLine", without zero padding.
                        if (timeOnLine3 == 59) {
                            timeOnLine2++;
                            saveLocale("timeOnLine2", String.valueOf(timeOnLine2));
                            saveLocale("timeOnLine3", String.valueOf(0));
                        } else {
                            timeOnLine3++;
                            saveLocale("timeOnLine3", String.valueOf(timeOnLine3));
                        }
                        if (timeOnLine2 == 60) {
                            timeOnLine1++;
                            saveLocale("timeOnLine1", String.valueOf(timeOnLine1));
                            saveLocale("timeOnLine2", String.valueOf(0));
                        }


                        // Values are reread from storage so the display matches the saves just
                        // made, including a rollover to 0.
                        timeOnLine1 = Integer.valueOf(loadLocale("timeOnLine1"));
                        timeOnLine2 = Integer.valueOf(loadLocale("timeOnLine2"));
                        timeOnLine3 = Integer.valueOf(loadLocale("timeOnLine3"));

                        onLineTime.setText(timeOnLine1 + ":" + timeOnLine2 + ":" + timeOnLine3 + " onLine");

                        // reset the daily counters when the day of month changes
                        Calendar cal = Calendar.getInstance();
                        day = cal.get(Calendar.DATE);

                        // Compares Calendar.DATE, the day of month, with DateOnLine: a stored 14
                        // with today the 15th zeroes the totals, trips and time. DateOnLine must
                        // hold a number, and a gap of whole months that lands on the same day
                        // number doesn't reset.
                        if (!Integer.valueOf(loadLocale("DateOnLine")).equals(day)) {
                            Log.w("UpDate ", " " + loadLocale("DateOnLine"));
                            saveLocale("DateOnLine", String.valueOf(day));
                            saveLocale("TotalOnLine", String.valueOf(0));
                            saveLocale("CounterTrips", String.valueOf(0));
                            saveLocale("timeOnLine1", String.valueOf(0));
                            saveLocale("timeOnLine2", String.valueOf(0));
                            saveLocale("timeOnLine3", String.valueOf(0));
                            Total.setText(loadLocale("TotalOnLine") + " SDG ");
                        }
                    }
                });
                // Checked on the Timer thread after the update is posted, so the tick that sees
                // "true" still adds its second before cancel stops later ticks.
                if (loadLocale("startWatingTimer").equals("true")) {
                    timer.cancel();
                }
            }

        }, 1000, 1000);

    }

    /**
     * Opens a socket on a new thread, sends one encrypted request and reads one encrypted reply.
     * A decrypted reply whose fields can't be read, or an empty one, closes the socket and
     * re-enters run() at once. Any other exception closes the socket and asks again a second later on a new
     * thread, so an unreachable server is not called in a tight loop. A non-empty reply that
     * carries no new order for this driver closes the socket and ends the thread.
     */
    private void GetTripNew() {
        Log.w("GetTripNew", "........................ GetTripNew 1");
        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.w("GetTripNew", "........................ GetTripNew 2");
                try {
                    Log.w("GetTripNew", "........................ GetTripNew 3");
                    // Connects on the worker thread to ApiCall.IP at port 8446; a connect failure
                    // goes to the outer catch and is retried after a second.
                    socket = new Socket(ApiCall.IP, 8446);
                    Log.w("GetTripNew", "........................ GetTripNew 4");
                    dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                    Log.w("GetTripNew", "........................ GetTripNew 5");
                    // Request text is DriverID;1;0;0;latitude;longitude, encrypted with
                    // keyEncrypt. Double.valueOf needs stored coordinates; while Latitude is still
                    // "", the NumberFormatException takes the one-second retry path.
                    String messageEncrypt1 = encrypts.Encrypt(loadLocale("keyEncrypt"), loadLocale("DriverID") + ";" + "1;" + "0;" + "0;" + (Double.valueOf(loadLocale("Latitude"))) + ";" + Double.valueOf(loadLocale("Longitude")));
                    Log.w("messageEncrypt1", "........................ " + messageEncrypt1);
                    dos.writeUTF(messageEncrypt1);
                    dos.flush();
                    ins = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                    // readUTF blocks this thread until the server sends a length-prefixed UTF
                    // string or the connection fails.
                    String Responce1 = ins.readUTF();
                    Log.w("Responce1", "........................ " + Responce1);
                    String resultResponce1 = encrypts.Decrypt(loadLocale("keyDecrypt"), Responce1);
                    if (!resultResponce1.isEmpty()) {
                        try {
                            // The decrypted reply is Flag;payload split on semicolons; only parts
                            // 0 and 1 are read, so a payload containing a semicolon is cut short,
                            // and fewer than two parts throws into the inner catch.
                            String[] splitString = resultResponce1.split(";");
                            String Flag = splitString[0];
                            String listOrders = splitString[1];
                            // Flag "2" marks an order; any other flag falls through to closing the
                            // socket and ending the thread.
                            if (Flag.equals("2")) {
                                // The order JSON, its begin coordinates as GetTime1 and GetTime2,
                                // and OrderID are saved even when the order belongs to another
                                // driver or was already handled.
                                saveLocale("ListOrder", listOrders);
                                JSONObject order = new JSONObject(listOrders);
                                final int OrderID = order.getInt("OrderID");
                                int DriverID = order.getInt("DriverID");
                                double LatitudeBegin = order.getDouble("LatitudeBegin");
                                double LongitudeBegin = order.getDouble("LongitudeBegin");
                                saveLocale("GetTime1", String.valueOf(LatitudeBegin));
                                saveLocale("GetTime2", String.valueOf(LongitudeBegin));
                                saveLocale("OrderID", String.valueOf(OrderID));
                                // Acts only when the order's DriverID matches the stored one and
                                // OrderID differs from tempOrder, so the same order doesn't open
                                // AccessTrip twice.
                                if (String.valueOf(DriverID).equals(loadLocale("DriverID"))) {
                                    if (!String.valueOf(OrderID).equals(loadLocale("tempOrder"))) {
                                        Log.w("cancel", "..................................... cancel 1");
                                        // startActivity and finish run on the UI thread; tempOrder
                                        // is saved there first, and the stop flags end this
                                        // screen's timers and uploader before AccessTrip opens.
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                saveLocale("tempOrder", String.valueOf(OrderID));
                                                saveLocale("watingTrip", "false");
                                                saveLocale("messegeCancelTrip1", "true");
                                                saveLocale("messegeCancelTrip2", "true");
                                                saveLocale("stoptthreadLocation1", "true");
                                                saveLocale("startWatingTimer", "true");
                                                saveLocale("Trips", "null");
                                                saveLocale("Location1", "stop");
                                                // Both branches open AccessTrip the same way;
                                                // lastActivity only changes which log line is
                                                // written.
                                                if (!lastActivity().contains("MainActivity")) {
                                                    Log.w("lastActivity", ".....................................  1");

                                                    Intent intent = new Intent(mContext, AccessTrip.class);
                                                    startActivity(intent);
                                                } else {
                                                    Log.w("lastActivity", ".....................................  2");

                                                    Intent intent = new Intent(mContext, AccessTrip.class);
                                                    startActivity(intent);
                                                }
                                                finish();
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.w("GetTripNewException ", "" + e);
                            socket.close();
                            // When the nested run() returns, this frame continues to the close
                            // block below, which then acts on the socket, dos and ins fields as
                            // the nested call left them.
                            run();
                        }
                    } else {
                        Log.w("GetTripNew", ".........................isEmpty");
                        socket.close();
                        run();
                    }
                    // Errors from these closes are logged and don't lead to a retry.
                    try {
                        Log.w("socket", ".....................................  GetTripNew Begin 2");
                        socket.close();
                        dos.close();
                        ins.close();
                        Log.w("socket", ".....................................  GetTripNew End 2");
                    } catch (Exception e) {
                        Log.w("socket", ".....................................  1-2");
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    // Failures outside the inner handling, such as connect, encryption or a bad
                    // stored coordinate, close the socket field if it is set.
                    Log.w("Latitude", "......... " + loadLocale("Latitude") + " Longitude ......... " + loadLocale("Longitude"));
                    Log.w("Exception GetTripNew ", ".................... " + e);
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception closing) {
                            Log.w("socket", "" + closing);
                        }
                    }
                    try {
                        // One-second pause before calling GetTripNew, which starts a fresh thread;
                        // this thread then ends.
                        Thread.sleep(1000);
                    } catch (InterruptedException interrupted) {
                        Log.w("GetTripNew", "" + interrupted);
                    }
                    GetTripNew();
                }
            }
        });
        trd.start();
    }

    /**
     * Stores the map and, with a location permission, turns on the my-location layer without its
     * button, disables rotation, builds and connects the location client and zooms to a fixed
     * start point at 16.5. Without either location permission it returns early, so no client is
     * built and no updates arrive for this instance.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.w("onMapReady", "onMapReady");
        mMap = googleMap;
        // Fixed camera start, kept until the sixth location update re-centers on the driver.
        LatLng startPosition = new LatLng(13.184501976850903, 30.21575041115284);
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        buildGoogleApiClient();
        mGoogleApiClient.connect();
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(startPosition, 16.5f));
    }

    /**
     * Returns false for any result other than SUCCESS; resolvable errors also show Play services'
     * own dialog.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 0).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Client for LocationServices only; connect() is called from onMapReady, and success leads to
     * onConnected.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Asks for updates about every 5 seconds, accepting them as often as every 3, at balanced
        // power accuracy; they go to onLocationChanged until onDestroy removes them.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(3000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Coordinates are stored as String.valueOf(double) text, which Double.valueOf reads back
        // in GetTripNew and gettingUpDateLocation1.
        saveLocale("Latitude", String.valueOf(location.getLatitude()));
        saveLocale("Longitude", String.valueOf(location.getLongitude()));
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (mMap != null) {
            // clear() removes every marker, so the map holds only the newest car marker drawn
            // below.
            mMap.clear();
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(bitmapDescriptor(mContext, R.drawable.markercar2));
        mMap.addMarker(markerOptions);
        latLng2 = new LatLng(location.getLatitude(), location.getLongitude());
        // startThread1 "true" starts the upload timer once: it is flipped to "false" here, while
        // Location1 "Nostop" and UpDateLocation1 "true" let the timer run and send on its first
        // tick.
        if (loadLocale("startThread1").equals("true")) {
            saveLocale("startThread1", "false");
            threadRun1 = true;
            saveLocale("Location1", "Nostop");
            saveLocale("UpDateLocation1", "true");
            Log.w("UpDateLocation", "....................................go to");
            UpDateLocation1();
        }
        // re-center the camera on every sixth location update
        if (counter == 5) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM));
            counter = 0;
        } else {
            counter++;
        }
    }

    /**
     * Callback for the uploader; the result text is ignored and only threadRun1 is set.
     */
    public void resultLocation(String result) {
        threadRun1 = true;
    }

    /**
     * Checks two flags once a second after a one-second delay, both on the Timer's thread.
     * UpDateLocation1 "true" triggers one upload and is set to "false" first, so only one is
     * outstanding until something sets it back to "true"; Location1 "stop" cancels the timer at
     * that tick.
     */
    private void UpDateLocation1() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (loadLocale("UpDateLocation1").equals("true")) {
                    saveLocale("UpDateLocation1", "false");
                    gettingUpDateLocation1();
                }
                if (loadLocale("Location1").equals("stop")) {
                    Log.w("Stop", "................................. UpDateLocation1");
                    timer.cancel();
                }
            }
        }, 1000, 1000);
    }

    /**
     * Creates a fresh uploader holding this activity as mainActivity, then sends
     * DriverID;4;0;1;latitude;longitude encrypted with keyEncrypt. If building the message or
     * sending throws, for example on an empty stored coordinate, UpDateLocation1 goes back to
     * "true" so the timer tries again on its next tick.
     */
    public void gettingUpDateLocation1() throws NullPointerException {
        upDateLocation1 = null;
        upDateLocation1 = new UpDateLocation1(mContext);
        upDateLocation1.mainActivity = this;
        try {
            Log.w("Latitude ", loadLocale("Latitude") + " Longitude " + loadLocale("Longitude"));
            String messageEncrypt = encrypts.Encrypt(loadLocale("keyEncrypt"), loadLocale("DriverID") + ";" + "4;" + "0;" + "1;" + Double.valueOf(loadLocale("Latitude")) + ";" + Double.valueOf(loadLocale("Longitude")));
            upDateLocation1.loadDataFromServer(messageEncrypt);
        } catch (Exception e) {
            saveLocale("UpDateLocation1", "true");
            Log.w("gettingUpDateLocation1", "................................. Exception" + e);
        }
    }

    /**
     * Decrypts the reply with keyDecrypt only to log it; nothing is stored, and a decryption error
     * is logged too.
     */
    public void ResultUpDateLocation1(String result) {
        if (result != null) {
            try {
                Log.w("Result1 ", "......................" + encrypts.Decrypt(loadLocale("keyDecrypt"), result));
            } catch (Exception e) {
                Log.w("ExceptupDateLocation1 ", "......................" + e);
            }
        } else {
            Log.w("ResultupDateLocation1 ", ".......................null");
        }
    }

    /**
     * Returns the class name of the top activity of the first task from getRunningTasks, which on
     * recent Android versions lists only the caller's own tasks. The list must be non-empty, as
     * get(0) would throw otherwise.
     */
    public String lastActivity() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(10);
        if (taskList.get(0).numActivities == 1) {
            taskList.get(0).topActivity.getClassName().equals(this.getClass().getName());
        }
        return taskList.get(0).topActivity.getClassName();
    }

    /**
     * Draws the drawable into an ARGB_8888 bitmap at its intrinsic size so a vector drawable can
     * serve as a marker icon; a drawable without an intrinsic size reports -1 and createBitmap
     * throws IllegalArgumentException.
     */
    static BitmapDescriptor bitmapDescriptor(Context context, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Each key gets its own preferences file named after the key, holding one string entry under
     * the same key. commit() writes synchronously on the calling thread, which here includes the
     * UI and Timer threads.
     */
    public void saveLocale(String key, String value) {
        SharedPreferences prefs = getSharedPreferences(key, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Reads from the file named after the key; a key never saved returns "", which matches none of
     * the "true", "false", "stop" or "0" tests used by callers.
     */
    public String loadLocale(String key) {
        SharedPreferences prefs = getSharedPreferences(key, MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    /**
     * True when any active network exists, even one not yet connected or without internet access;
     * it doesn't test the server.
     */
    boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * ACTION_DIAL only fills the number into the dialer, so no call permission is needed;
     * resolveActivity skips devices with no dialer, and an empty callCenter gives "tel:" with no
     * number.
     */
    public void callPhone() {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + loadLocale("callCenter")));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Empty handlers: after a failed connect onConnected isn't called, so location updates aren't
     * requested and the map shows no car marker.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }
}
