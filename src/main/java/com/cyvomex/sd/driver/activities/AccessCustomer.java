/*
 * Shows a driver one offered order on a map and lets the driver accept it, cancel it, call the
 * customer or navigate to the pickup point. onCreate binds the views and starts a background
 * socket listener that waits for a customer-cancel message. onMapReady then loads the order from
 * the "ListOrder" preference, starts fused location updates and draws a route from the driver to
 * the pickup point. The first location fix can start a one-second timer that sends the encrypted
 * position. Every exit writes a set of SharedPreferences flags (Page, Location2 and others) that
 * other screens and the timer read.
 */
package com.cyvomex.sd.driver.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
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
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.cyvomex.sd.driver.Connections.ApiCall;
import com.cyvomex.sd.driver.Connections.UpDataLocationTow;
import com.cyvomex.sd.driver.Connections.UpDateLocation2;
import com.cyvomex.sd.driver.Line.DirectionObject;
import com.cyvomex.sd.driver.Line.GsonRequest;
import com.cyvomex.sd.driver.Line.Helper;
import com.cyvomex.sd.driver.Line.LegsObject;
import com.cyvomex.sd.driver.Line.RouteObject;
import com.cyvomex.sd.driver.Line.StepsObject;
import com.cyvomex.sd.driver.Line.VolleySingleton;
import com.cyvomex.sd.driver.R;
import com.cyvomex.sd.driver.assisstent.Encrypts;
import com.cyvomex.sd.driver.assisstent.TempTrips;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * The activity is its own map callback, Play services connection listener and location listener,
 * so the map, the client connection and each location fix all arrive on methods of this class.
 */
public class AccessCustomer extends FragmentActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {

    TextView CustomerName1,Distance,Noting,Price,textEndTime,titleEndTime;
    /**
     * Trip2 is hidden whenever the cancel panel opens, so only Trip1 can confirm a cancel, and it
     * sends typeTrip 1.
     */
    Button CancelCustomer,myLocation2, Trip1, Trip2, NoTrip,Waze1,phoneCall1,CancelTrip1, Plus1, Minus1;
    LinearLayout minus1,DataCancelTrip,plus1, messageCancelCustomer, LinearNoting, DataCost, myLocation1;
    ImageView ProFile1;
    RelativeLayout DataCost2;

    /**
     * socket, ins and dos are written only by the customer-cancel listener thread started from
     * onCreate.
     */
    Socket socket;
    DataInputStream ins;
    DataOutputStream dos;
    /**
     * Encrypts every outgoing socket or location message with the "keyEncrypt" preference and
     * decrypts replies with "keyDecrypt".
     */
    Encrypts encrypts;

    Context mContext;
    Activity mActivity;


    public UpDataLocationTow upDataLocationTow;
    /**
     * Replaced by a new instance on every position send, each given this activity through its
     * accessCustomer field.
     */
    public UpDateLocation2 upDateLocation2;

    public OkHttpClient client;
    public OkHttpClient eagerClient;

    /**
     * Static, so its value outlives this activity; it is set to true when the position timer
     * starts and in resultLocation.
     */
    public static boolean threadRun2;
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    /**
     * Created in onMapReady; accept, cancel, call, Waze and the photo request all read the order
     * at index 0 of its list.
     */
    TempTrips temp;
    private GoogleMap mMap;
    /**
     * Holds the two endpoints of the last route that LocationPath drew, driver first and pickup
     * second.
     */
    ArrayList<LatLng> MarkerPoints;
    /**
     * The driver's latest position: read from preferences in onMapReady and replaced on each fix;
     * zoomTow centres on it.
     */
    LatLng latLng2;
    /**
     * The one route line on the map, kept so that it can be removed before a new one is drawn.
     */
    Polyline polyline;


    /**
     * Volley timeout in ms for accept, cancel and photo requests; with one retry and a multiplier
     * of 1.0 the first try waits 30000 ms and the retry 30000 + 30000 = 60000 ms.
     */
    int timeOutVolley = 30000;
    /**
     * Counts location fixes between automatic camera recentres (see onLocationChanged).
     */
    int counter = 0;
    /**
     * Zoom level for the zoom buttons and recentring; the buttons keep it between 13 and 20.
     */
    public int ZOOM = 16;
    /**
     * GoTo is false while the cancel panel is open.
     */
    boolean GoTo = true, action = false;
     boolean OnAccess = true;


    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_customer);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Map setup is asynchronous, so temp, mMap and latLng2 stay null until onMapReady runs,
        // and any handler that fires before then must cope with that.
        mapFragment.getMapAsync(this);

        mContext = this;
        mActivity = this;
        // Setting this flag now lets the first tick of the position timer send at once.
        saveLocale("UpDateLocation2", "true");

        encrypts = new Encrypts(mContext);
        // Locking the orientation keeps a rotation from recreating the activity, which would run
        // onCreate again and open a second cancel listener.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        forceRTLIfSupported();

        messageCancelCustomer = (LinearLayout) findViewById(R.id.messageCancelCustomer);
        titleEndTime = (TextView) findViewById(R.id.titleEndTime);
        textEndTime = (TextView) findViewById(R.id.textEndTime);
        CancelCustomer = (Button) findViewById(R.id.CancelCustomer);
        DataCost = (LinearLayout) findViewById(R.id.DataCost);
        DataCost2 = (RelativeLayout) findViewById(R.id.DataCost2);
        // The "customer cancelled" panel appears only when the accept request gets reply "2" or
        // "3".
        messageCancelCustomer.setVisibility(View.GONE);

        Noting = (TextView) findViewById(R.id.Noting);
        LinearNoting = (LinearLayout) findViewById(R.id.LinearNoting);
        Price = (TextView) findViewById(R.id.Price);
        Distance = (TextView) findViewById(R.id.Distance);

        ProFile1 = (ImageView) findViewById(R.id.ProFile1);
        CustomerName1 = (TextView) findViewById(R.id.CustomerName1);

        // This binds the same DataCost view as DataCost above, so tapping the price and distance
        // panel recentres the map on the driver.
        myLocation1 = (LinearLayout) findViewById(R.id.DataCost);
        myLocation2 = (Button) findViewById(R.id.myLocation2);
        Waze1 = (Button) findViewById(R.id.Waze1);

        plus1 = (LinearLayout) findViewById(R.id.plus1);
        Plus1 = (Button) findViewById(R.id.Plus1);
        minus1= (LinearLayout) findViewById(R.id.minus1);
        Minus1 = (Button) findViewById(R.id.Minus1);

        phoneCall1 = (Button) findViewById(R.id.phoneCall1);

        DataCancelTrip = (LinearLayout) findViewById(R.id.DataCancelTrip);
        CancelTrip1 = (Button) findViewById(R.id.CancelTrip1);
        Trip1 = (Button) findViewById(R.id.Trip1);
        Trip2 = (Button) findViewById(R.id.Trip2);
        NoTrip = (Button) findViewById(R.id.NoTrip);

        // The cancel-confirmation panel starts hidden and is shown only by CancelTrip1.
        DataCancelTrip.setVisibility(View.GONE);

        // finish() only schedules the close, so the rest of onCreate, including the socket
        // listener, still runs when Play services are missing.
        if (!isGooglePlayServicesAvailable()) {
            finish();
        }

        client = new OkHttpClient();
        eagerClient = client.newBuilder().readTimeout(15000, TimeUnit.MILLISECONDS).build();

        upDataLocationTow = new UpDataLocationTow(AccessCustomer.this);

        /**************************************************************************************
         Ok
         **************************************************************************************/

        Button AccessOk = (Button) findViewById(R.id.AccessOk);
        AccessOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (isNetworkConnected()) {
                    // OnAccess is cleared before the request so that repeated taps do not send
                    // duplicate accept requests. Every reply other than "1", the error listener and
                    // the offline branch set it back. GoTo is false while the cancel panel is
                    // open, which blocks accepting.
                    if (GoTo && OnAccess){
                        OnAccess = false;
                        accessCar();

                    }
                } else {
                    // The retry button in this dialog calls accessCar directly, without the GoTo
                    // and OnAccess gate; accessCar checks the network again itself.
                    OnAccess = true;
                    AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(mContext);
                    alertDialogBuilder1.setTitle(mContext.getString(R.string.AllName10));
                    alertDialogBuilder1.setMessage(mContext.getString(R.string.AllName11)).setCancelable(false)
                            .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    accessCar();
                                }
                            })
                            .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog1 = alertDialogBuilder1.create();
                    alertDialog1.show();
                }

            }
        });

                /**************************************************************************************
                 Cancel
                 **************************************************************************************/

        CancelCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Page 0 and these flags are what the main screen and the background tasks read;
                // Location2 "stop" ends the position timer at its next tick.
                saveLocale("Page", "0");
                saveLocale("startThread1", "true");
                saveLocale("watingTrip", "true");
                saveLocale("stoptthreadLocation2", "true");
                saveLocale("Location2", "stop");
                startActivity(new Intent(AccessCustomer.this, MainActivity.class));
                finish();
            }
        });

        /**************************************************************************************
         myLocation
         **************************************************************************************/

        myLocation1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recentres on the driver's latest position (latLng2) at the current ZOOM.
                zoomTow(ZOOM);
            }
        });

        myLocation2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomTow(ZOOM);
            }
        });

        /**************************************************************************************
         Waze
         **************************************************************************************/


        Waze1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // onMapReady creates temp before it assigns mMap, so a non-null mMap means temp
                // already exists.
                if (mMap != null) {

                    double LatitudeBegin = temp.getListOrder().get(0).LatitudeBegin;
                    double LongitudeBegin = temp.getListOrder().get(0).LongitudeBegin;

                    // Waze is sent only the pickup point; the driver's stored position is used
                    // only as the start point in the Google Maps fallback.
                    double Latitude = Double.valueOf(loadLocale("Latitude"));
                    double Longitude = Double.valueOf(loadLocale("Longitude"));

                    intentWaze(LatitudeBegin, LongitudeBegin, Latitude, Longitude);
                }
            }
        });

        /**************************************************************************************
         Zoom
         **************************************************************************************/

        plus1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ZOOM is raised before zoomOne runs, and only from below 20, so it stops at 20;
                // from the default 16, four taps give 17, 18, 19, 20 and a fifth does nothing.
                if (ZOOM < 20) {
                    zoomOne(++ZOOM);
                }
            }
        });

        Plus1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ZOOM < 20) {
                    zoomOne(++ZOOM);
                }
            }
        });

        minus1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lowered only from above 13, so the floor is 13; from 16 three taps reach 13.
                if (ZOOM > 13) {
                    zoomOne(--ZOOM);
                }
            }
        });

        Minus1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ZOOM > 13) {
                    zoomOne(--ZOOM);
                }
            }
        });

        /**************************************************************************************
         phoneCall
         **************************************************************************************/

        phoneCall1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Dials the phone number of the order at index 0.
                PhoneCall();
            }
        });

        /**************************************************************************************
         Cancel Trip
         **************************************************************************************/

        CancelTrip1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Blocks the accept button until NoTrip closes the panel; Trip1 sends the cancel
                // request but leaves GoTo false.
                GoTo = false;
                DataCancelTrip.setVisibility(View.VISIBLE);
                Trip2.setVisibility(View.GONE);
            }
        });

        Trip1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DataCancelTrip.setVisibility(View.GONE);
                // 1 is the only typeTrip value this screen sends.
                CancelTrips(1);
            }
        });

        NoTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the panel without cancelling allows accepting again.
                GoTo = true;
                DataCancelTrip.setVisibility(View.GONE);
            }
        });

        // Starts the listener once per onCreate; the thread restarts itself only after an empty
        // reply or an exception.
        CancelTripCustomer();

    } // onCreate

    //////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Zoom 1
     */

    public void zoomOne(int Zoom) {
        // Zooms about the current camera target rather than the driver's position, and only when
        // that target's latitude is above zero.
        try {
            CameraPosition cameraPosition = mMap.getCameraPosition();
            LatLng latLng = cameraPosition.target;

            if (mMap != null && latLng.latitude > 0) {

                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, Zoom));

            }
        } catch (Exception e) {
            Log.w("zoomOne", "........................................." + e);
        }
    }

    /**
     * Zoom 2
     */

    public void zoomTow(int Zoom) {
        // latLng2 is null until onMapReady; the NullPointerException that follows is caught and
        // logged, and the tap is ignored.
        try {

            if (mMap != null && latLng2.latitude > 0) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng2, Zoom));
            }
        } catch (Exception e) {
            Log.w("zoomTowException", "................................ " + e);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * PhoneCall
     */

    public void PhoneCall() {
        // Uses ACTION_DIAL, which opens the dialer with the number filled in and needs no call
        // permission.
        String number = temp.getListOrder().get(0).Phone;

        Intent intent_phoneCall = new Intent(Intent.ACTION_DIAL);
        // "249" goes in front of the stored number, so "123" becomes "tel:249123".
        intent_phoneCall.setData(Uri.parse("tel:" + "249" + number));

        // resolveActivity returns null when no app handles dialing, and then nothing happens.
        if (intent_phoneCall.resolveActivity(getPackageManager()) != null) {
            startActivity(intent_phoneCall);
        }

    }

    /**
     * Sends the cancel to CancelTrips.php; on success it writes the same flags as the other exits
     * and returns to MainActivity, and on failure a dialog lets the driver retry with the same
     * typeTrip.
     */
    public void CancelTrips(int typeTrip){

        try{
            if (isNetworkConnected()) {
                final ProgressDialog progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage("  " + mContext.getString(R.string.MapsOrdercancel) + "  ");
                // A non-cancelable progress dialog keeps the driver from tapping again until the
                // reply or error dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();

                String url = ApiCall.ipAddress + "CancelTrips.php";
                final RequestQueue requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                Log.w("onResponse", "cancelTrip " + response);
                                // Asks the shared queue to drop any requests still tagged with
                                // this context before the screen acts on the reply.
                                requestQueue.cancelAll(mContext);
                                progressDialog.dismiss();

                                // Only the exact reply "-1" counts as failure; any other text, the
                                // empty string included, is handled as a cancelled trip.
                                if (!response.equals("-1")){
                                    saveLocale("Page", "0");
                                    saveLocale("startThread1", "true");
                                    saveLocale("watingTrip", "true");
                                    saveLocale("messegeCancelTrip3", "false");
                                    saveLocale("stoptthreadLocation2", "true");
                                    saveLocale("Location2", "stop");
                                    startActivity(new Intent(mContext, MainActivity.class));
                                    finish();


                                }else {
                                    AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(mContext);
                                    alertDialogBuilder1.setTitle(mContext.getString(R.string.AllName10));
                                    alertDialogBuilder1.setMessage(mContext.getString(R.string.AllName11))
                                            .setCancelable(false)
                                            .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    // The retry reuses the typeTrip captured by this
                                                    // call.
                                                    CancelTrips(typeTrip);

                                                }
                                            })
                                            .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog alertDialog1 = alertDialogBuilder1.create();
                                    alertDialog1.show();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                        requestQueue.cancelAll(mContext);
                        progressDialog.dismiss();
                        Log.w("volleyError", volleyError);

                        AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(mContext);
                        alertDialogBuilder1.setTitle(mContext.getString(R.string.AllName10));
                        alertDialogBuilder1.setMessage(mContext.getString(R.string.AllName11))
                                .setCancelable(false)
                                .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        CancelTrips(typeTrip);

                                    }
                                })
                                .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog1 = alertDialogBuilder1.create();
                        alertDialog1.show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {

                        Map<String, String> params = new HashMap<>();
                        // getParams runs when Volley builds the body, so the order and driver ID
                        // are read at send time, not when the request is queued.
                        params.put("OrderID", String.valueOf(temp.getListOrder().get(0).OrderID));
                        params.put("DriverID", loadLocale("DriverID"));
                        params.put("typeTrip", String.valueOf(typeTrip));
                        return params;
                    }
                };
                // timeOutVolley with one retry: 30 s for the first try, 60 s for the retry.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeOutVolley, 1, 1.0f));
                requestQueue.add(stringRequest);
            } else {
                AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(mContext);
                alertDialogBuilder1.setTitle(mContext.getString(R.string.AllName10));
                alertDialogBuilder1.setMessage(mContext.getString(R.string.AllName11)).setCancelable(false)
                        .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                CancelTrips(typeTrip);
                            }
                        })
                        .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog1 = alertDialogBuilder1.create();
                alertDialog1.show();
            }
        }catch (Exception | OutOfMemoryError e){

        }

    }
    /**
     * getImageCustomer
     **/

    private void getImageCustomer() {
        try {
            RequestQueue requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();

            // Asks for the order's photo URL, scaled to fit within 200 by 200 pixels; the null
            // config means Volley's default bitmap format.
            ImageRequest imageRequest = new ImageRequest(temp.getListOrder().get(0).ImageProFile,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {

                            // The bitmap is also kept in the static TempTrips.proFileCustomer as
                            // well as shown.
                            TempTrips.proFileCustomer = bitmap;
                            ProFile1.setImageBitmap(bitmap);
                            requestQueue.cancelAll(mContext);
                        }
                    }, 200, 200, null,
                    new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError volleyError) {
                            requestQueue.cancelAll(mContext);
                            // A photo that does not load is left out, as "NULL" is.
                        }
                    });
            imageRequest.setRetryPolicy(new DefaultRetryPolicy(timeOutVolley, 1, 1.0f));
            requestQueue.add(imageRequest);

        } catch (Exception e) {
            Log.w("ExceptionImageCustomer1", "" + e);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * onMapReady
     **/

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Stays 0 when the order JSON cannot be read, so the first camera move then goes to
        // latitude 0, longitude 0.
        double Latitude =0, Longitude =0;
        try {
            // The list is emptied before setListOrder, so an order already in it is not read at
            // index 0 in place of this one.
            temp = new TempTrips();
            if (temp.getListOrder().size() != 0) {
                temp.getListOrder().clear();
            }

            String ListOrder = loadLocale("ListOrder");

            // Every key below is required: a missing key or a bad "ListOrder" string throws a
            // JSONException, the catch swallows it, and the list stays empty with the views left
            // at their layout text.
            JSONObject jsonObject = new JSONObject(ListOrder);
            int OrderID = jsonObject.getInt("OrderID");
            int CustomerID = jsonObject.getInt("CustomerID");
            Latitude = jsonObject.getDouble("LatitudeBegin");
            Longitude = jsonObject.getDouble("LongitudeBegin");
            double LatitudeEnd = jsonObject.getDouble("LatitudeEnd");
            double LongitudeEnd = jsonObject.getDouble("LongitudeEnd");
            String LocationNameBegin = jsonObject.getString("LocationNameBegin");
            String LocationNameEnd = jsonObject.getString("LocationNameEnd");
            double Price = jsonObject.getDouble("Price");
            double Distance = jsonObject.getDouble("Distance");
            String Phone = jsonObject.getString("Phone");
            int CostKm = jsonObject.getInt("CostKm");
            int ServiceID = jsonObject.getInt("ServiceID");
            String CustomerName = jsonObject.getString("CustomerName");
            String ImageProFile = jsonObject.getString("ImageProFile");
            String Noting = jsonObject.getString("Noting");
            String TaxiName = jsonObject.getString("TaxiName");
            String Rang = jsonObject.getString("Rang");
            double Cost = jsonObject.getDouble("Cost");


            temp.setListOrder(OrderID, CustomerID, Latitude, Longitude, LatitudeEnd,
                    LongitudeEnd, LocationNameBegin, LocationNameEnd, Price, Distance,
                    Phone, CostKm, ServiceID, CustomerName, ImageProFile, Noting,
                    TaxiName, Rang, Cost);

            CustomerName1.setText(temp.getListOrder().get(0).CustomerName);

            // "NULL" is the marker for a missing value; the price and distance panels are hidden
            // only when the destination name is "NULL" and its latitude is exactly 0.
            if (temp.getListOrder().get(0).LocationNameEnd.equals("NULL")
                    && temp.getListOrder().get(0).LatitudeEnd == 0) {
                DataCost.setVisibility(View.GONE);
                DataCost2.setVisibility(View.GONE);

            } else {
                // The value is appended as a double, so a price of 150 shows as "150.0 SDG ".
                this.Price.setText(temp.getListOrder().get(0).Price + " SDG ");
                this.Distance.setText(temp.getListOrder().get(0).Distance + " " + mContext.getString(R.string.MapsOrderkm));
            }

            // A note equal to "NULL" hides its whole row instead of showing the text.
            if (!temp.getListOrder().get(0).Noting.equals("NULL")) {
                this.Noting.setText(temp.getListOrder().get(0).Noting);
            } else {
                LinearNoting.setVisibility(View.GONE);
            }

        } catch (Exception e) {

        }


        mMap = googleMap;

        // The driver's position comes from preferences written by earlier location fixes; the
        // first fix on this screen replaces it.
        latLng2 = new LatLng(Double.valueOf(loadLocale("Latitude")), Double.valueOf(loadLocale("Longitude")));
        LatLng latLng1 = new LatLng(Latitude, Longitude);

        // Without either location permission, this returns before the location client, the route
        // and the photo request are set up, leaving only the order text on screen.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The blue location dot stays, but its built-in button is hidden because this screen has
        // its own recentre buttons.
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);

        //Initialize Google Play Services
        buildGoogleApiClient();
        // Connecting makes onConnected run, and that is where location updates are requested.
        mGoogleApiClient.connect();

        // Later animateCamera calls from customizeOnMapReady and the route reply replace this
        // move, so the view that finally stays is the framed route.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng1, 16.5f));

            customizeOnMapReady();
        // An order that could not be read above has no photo to load.
        if (temp.getListOrder().size() != 0 && !temp.getListOrder().get(0).ImageProFile.equals("NULL")) {
            getImageCustomer();
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * CancelTripCustomer
     **/

    private void CancelTripCustomer() {
        // The cancel listener runs on a plain Thread because the socket connect and readUTF block.
        Thread threadAcceptCustomer = new Thread(new Runnable() {
            public void run() {

                try {
                    // Connects to ApiCall.IP on port 8446; a failed connect goes to the outer
                    // catch and is retried a second later.
                    socket = new Socket(ApiCall.IP, 8446);

                    dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

                    // Fields separated by ";": driver ID, 2, order ID, 3, latitude, longitude.
                    // With DriverID "12", OrderID "34" and a stored position of "1.50", "2.5", the
                    // key is "12;2;34;3;1.5;2.5", because Double.valueOf normalises the number.
                    String key = loadLocale("DriverID") + ";" + "2" + ";"
                            + loadLocale("OrderID") + ";" + "3" + ";"
                            + Double.valueOf(loadLocale("Latitude")) + ";"
                            + Double.valueOf(loadLocale("Longitude"));

                    String messageEncrypt = encrypts.Encrypt(loadLocale("keyEncrypt"), key);

                    Log.w("messageEncrypt4", "........................ " + messageEncrypt);


                    // writeUTF sends a two-byte length followed by modified UTF-8, and readUTF
                    // below expects the reply in the same framing; readUTF blocks until the server
                    // answers or the connection fails.
                    dos.writeUTF(messageEncrypt);
                    dos.flush();

                    ins = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                    String Result = ins.readUTF();

                    Log.w("Responce4", "........................ " + Result);
                    String Message = encrypts.Decrypt(loadLocale("keyDecrypt"), Result);

                    if (!Message.isEmpty()) {

                        try {

                            String message[] = Message.split(";");
                            // The reply must start with field "3", and its third field, read as an
                            // integer, must equal the driver ID; Integer.valueOf drops leading
                            // zeros, so "3;x;012" matches DriverID "12", while a non-numeric third
                            // field throws and is caught below.
                            if (message[0].equals("3") &&
                                    String.valueOf(Integer.valueOf(message[2])).equals(loadLocale("DriverID"))) {
                                // startActivity and finish are called through runOnUiThread so
                                // that they run on the main thread, not on this socket thread.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        saveLocale("Page", "0");
                                        saveLocale("startThread1", "true");
                                        saveLocale("watingTrip", "true");
                                        // ShowCancel "1" is the only flag set on this exit and not
                                        // on the others.
                                        saveLocale("ShowCancel", "1");
                                        saveLocale("messegeCancelTrip3", "false");
                                        saveLocale("stoptthreadLocation2", "true");
                                        saveLocale("CancelTripCustomer", "null");
                                        saveLocale("Location2", "stop");
                                        startActivity(new Intent(AccessCustomer.this, MainActivity.class));
                                        finish();
                                    }
                                });
                            }

                        } catch (Exception e) {
                            Log.w("CancelTrip 2 Exception ", "" + e);
                        }
                    } else {

                        Log.w("CancelTrip 2", ".........................isEmpty");
                        // An empty decrypted reply closes this socket and retries by calling run()
                        // again on this thread.
                        socket.close();
                        run();
                    }

                    // Once a non-empty reply has been handled, matching or not, the streams are
                    // closed and this thread ends without starting another listener.
                    try {
                        socket.close();
                        dos.close();
                        ins.close();
                    } catch (Exception e) {
                        Log.w("socket", ".....................................  4-2");
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    Log.w("CancelTrip 2 Socket1 ", ".............." + e);
                    // Any connection, encryption or parse failure closes what was opened and
                    // retries a second later on a new thread, so the stack does not grow and an
                    // unreachable server is not called in a tight loop.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception closing) {
                            Log.w("socket", "" + closing);
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException interrupted) {
                        Log.w("CancelTrip 2", "" + interrupted);
                    }
                    CancelTripCustomer();
                }
            }
        });

        threadAcceptCustomer.start();
    }

    /**
     * create or request to accessCar
     */

    public void accessCar() {

        // Sends status "3" for the order to UpDateStatus.php; reply "1" moves on to BeginTrip,
        // while "2" and "3" show the customer-cancelled panel, with "2" also setting the end-time
        // title and text.
        try {

            if (isNetworkConnected()) {

                final ProgressDialog progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage("  " + mContext.getString(R.string.Calling) + "  ");
                progressDialog.setCancelable(false);
                progressDialog.show();

                String url = ApiCall.ipAddress + "UpDateStatus.php";

                final RequestQueue requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                requestQueue.cancelAll(mContext);
                                progressDialog.dismiss();
                                if (response.equals("1")) {

                                    // Page 3 and the reset counters prepare the BeginTrip screen;
                                    // Location2 "stop" ends this screen's position timer.
                                    saveLocale("Page", "3");
                                    saveLocale("startThread3", "true");
                                    saveLocale("stoptthreadLocation2", "true");
                                    saveLocale("cancelTimer1","false");
                                    saveLocale("CounterTime1", String.valueOf(0));
                                    saveLocale("CounterTime2", String.valueOf(0));
                                    saveLocale("timeCancel", "false");
                                    saveLocale("messegeCancelTrip3", "false");
                                    saveLocale("messegeCancelTrip4", "true");
                                    saveLocale("Location2", "stop");
                                    startActivity(new Intent(AccessCustomer.this, BeginTrip.class));
                                    finish();


                                } else if (response.equals("2")) {
                                    // Every reply other than "1" sets OnAccess back to true, so
                                    // the driver can tap accept again.
                                    OnAccess = true;
                                    messageCancelCustomer.setVisibility(View.VISIBLE);
                                    titleEndTime.setText(mContext.getString(R.string.MapsOrderTitleEndTime));
                                    textEndTime.setText(mContext.getString(R.string.MapsOrderTextEndTime));

                                } else if (response.equals("3")) {
                                    OnAccess = true;
                                    messageCancelCustomer.setVisibility(View.VISIBLE);

                                } else {
                                    // "-1" (bad fields) or any other reply offers a retry.
                                    OnAccess = true;
                                    AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(mContext);
                                    alertDialogBuilder1.setTitle(mContext.getString(R.string.AllName10));
                                    alertDialogBuilder1.setMessage(mContext.getString(R.string.AllName11))
                                            .setCancelable(false)
                                            .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    accessCar();

                                                }
                                            })
                                            .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog alertDialog1 = alertDialogBuilder1.create();
                                    alertDialog1.show();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                        OnAccess = true;
                        requestQueue.cancelAll(mContext);
                        progressDialog.dismiss();

                        AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(mContext);
                        alertDialogBuilder1.setTitle(mContext.getString(R.string.AllName10));
                        alertDialogBuilder1.setMessage(mContext.getString(R.string.AllName11))
                                .setCancelable(false)
                                .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        accessCar();
                                    }
                                })
                                .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog1 = alertDialogBuilder1.create();
                        alertDialog1.show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {

                        Map<String, String> params = new HashMap<>();
                        // Status is always "3" and Time always "0" from this screen.
                        params.put("OrderID", String.valueOf(temp.getListOrder().get(0).OrderID));
                        params.put("DriverID", loadLocale("DriverID"));
                        params.put("Status", String.valueOf("3"));
                        params.put("Time", String.valueOf("0"));
                        return params;
                    }
                };
                // 30 s for the first try and 60 s for the single retry.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeOutVolley, 1, 1.0f));
                requestQueue.add(stringRequest);
            } else {
                OnAccess = true;
                AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(mContext);
                alertDialogBuilder1.setTitle(mContext.getString(R.string.AllName10));
                alertDialogBuilder1.setMessage(mContext.getString(R.string.AllName11)).setCancelable(false)
                        .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                accessCar();

                            }
                        })
                        .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog1 = alertDialogBuilder1.create();
                alertDialog1.show();

            }
        } catch (Exception | OutOfMemoryError e) {

        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * buildGoogleApiClient
     **/

    private boolean isGooglePlayServicesAvailable() {
        // Returns true only for ConnectionResult.SUCCESS; when the user can fix the problem,
        // Google's resolution dialog is shown first, with request code 0.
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

    /** The location updates and the client end with the screen. */
    @Override
    protected void onDestroy() {
        // The client is built only in onMapReady after the permission check, so it can still be
        // null here.
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * Registers this activity for connection callbacks and failures and adds only the location
     * API.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }
    //////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * onConnected,onLocationChanged,onConnectionSuspended,onConnectionFailed
     **/

    @Override
    public void onConnected(Bundle bundle) {
        // Asks for a fix about every 5 s, but accepts them as often as every 3 s, at balanced
        // power accuracy.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(3000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // The same permission check as in onMapReady; without permission no updates are requested
        // and onLocationChanged never runs.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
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

        // Each fix is saved to the "Latitude" and "Longitude" preferences, which the socket
        // listener, the position sender, Waze and the route read.
        saveLocale("Latitude", String.valueOf(location.getLatitude()));
        saveLocale("Longitude", String.valueOf(location.getLongitude()));
        LatLng latLng1 = new LatLng(location.getLatitude(), location.getLongitude());
        latLng2 = new LatLng(location.getLatitude(), location.getLongitude());

        // startThread2 acts as a one-time switch: the first fix that sees "true" turns it off and
        // starts the timer, so later fixes do not start more timers unless something else sets it
        // back to "true".
        if (loadLocale("startThread2").equals("true")) {
            saveLocale("startThread2", "false");
            threadRun2 = true;
            saveLocale("Location2", "Nostop");
            saveLocale("UpDateLocation2", "true");
            UpDateLocation2();
        }


        // The camera follows the driver only on every sixth fix: counter goes 0 to 5, and on the
        // fix where it is 5 the camera moves and counter is reset; at 5 s per fix that is about
        // every 30 s.
        if (counter == 5) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng1, ZOOM));
            counter = 0;
        } else {
            counter++;
        }

    }
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * UpDateLocation
     */
    public void resultLocation(final String LocationUpdate) {
        // Only sets the static flag; the argument is not read.
        threadRun2 = true;
    }

    /**
     * The TimerTask runs on the Timer's own background thread, first after 1000 ms and then every
     * 1000 ms, until Location2 is "stop".
     */
    private void UpDateLocation2() {

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                // The UpDateLocation2 flag works as a one-slot gate: the tick that sees "true"
                // sets it to "false" before sending, so a second send does not start until
                // something sets the flag to "true" again (onCreate, onLocationChanged or a failed
                // send).
                if (loadLocale("UpDateLocation2").equals("true")) {
                    saveLocale("UpDateLocation2", "false");
                    gettingUpDateLocation2();
                }
                // Every exit from this screen writes Location2 "stop", which ends this timer.
                // onLocationChanged writes "Nostop" before it creates the task.
                if (loadLocale("Location2").equals("stop")) {
                    Log.w("Stop", "................................. UpDateLocation2");
                    timer.cancel();
                }
            }
        }, 1000, 1000);
    }

    /**
     * Builds the key "driverID;4;0;2;latitude;longitude", for example "12;4;0;2;1.5;2.5", encrypts
     * it and hands it to a new UpDateLocation2.
     */
    public void gettingUpDateLocation2() throws NullPointerException {
        upDateLocation2 = null;
        upDateLocation2 = new UpDateLocation2(mContext);
        upDateLocation2.accessCustomer = this;

        try {

            String key = loadLocale("DriverID") + ";" + "4" + ";" + "0" + ";" + "2" + ";" +
                    Double.valueOf(loadLocale("Latitude")) + ";" +
                    Double.valueOf(loadLocale("Longitude"));

            String messageEncrypt = encrypts.Encrypt(loadLocale("keyEncrypt"), key);


            // The reply is not returned here; it is delivered through the accessCustomer reference
            // set above.
            upDateLocation2.loadDataFromServer(messageEncrypt);

        } catch (Exception e) {
            // When the key cannot be built, encrypted or sent, the gate flag is set back to "true"
            // so that the next timer tick tries again.
            saveLocale("UpDateLocation2", "true");
            Log.w("gettingUpDateLocation2", "................................. Exception" + e);
        }

    }

    /**
     * Decrypts the reply only to log it; no state changes here.
     */
    public void ResultUpDateLocation2(final String LocationUpdate) {

        if (LocationUpdate != null) {
            try {

                String Message = encrypts.Decrypt(loadLocale("keyDecrypt"), LocationUpdate);
                Log.w("Result2 ", "......................" + Message);
            } catch (Exception e) {
                Log.w("ExceptupDateLocation2 ", "......................" + e);

            }
        } else {
            Log.w("ResultupDateLocation2 ", ".......................null");

        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Path
     */
    public void customizeOnMapReady() {

        // Draws the route from the driver's stored position to the order's pickup point; a missing
        // position or an empty order list throws and is logged.
        try {

            Log.w("Path 2", ".....................customizeOnMapReady Latitude " + loadLocale("Latitude"));

            LatLng Location1 = new LatLng(Double.valueOf(loadLocale("Latitude")), Double.valueOf(loadLocale("Longitude")));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Location1, 13.5f));

            // Drive true gives the car icon at the driver and the pin icon at the pickup point.
            LocationPath(Location1, new LatLng(temp.getListOrder().get(0).LatitudeBegin,
                    temp.getListOrder().get(0).LongitudeBegin), true);

        } catch (Exception e) {
            Log.w("Exception 2 ", ".........................................customizeOnMapReady " + e);
        }
    }

    /**
     * Replaces whatever is on the map with two markers and then requests a route between them; the
     * line is drawn later, when the directions reply arrives.
     */
    public void LocationPath(LatLng Location1, LatLng Location2, boolean Drive) {

        try {

            if (mMap != null) {
                // clear removes every marker and polyline from the map, the previous route line
                // included.
                mMap.clear();
            }

            if (polyline != null) {
                polyline.remove();
            }

            MarkerPoints = new ArrayList<>();

            MarkerPoints.add(Location1);

            MarkerOptions Options_Location1 = new MarkerOptions();
            Options_Location1.position(Location1);

            // Drive picks the icon pair: car and location2 when true, location2 and location4 when
            // false.
            if (Drive) {
                Options_Location1.icon(bitmapDescriptor(mContext, R.drawable.markercar1));
            } else {
                Options_Location1.icon(bitmapDescriptor(mContext, R.drawable.location2));
            }
            mMap.addMarker(Options_Location1);


            MarkerPoints.add(Location2);

            MarkerOptions Options_Location2 = new MarkerOptions();
            Options_Location2.position(Location2);

            if (Drive) {
                Options_Location2.icon(bitmapDescriptor(mContext, R.drawable.location2));
            } else {
                Options_Location2.icon(bitmapDescriptor(mContext, R.drawable.location4));
            }
            mMap.addMarker(Options_Location2);

            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(Location2, 13.5f));
            // The endpoints are saved to preferences because the success listener gets only the
            // parsed DirectionObject and reads them back from there to frame the camera.
            saveLocale("LatitudePath1", String.valueOf(Location1.latitude));
            saveLocale("LongitudePath1", String.valueOf(Location1.longitude));
            saveLocale("LatitudePath2", String.valueOf(Location2.latitude));
            saveLocale("LongitudePath2", String.valueOf(Location2.longitude));

            // Helper.getUrl builds the directions request from the two coordinate pairs, each
            // passed as a string.
            getDirectionFromDirectionApiServer(Helper.getUrl(String.valueOf(Location1.latitude), String.valueOf(Location1.longitude),
                    String.valueOf(Location2.latitude), String.valueOf(Location2.longitude)));

        } catch (Exception e) {
            Log.w("Exception ", "..................  2  .......................LocationPath " + e);
        }

    }

    private void getDirectionFromDirectionApiServer(String url) {
        Log.w("getDirectionFrom ", "..................  2  .......................getDirectionFromDirectionApiServer");

        // GsonRequest parses the JSON reply into a DirectionObject before the success listener
        // runs.
        GsonRequest<DirectionObject> serverRequest = new GsonRequest<DirectionObject>(
                Request.Method.GET,
                url,
                DirectionObject.class,
                createRequestSuccessListener(),
                createRequestErrorListener());
        // A 15 s timeout with one retry: 15 s for the first try and 30 s for the retry.
        serverRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f));

        VolleySingleton.getInstance(mContext).addToRequestQueue(serverRequest);
    }


    private Response.Listener<DirectionObject> createRequestSuccessListener() {
        Log.w("RequestSuccess ", "......................  2  ...................createRequestSuccessListener");
        return new Response.Listener<DirectionObject>() {
            @Override
            public void onResponse(DirectionObject response) {
                try {
                    Log.w("Response", "......................  2  ..............." + response.toString());
                    // Only a reply whose status is "OK" draws a route; any other status is logged
                    // and the map keeps just the two markers.
                    if (response.getStatus().equals("OK")) {

                        List<LatLng> mDirections = getDirectionPolylines(response.getRoutes());
                        Log.w("createRequest  ", " if ...........  2  .................................. OK " + mDirections);

                        drawRouteOnMap(mMap, mDirections);

                        try {
                            // This local latLng2 hides the field of the same name, so the driver's
                            // position field is not changed here.
                            LatLng latLng1 = new LatLng(Double.valueOf(loadLocale("LatitudePath1")), Double.valueOf(loadLocale("LongitudePath1")));
                            LatLng latLng2 = new LatLng(Double.valueOf(loadLocale("LatitudePath2")), Double.valueOf(loadLocale("LongitudePath2")));

                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            builder.include(latLng1);
                            builder.include(latLng2);
                            LatLngBounds bounds = builder.build();
                            // Keeps both endpoints at least 18 pixels inside the map edges.
                            int padding = 18;

                            final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                            mMap.animateCamera(update, new GoogleMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    // Once the bounds animation finishes, the camera zooms out one
                                    // more level so that the markers sit clear of the edges.
                                    final CameraUpdate update = CameraUpdateFactory.zoomBy(-1.0f);
                                    mMap.animateCamera(update);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                        } catch (Exception e) {
                            Log.w("Exception ", ".........................................animateCamera " + e);
                        }

                    } else {
                        Log.w("createRequest  ", "................  2  ............................. else");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w("createRequestException ", "...............  2  .............................." + e.getMessage());

                }
            }
        };
    }


    private Response.ErrorListener createRequestErrorListener() {
        Log.w("RequestError ", "....................  2  .....................createRequestErrorListener");

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    error.printStackTrace();
                    Log.w("ErrorListener  ", "............  2  .............." + error.getMessage());

                } catch (Exception e1) {
                    Log.w("Exception  ", "................  2  ..............." + e1.getMessage());

                }
            }
        };
    }


    /**
     * Collects the decoded points of every step of every returned route
     */
    private List<LatLng> getDirectionPolylines(List<RouteObject> routes) {
        // Joins the decoded points of every step of every leg of every route, in order, into one
        // list, so two returned routes would be drawn as one connected line; no routes gives an
        // empty list.
        List<LatLng> directionList = new ArrayList<>();

        for (RouteObject route : routes) {

            List<LegsObject> legs = route.getLegs();

            for (LegsObject leg : legs) {
                List<StepsObject> steps = leg.getSteps();
                for (StepsObject step : steps) {
                    String points = step.getPolyline().getPoints();
                    List<LatLng> singlePolyline = decodePoly(points);
                    for (LatLng direction : singlePolyline) {
                        directionList.add(direction);
                    }
                }
            }
        }

        return directionList;
    }

    /**
     * Method Used to draw the Route / polyline for the given source and destination on google map view
     */
    private void drawRouteOnMap(GoogleMap map, List<LatLng> mDirections) {

        // Removing the old line first keeps a single route line on the map.
        if (polyline != null)
            polyline.remove();

        PolylineOptions options = new PolylineOptions();
        // 10 pixels wide; geodesic makes each segment follow the earth's curvature.
        options.width(10);
        options.color(Color.parseColor("#ff8a00"));
        options.geodesic(true);

        options.addAll(mDirections);
        polyline = map.addPolyline(options);
    }

    /**
     * Method to decode polyline points
     *
     * @return List<LatLng> route.
     */
    private List<LatLng> decodePoly(String encoded) {
        // Decodes the standard encoded-polyline format: each character minus 63 carries 5 bits,
        // least significant group first, and the 0x20 bit means another character follows; values
        // are deltas from the previous point in units of 1e-5 degrees. For example, "A" is 65 - 63
        // = 2, which ends the value and gives +1, that is 0.00001 degrees; "@" is 1, which gives
        // -1.
        List<LatLng> poly = new ArrayList();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                // index advances inside both loops, so a string that ends in the middle of a value
                // throws StringIndexOutOfBoundsException.
                b = encoded.charAt(index++) - 0x3F;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit holds the sign: 2 (binary 10) becomes 1, and 1 (binary 01) becomes ~0 =
            // -1.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 0x3F;
                result |= (b & 0x1F) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // lat and lng are running totals, so each point is the sum of all deltas so far
            // divided by 100000.
            LatLng p = new LatLng(((double) lat / 1E5),
                    ((double) lng / 1E5));
            poly.add(p);
        }
        return poly;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Intent Waze
     *
     */

    public void intentWaze(double Latitude1, double Longitude1, double myLatitude, double myLongitude) {

        try {
            // Asks Waze to navigate to the given point; startActivity throws
            // ActivityNotFoundException when no app handles the waze scheme.
            String uri = "waze://?ll=" + Latitude1 + "," + Longitude1 + "&navigate=yes";
            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException ex) {
            try {

                // The fallback opens a maps URL with saddr set to the driver's position and daddr
                // set to the pickup point.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?"
                                + "saddr=" + myLatitude + "," + myLongitude + "&daddr=" + Latitude1 + "," + Longitude1));
                // setClassName pins the intent to the Google Maps activity; when that app is
                // missing, the inner catch swallows the error and nothing opens.
                intent.setClassName("com.google.android.apps.maps",
                        "com.google.android.maps.MapsActivity");
                startActivity(intent);
            } catch (ActivityNotFoundException innerEx) {
            }
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////


    /**
     * bitmap Descriptor
     */

    private BitmapDescriptor bitmapDescriptor(Context context, int vectorResId) {
        // Map markers need a bitmap, so the vector drawable is drawn at its intrinsic size onto an
        // ARGB_8888 bitmap and wrapped for the map.
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Each key is kept in its own preferences file named after the key; commit writes to disk
     * before returning, so the timer or socket thread that reads the key next sees the new value.
     */
    public void saveLocale(String name, String value) {
        SharedPreferences settings = getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(name, value);
        editor.commit();
    }

    /**
     * Returns "" for a key never saved, which Double.valueOf rejects with NumberFormatException at
     * the coordinate reads.
     */
    public String loadLocale(String name) {
        SharedPreferences prefs = getSharedPreferences(name, Context.MODE_PRIVATE);
        return prefs.getString(name, "");
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)

    private void forceRTLIfSupported() {
        // Right-to-left layout is forced only on API 17 and above, where setLayoutDirection
        // exists.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True whenever an active network exists, even one with no working internet; requests on
        // such a network fail through the Volley error listeners.
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * The back key does nothing, so this screen is left only by accepting, by a cancel or by the
     * customer-cancel message.
     */
    @Override
    public void onBackPressed() {
    }

}
