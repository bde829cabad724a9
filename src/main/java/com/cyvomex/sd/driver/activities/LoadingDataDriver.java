/*
 * Loads the signed-in driver's profile when the screen opens and then hands over to MainActivity.
 * onCreate calls getDataDriver, which posts device and driver identifiers to getDataDriver.php. On
 * a readable reply it stores the driver and car fields in shared preferences and passes the image
 * URL to getImageDriver. getImageDriver fetches that picture into TempTrips.proFileDriver when
 * there is one, and opens MainActivity whether or not the picture loads. A failed request or
 * unreadable reply shows a retry dialog: Retry calls getDataDriver again, and the other button
 * closes the screen.
 */
package com.cyvomex.sd.driver.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.cyvomex.sd.driver.Line.VolleySingleton;
import com.cyvomex.sd.driver.Connections.ApiCall;
import com.cyvomex.sd.driver.R;
import com.cyvomex.sd.driver.assisstent.TempTrips;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingDataDriver extends AppCompatActivity {
    Context mContext;
    /**
     * Per-attempt timeout in milliseconds for the data request only; the image request keeps the
     * retry policy that ImageRequest sets for itself.
     */
    int timeOutVolley = 30000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_data_driver);
        mContext = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        getDataDriver();
    }

    /**
     * Queues one POST and returns at once. The listeners below run later on the main thread and
     * either store the profile or offer a retry.
     */
    public void getDataDriver(){
        try {
            String RootURL = ApiCall.ipAddress + "getDataDriver.php";
            final RequestQueue requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, RootURL, new Response.Listener<String>() {
                @Override
                public void onResponse(String ServerResponse) {
                    requestQueue.cancelAll(mContext);
                    if (ServerResponse != null) {
                        // The raw reply is stored before it is parsed, so even a reply that fails
                        // below replaces the previous value under "getDataDriver".
                        saveLocale("getDataDriver", ServerResponse);
                        try {
                            // The driver record is read from index 1, so the array needs at least
                            // two elements. Otherwise the catch offers the retry dialog.
                            JSONArray resultat = new JSONArray(ServerResponse);
                            JSONObject driver = resultat.getJSONObject(1);
                            String CarNo = driver.getString("CarNo");
                            String Status = driver.getString("Status");
                            String DriverName = driver.getString("DriverName");
                            String Phone = driver.getString("Phone");
                            String ImageProFile = driver.getString("ImageProFile");
                            String CarColor = driver.getString("CarColor");
                            String CarName = driver.getString("CarName");
                            String CarNumber = driver.getString("CarNumber");

                            saveLocale("DriverName", DriverName);
                            saveLocale("Phone", Phone);
                            saveLocale("ImageProFile", ImageProFile);
                            saveLocale("carColor", CarColor);
                            saveLocale("carName", CarName);
                            saveLocale("carNumber", CarNumber);

                            // Any status other than "notActive" sets Check to "true" and stores
                            // CarNo under "CarNumber". For "notActive" only Check changes, so
                            // "CarNumber" keeps its earlier value.
                            if(!Status.equals("notActive")){
                                saveLocale("Check", "true");
                                saveLocale("CarNumber", CarNo);
                            }else{
                                saveLocale("Check", "false");
                            }
                            // Written in both status cases, after every field above has been read,
                            // so this run sets the flag only for a reply that parsed fully.
                            saveLocale("LoadingDataDriver", "true");
                            // PhoneNumber is given CarNo, the same value the active branch stores
                            // as CarNumber.
                            saveLocale("PhoneNumber", CarNo);
                            // Navigation is left to getImageDriver, so MainActivity starts only
                            // after the image attempt ends.
                            getImageDriver(ImageProFile);
                        } catch (Exception ex) {
                            // Logs the exception and its message under two tags, then offers the
                            // retry dialog.
                            Log.w("Exception1",""+ex);
                            Log.w("Exception2",""+ex.getMessage());
                            android.app.AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(mContext);
                            alertDialogBuilder1.setTitle(mContext.getString(R.string.AllName10));
                            alertDialogBuilder1.setMessage(mContext.getString(R.string.AllName11))
                                    .setCancelable(false)
                                    .setPositiveButton(mContext.getString(R.string.AllName12),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    // Retry sends a new request, whose parameters are
                                                    // read afresh from shared preferences.
                                                    getDataDriver();
                                                }
                                            })
                                    .setNegativeButton(mContext.getString(R.string.AllName13),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    // Declining closes this screen, so MainActivity is
                                                    // not opened from here.
                                                    finish();
                                                }
                                            });
                            alertDialogBuilder1.create().show();
                        }
                    } else {
                        android.app.AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(mContext);
                        alertDialogBuilder1.setTitle(mContext.getString(R.string.AllName10));
                        alertDialogBuilder1.setMessage(mContext.getString(R.string.AllName11))
                                .setCancelable(false)
                                .setPositiveButton(mContext.getString(R.string.AllName12),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                getDataDriver();
                                            }
                                        })
                                .setNegativeButton(mContext.getString(R.string.AllName13),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                finish();
                                            }
                                        });

                        android.app.AlertDialog alertDialog1 = alertDialogBuilder1.create();
                        alertDialog1.show();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    android.app.AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(mContext);
                    alertDialogBuilder1.setTitle(mContext.getString(R.string.AllName10));
                    alertDialogBuilder1.setMessage(mContext.getString(R.string.AllName11))
                            .setCancelable(false)
                            .setPositiveButton(mContext.getString(R.string.AllName12),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            getDataDriver();
                                        }
                                    })
                            .setNegativeButton(mContext.getString(R.string.AllName13),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    });

                    android.app.AlertDialog alertDialog1 = alertDialogBuilder1.create();
                    alertDialog1.show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    String android_id = Settings.Secure.getString(mContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    saveLocale("SerialNumber", android_id);
                    params.put("SerialNumber", android_id);
                    params.put("DriverID", loadLocale("DriverID"));
                    params.put("flag", "true");
                    params.put("OrderID", loadLocale("tempOrder"));
                    params.put("PhoneNumber", loadLocale("Phone"));
                    params.put("IPAddress", loadLocale("IPAddress"));
                    return params;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeOutVolley,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


            requestQueue.add(stringRequest);

        }catch (Exception | OutOfMemoryError e ){}

    }
    /**
     * The "NULL" branch and both image listeners each start MainActivity and finish this screen.
     */
    private void getImageDriver(final String ImageProFile) {
        final RequestQueue requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
        try {
            // "NULL", or a JSON null read as "null", means there is no profile image, and
            // MainActivity opens straight away.
            if(!ImageProFile.equalsIgnoreCase("NULL"))
            {
                ImageRequest imagereques;
                // Volley decodes the picture to fit within 200 by 200 pixels, keeping its aspect
                // ratio; null leaves the bitmap config to the decoder.
                imagereques = new ImageRequest(ImageProFile, new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap proFileDriver1) {
                        requestQueue.cancelAll(mContext);
                        // The bitmap is kept in a field reached through the class TempTrips rather
                        // than passed in the intent, so it is still held after this activity
                        // finishes.
                        TempTrips.proFileDriver=proFileDriver1;
                        startActivity(new Intent(mContext,MainActivity.class));
                        finish();

                    }
                }, 200, 200, null, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.cancelAll(mContext);
                        // A photo that does not load is left out, as "NULL" is.
                        startActivity(new Intent(mContext,MainActivity.class));
                        finish();
                    }
                });

                requestQueue.add(imagereques);

            }else{
                startActivity(new Intent(mContext,MainActivity.class));
                finish();
            }

        }catch (Exception ex){

        }
    }

    /**
     * Each key has its own private preferences file named after it. commit() writes synchronously,
     * so stored values are in place before navigation.
     */
    public void saveLocale(String key, String value) {
        SharedPreferences sp = mContext.getSharedPreferences(key, MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(key, value);
        spe.commit();
    }
    /**
     * Reads the per-key file that saveLocale writes, returning the default "" when the key is
     * absent.
     */
    public String loadLocale(String key) {
        SharedPreferences save = mContext.getSharedPreferences(key,  MODE_PRIVATE);
        return save.getString(key, "");
    }
}
