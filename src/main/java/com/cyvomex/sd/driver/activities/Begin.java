/*
 * Runs the startup screen. It resets many flags in preferences, opens a server socket on port 8448
 * and starts the GetDataTrip and UpDateIPAddress services. It then POSTs the device and driver
 * identifiers to the server and stores the fields of the reply. Depending on the reply, it shows a
 * phone-number prompt, loads the profile photo, or goes straight to routing. Routing opens SignUp
 * when the server's app version matches the installed versionName, and VersionApp otherwise. Every
 * network or parse failure ends in the same retry-or-close dialog, and retry simply calls
 * getDataDriver again.
 */
package com.cyvomex.sd.driver.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.cyvomex.sd.driver.Line.VolleySingleton;
import com.cyvomex.sd.driver.Connections.ApiCall;
import com.cyvomex.sd.driver.R;
import com.cyvomex.sd.driver.assisstent.GetDataTrip;
import com.cyvomex.sd.driver.assisstent.TempTrips;
import com.cyvomex.sd.driver.assisstent.UpDateIPAddress;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every value it persists goes through saveLocale, so each key lives in its own preferences file.
 * Other screens read those values back by the same key.
 */
public class Begin extends AppCompatActivity {

    Context mContext;
    /**
     * versionCode is filled from the reply's "AppDriver" field. curVersion is the installed
     * versionName. intent() compares the two to pick the next screen.
     */
    String versionCode, curVersion;
    /**
     * The field is static, so it keeps whatever socket was last opened successfully, even across
     * new instances of this activity.
     */
    public static ServerSocket serverSocket;
    /**
     * Timeout in milliseconds for the driver-data request; getDataDriver passes it to the retry
     * policy.
     */
    int timeOutVolley = 30000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_begin);
        mContext = this;
        // Locking keeps the current orientation. Without it, a rotation would recreate the
        // activity, rerun onCreate and send the request again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        /*************************************************************************************************/
        saveLocale("GoToffLine", "false");
        saveLocale("cancelTimeOnLine", "false");
        saveLocale("UpDateLocation1", "true");
        // The package name is written out here. If the lookup fails, curVersion stays null,
        // versionCode.equals(null) is false, and intent() then opens VersionApp.
        try {
            curVersion = getPackageManager().getPackageInfo("com.cyvomex.sd.driver", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("NameNotFoundException  ", "" + e);
            e.printStackTrace();
        }
        /*************************************************************************************************/
        saveLocale("StopUpDateIP", "false");
        // This "0" is sent as the IPAddress parameter unless something writes a new value before
        // Volley builds the request body.
        saveLocale("IPAddress", "0");
        /*************************************************************************************************/
        //to Stop send Location Driver to server
        saveLocale("Forbidden", "false");
        saveLocale("ServicesID", String.valueOf(1));
        //******************************************Life***********************************************//
        saveLocale("GoToChannel", "true");
        /*************************************************************************************************/
        //Start Switch to use it in Life Cycle
        saveLocale("StartOnLine", "false");
        //save Status To know if ( User select Switch is waitin Trip Or No)
        saveLocale("watingTrip", "true");
//save To Update Status Driver in Server
        saveLocale("UpDateStatus", "false");
/*************************************************************************************************/
        //save To Update Image Driver / Car from Server
        saveLocale("UpDateImage", "true");
//IntentPage
        saveLocale("IntentPage", "true");
//To cancel timer connect in First Connect
        saveLocale("cancelTimer1", "false");
//To cancel timer connect in Second Connect
        saveLocale("cancelTimer2", "false");
        //Start TH 1
        saveLocale("startThread1", "true");
        //Start TH 2
        saveLocale("startThread2", "true");
        //Start TH 3
        saveLocale("startThread3", "true");
        //Start TH 4
        saveLocale("startThread4", "true");
        //Stop FirstThread SendingLocationDriver
        saveLocale("stoptthreadLocation1", "false");
        //Stop SecondThread SendingLocationDriver
        saveLocale("stoptthreadLocation2", "false");
        //Stop ThiredThread SendingLocationDriver
        saveLocale("stoptthreadLocation3", "false");
        //Stop ForthThread SendingLocationDriver
        saveLocale("stoptthreadLocation4", "false");
//check if Network Connected
        if (isNetworkConnected()) {
            // The request is asynchronous, so onCreate goes on to open the socket and start both
            // services before any reply arrives.
            getDataDriver();
        } else {
            // The dialog can't be cancelled, so the user has to pick retry or close. Retry calls
            // getDataDriver without checking the network again; if it fails, the error listener
            // shows this same dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.AllName10));
            builder.setMessage(mContext.getString(R.string.AllName11))
                    .setCancelable(false)
                    .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            getDataDriver();
                        }
                    })
                    .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        //Server
        try {
            // If the port is already bound, the constructor throws, the exception is only logged,
            // and the static field keeps its previous socket.
            serverSocket = new ServerSocket(8448);
            serverSocket.setReuseAddress(true);
        } catch (Exception e) {
            Log.w("IOException ", "" + e);
        }
        saveLocale("StopLiseaner", "false");
        // These keys hold the text "null", not a Java null, so a reader has to compare strings to
        // detect the empty state.
        saveLocale("EndTimeTrips", "null");
        saveLocale("Trips", "null");
        saveLocale("CancelTripCustomer", "null");
        // The listener on 8448 and the public-IP watcher run with the flags set above.
        startService(new Intent(mContext, GetDataTrip.class));
        // Both services start on every run of onCreate, including when the user later chooses
        // close in a failure dialog.
        startService(new Intent(mContext, UpDateIPAddress.class));

    }

    /********************************************************************************/
    public void getDataDriver() {
        try {
            String url = ApiCall.ipAddress + "getDataDriver.php";
            // Uses the app-wide Volley queue, so requests from other screens share its dispatch
            // threads.
            final RequestQueue requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    //  Stoping our MYVolley
                    Log.w("on............", "....................stringRequest");
                    // Cancels any still-queued requests tagged with this activity before the reply
                    // is handled.
                    requestQueue.cancelAll(mContext);
                    if (response != null) {
                        Log.w("onResponse ", "" + response);
                        // The raw reply is stored before parsing, so it stays saved even when
                        // parsing below throws.
                        saveLocale("getDataDriver", response);
                        try {
                            // Expected shape: element 0 an array, element 1 the object holding the
                            // fields, element 2 an array. Calls whose result is discarded only
                            // make a malformed response throw. The catch at the end then offers the
                            // retry dialog.
                            final JSONArray jsonArray = new JSONArray(response);
                            // loadLocale returns "" for a key never saved, so a fresh install
                            // takes the else branch and sends zeros in getParams.
                            if (loadLocale("Flag").equals("true")) {
                                Log.w("if  ", "......................................if");
                                jsonArray.getJSONArray(0);
                                JSONObject jsonObject1 = jsonArray.getJSONObject(1);
                                jsonArray.getJSONArray(2);
                                saveLocale("keyEncrypt", "ENCRYPT_KEY_PLACEHOLDER");
                                saveLocale("keyDecrypt", "DECRYPT_KEY_PLACEHOLDER");
                                // Kept in the field rather than in preferences, because intent()
                                // reads it later in this same instance.
                                versionCode = jsonObject1.getString("AppDriver");
                                Log.w("Start  ", "..................2");
                                String callCenter = jsonObject1.getString("callCenter");
                                Log.w("Start  ", "..................3");
                                String UpDateDriver = jsonObject1.getString("UpDateDriver");
                                Log.w("Start  ", "..................4");
                                String Cost = jsonObject1.getString("Cost");
                                saveLocale("keyEncrypt", "ENCRYPT_KEY_PLACEHOLDER");
                                saveLocale("keyDecrypt", "DECRYPT_KEY_PLACEHOLDER");
                                Log.w("Start  ", "..................5");
                                saveLocale("callCenter", callCenter);
                                Log.w("Start  ", "..................6");
                                saveLocale("UpDateDriver", UpDateDriver);
                                Log.w("Start  ", "..................7");
                                saveLocale("Cost", Cost);
                                Log.w("Start  ", "..................8");
                                String CarNo = jsonObject1.getString("CarNo");
                                Log.w("Start  ", "..................9");
                                String Status = jsonObject1.getString("Status");
                                Log.w("Start  ", "..................10");
                                String DriverName = jsonObject1.getString("DriverName");
                                Log.w("Start  ", "..................11");
                                String Phone = jsonObject1.getString("Phone");
                                Log.w("Start  ", "..................12");
                                String ImageProFile = jsonObject1.getString("ImageProFile");
                                Log.w("Start  ", "..................13");
                                String CarColor = jsonObject1.getString("CarColor");
                                Log.w("Start  ", "..................14");
                                String CarName = jsonObject1.getString("CarName");
                                Log.w("Start  ", "..................15");
                                String CarNumber = jsonObject1.getString("CarNumber");
                                Log.w("Start  ", "..................16");
                                String TimeTrips = jsonObject1.getString("TimeTrips");
                                Log.w("Start  ", "..................17");
                                String PhoneNumber = jsonObject1.getString("PhoneNumber");
                                Log.w("Start  ", "..................18");
                                saveLocale("DriverName", DriverName);
                                Log.w("Start  ", "..................19");
                                saveLocale("Phone", Phone);
                                Log.w("Start  ", "..................20");
                                saveLocale("ImageProFile", ImageProFile);
                                Log.w("Start  ", "..................21");
                                saveLocale("carColor", CarColor);
                                Log.w("Start  ", "..................22");
                                saveLocale("carName", CarName);
                                Log.w("Start  ", "..................23");
                                saveLocale("carNumber", CarNumber);
                                Log.w("Start  ", "..................24");
                                saveLocale("Status", Status);
                                Log.w("Start  ", "..................25  " + TimeTrips);
                                // For example, "12:05" splits into "12" and "05"; Integer.valueOf
                                // gives 12 and 5, so CounterTime1 and CounterTime3 get "12" and
                                // CounterTime2 and CounterTime4 get "5". A value with no colon, or
                                // one that isn't numeric, throws, and the catch shows the retry
                                // dialog.
                                if (!TimeTrips.equals("null")) {
                                    if (!TimeTrips.equals("0")) {
                                        Log.w("Start  ", "..................26");
                                        String[] separated = TimeTrips.split(":");
                                        Log.w("Start  ", "..................27");
                                        int CounterTime1 = Integer.valueOf(separated[0]);
                                        Log.w("Start  ", "..................28");
                                        int CounterTime2 = Integer.valueOf(separated[1]);
                                        Log.w("Start  ", "..................29");
                                        saveLocale("CounterTime1", String.valueOf(CounterTime1));
                                        Log.w("Start  ", "..................30");
                                        saveLocale("CounterTime2", String.valueOf(CounterTime2));
                                        Log.w("Start  ", "..................31");
                                        saveLocale("CounterTime3", String.valueOf(CounterTime1));
                                        Log.w("Start  ", "..................32");
                                        saveLocale("CounterTime4", String.valueOf(CounterTime2));
                                        Log.w("Start  ", "..................33");
                                    }
                                }
                                // Any status other than exactly "notActive", including the text
                                // "null", counts as active.
                                if (!Status.equals("notActive")) {
                                    Log.w("Start  ", "..................34");
                                    saveLocale("Check", "true");
                                    Log.w("Start  ", "..................35");
                                    // "CarNumber" here takes the CarNo field. It differs from
                                    // "carNumber" stored above, because keys that differ in case
                                    // name different preference files.
                                    saveLocale("CarNumber", CarNo);
                                    Log.w("Start  ", "..................36");
                                } else {
                                    saveLocale("Check", "false");
                                }
                                // A PhoneNumber in the reply stops the flow with a prompt. The
                                // title shows that number after a fixed "+249" prefix.
                                if (!PhoneNumber.equals("null")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setTitle("+249" + PhoneNumber);
                                    builder.setMessage(mContext.getString(R.string.AllName5))
                                            .setCancelable(false)
                                            .setPositiveButton(mContext.getString(R.string.AllName35), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    // Clearing Flag makes the next getDataDriver call
                                                    // send zeros and take the else branch.
                                                    saveLocale("Flag", "false");
                                                    startActivity(new Intent(mContext, SignUp.class));
                                                    finish();
                                                }
                                            })
                                            .setNegativeButton(mContext.getString(R.string.AllName34), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    finish();
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } else {
                                    // The photo is fetched only when there is no PhoneNumber
                                    // prompt. Both the success and the failure callback continue
                                    // to intent().
                                    getImageDriver(ImageProFile);
                                }
                            } else {
                                // This branch runs when Flag is not "true", and it stores the
                                // socket keys, the shared settings and Phone.
                                saveLocale("Switch", "false");
                                saveLocale("keyEncrypt", "ENCRYPT_KEY_PLACEHOLDER");
                                saveLocale("keyDecrypt", "DECRYPT_KEY_PLACEHOLDER");
                                Log.w("else  ", "......................................else");
                                // Only elements 0 and 1 are read here, so element 2 may be absent
                                // in this branch without the parse failing.
                                jsonArray.getJSONArray(0);
                                JSONObject jsonObject1 = jsonArray.getJSONObject(1);
                                Log.w("Start  ", "..................1");
                                String Phone = jsonObject1.getString("Phone");
                                versionCode = jsonObject1.getString("AppDriver");
                                String callCenter = jsonObject1.getString("callCenter");
                                String UpDateDriver = jsonObject1.getString("UpDateDriver");
                                String Cost = jsonObject1.getString("Cost");
                                Log.w("Start  ", "..................1");
                                saveLocale("callCenter", callCenter);
                                saveLocale("UpDateDriver", UpDateDriver);
                                saveLocale("Cost", Cost);
                                // A "null" Phone keeps the stored number when "save" is "true";
                                // otherwise it resets to "0". Any other value overwrites it. For
                                // example, Phone "null" with "save" unset stores "0".
                                if (Phone.equals("null")) {
                                    if (!loadLocale("save").equals("true")) {
                                        saveLocale("Phone", "0");
                                    }
                                } else {
                                    Log.w("No NULL  ", "" + Phone);
                                    saveLocale("Phone", Phone);
                                }
                                saveLocale("PhoneNumber", "0");
                                // Routing happens directly here, with no photo download.
                                intent();
                            }
                        } catch (Exception e) {
                            // This also catches exceptions from saveLocale and from intent() on
                            // this thread, not only JSON errors.
                            Log.w("Exception1", "" + e);
                            // A reply that can't be read gets the same retry or close choice.
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
                            builder.setTitle(mContext.getString(R.string.AllName10));
                            builder.setMessage(mContext.getString(R.string.AllName11))
                                    .setCancelable(false)
                                    .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            getDataDriver();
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
                    } else {
                        // Reached when Volley hands back a null body; it shows the same
                        // retry-or-close dialog.
                        Log.w("else", "..............................else");
                        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
                        builder.setTitle(mContext.getString(R.string.AllName10));
                        builder.setMessage(mContext.getString(R.string.AllName11))
                                .setCancelable(false)
                                .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        getDataDriver();
                                    }
                                })
                                .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        finish();
                                    }
                                });
                        android.app.AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Called once the retry policy is used up, so after two timed-out attempts, or
                    // on the first failure that Volley does not retry.
                    Log.w("volleyError", ".............................. " + volleyError);
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
                    builder.setTitle(mContext.getString(R.string.AllName10));
                    builder.setMessage(mContext.getString(R.string.AllName11))
                            .setCancelable(false)
                            .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    getDataDriver();
                                }
                            })
                            .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
                    android.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Volley calls this when it builds the POST body, so the Flag and IP values
                    // are read at send time, not when the request was created.
                    Map<String, String> params = new HashMap<String, String>();
                    String android_id = Settings.Secure.getString(mContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    // The device's Settings.Secure ANDROID_ID is sent with every call and also
                    // saved under "SerialNumber".
                    saveLocale("SerialNumber", android_id);
                    params.put("SerialNumber", android_id);
                    if (loadLocale("Flag").equals("true")) {
                        params.put("DriverID", loadLocale("DriverID"));
                        params.put("flag", "true");
                        params.put("OrderID", loadLocale("tempOrder"));
                        // The number sent is the stored "Phone" value, which the else branch of
                        // onResponse may have set.
                        params.put("PhoneNumber", loadLocale("Phone"));
                    } else {
                        params.put("DriverID", "0");
                        params.put("flag", "false");
                        params.put("OrderID", "0");
                        params.put("PhoneNumber", "0");
                    }
                    params.put("IPAddress", loadLocale("IPAddress"));
                    return params;
                }
            };
            int socketTimeout = timeOutVolley;//30 seconds
            // With one retry and a multiplier of 1, the first attempt times out after 30000 ms.
            // Volley then adds 30000 × 1, so the second attempt waits 60000 ms before the error
            // listener runs.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
            stringRequest.setRetryPolicy(policy);
            requestQueue.add(stringRequest);
        } catch (Exception | OutOfMemoryError ignored) {
        }
    }

    /********************************************************************************/
    private void getImageDriver(final String ImageProFile) {
        // Takes the queue outside the try block so both callbacks can cancel on it.
        final RequestQueue requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
        try {
            // "NULL", or a JSON null read as the text "null", means there is no photo.
            if (!ImageProFile.equalsIgnoreCase("NULL")) {
                // The two 200 arguments make Volley scale the decoded image to fit within 200 by
                // 200 pixels. The null config leaves Volley's default bitmap format.
                ImageRequest imageRequest = new ImageRequest(ImageProFile,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                //  Stoping our MYVolley
                                requestQueue.cancelAll(mContext);
                                // The bitmap goes into a static field of TempTrips, so the next
                                // screen reads it from there instead of receiving it in the
                                // intent.
                                TempTrips.proFileDriver = response;
                                intent();
                            }
                        }, 200, 200,
                        null,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                requestQueue.cancelAll(mContext);
                                // A photo that does not load is left out, as "NULL" is, and the
                                // screen moves on.
                                intent();
                            }
                        });
                requestQueue.add(imageRequest);
            } else {
                intent();
            }
        } catch (Exception ignored) {
        }
    }

    /********************************************************************************/
    private void intent() {
        try {
            // A match of the server's AppDriver text against the installed versionName must be
            // exact. For example, "1.2" against "1.2.0" opens VersionApp.
            if (versionCode.equals(curVersion)) {
                startActivity(new Intent(mContext, SignUp.class));
                finish();
            } else {
                startActivity(new Intent(mContext, VersionApp.class));
                finish();
            }
        } catch (Exception ignored) {
            // Any exception here closes the activity without starting another screen.
            finish();
        }

    }


    /********************************************************************************/
    @SuppressLint("ApplySharedPref")
    public void saveLocale(String Key, String Data) {
        // Each key gets its own preferences file named after the key. commit() writes
        // synchronously, so a value saved here is already on disk when the next line reads it.
        SharedPreferences.Editor editor = getSharedPreferences(Key, Context.MODE_PRIVATE).edit();
        editor.putString(Key, Data);
        editor.commit();
    }

    /********************************************************************************/
    public String loadLocale(String Key) {
        // Returns "" when the key was never saved, never null, so callers can call equals on the
        // result directly.
        SharedPreferences prefs = getSharedPreferences(Key, Context.MODE_PRIVATE);
        return prefs.getString(Key, "");
    }

    /********************************************************************************/
    boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true whenever an active network exists, even if it is still connecting. A
        // missing network shows up later as a Volley error.
        return cm.getActiveNetworkInfo() != null;
    }
}
