/*
 * Confirms a driver's phone by comparing the code typed on this screen with the one stored under
 * "numberCode", then registers the driver on the server. codeCheck polls the input once a second
 * on a Timer and, on the first match, calls Registry. Registry posts the stored phone, serial
 * number and IP address, and on success saves the returned ID and moves on to LoadingDataDriver. A
 * DelayTask runs alongside for at least 15 seconds and then reveals the noCode text. All state
 * between screens goes through saveLocale/loadLocale, which keep each key in its own
 * SharedPreferences file.
 */
package com.cyvomex.sd.driver.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyvomex.sd.driver.Line.VolleySingleton;
import com.cyvomex.sd.driver.Connections.ApiCall;
import com.cyvomex.sd.driver.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ConfirmCode extends AppCompatActivity {

    EditText confirmCode1;
    Button confirmCode2;
    Button finsh;
    TextView Phone;
    TextView noCode;
    TextView message;
    ProgressBar progressBar;
    LinearLayout messageCode;
    /**
     * Set on the UI thread by the first matching tick; it blocks any further Registry call from
     * later ticks and tells the timer thread to cancel the timer.
     */
    boolean runer = false;
    /**
     * Created only when codeCheck finds a network; stays null otherwise, which is why onDestroy
     * checks it before cancelling.
     */
    Timer t;
    int codeInsert;
    int codeMessage;
    /**
     * Per-attempt request timeout in milliseconds (30000 = 30 s), passed to the retry policy in
     * Registry.
     */
    int timeOutVolley = 30000;
    Context mContext;
    Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_code);
        mContext=this;
        mActivity=this;
        // Keeps whatever orientation the screen opened in, so turning the device does not recreate
        // the activity and restart the timer and countdown.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        forceRTLIfSupported();
        confirmCode1 = (EditText) findViewById(R.id.ConfirmCode1);
        confirmCode2 = (Button) findViewById(R.id.ConfirmCode2);
        finsh = (Button) findViewById(R.id.finsh);
        confirmCode2.setVisibility(View.GONE);
        Phone = (TextView) findViewById(R.id.Phone);
        noCode = (TextView) findViewById(R.id.noCode);
        message= (TextView) findViewById(R.id.message);
        progressBar = findViewById(R.id.progressBar);
        messageCode = findViewById(R.id.messageCode);
        noCode.setVisibility(View.GONE);
        messageCode.setVisibility(View.GONE);

        saveLocale("Switch","false");


        // timeFlag is set to "true" only after a successful registration in Registry. The next
        // opening of this screen stamps the current time into currentTime and clears the flag, so
        // the stamp is taken once per registration.
        if (loadLocale("timeFlag").equals("true")) {
            Calendar c = Calendar.getInstance();
            // A 12-hour clock, as the AM/PM label below says, with two-digit minutes.
            int hours = c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR);
            int minutes = c.get(Calendar.MINUTE);
            int amPm = c.get(Calendar.AM_PM);
            String AmPm="";
            if(amPm==Calendar.AM)
                AmPm=mContext.getString(R.string.ConfirmCodeMessage5);
            else
                AmPm=mContext.getString(R.string.ConfirmCodeMessage6);

            // Minutes are zero-padded, so 9 hours and 7 minutes in the afternoon gives
            // "<ConfirmCodeMessage2> 9:07 <ConfirmCodeMessage6>.".
            saveLocale("currentTime",mContext.getString(R.string.ConfirmCodeMessage2)+" "+hours+":"+(minutes < 10 ? "0" : "")+minutes+" "+AmPm +".");

            saveLocale("timeFlag", "false");
        }

        // Shows the last stored stamp; loadLocale returns "" if none was ever saved.
        message.setText(loadLocale("currentTime"));

        try {
            // The flag is written as "true" just below, so the panel stays hidden on the very
            // first opening and shows on every later one.
            if (loadLocale("messageCode").equals("true"))
            messageCode.setVisibility(View.VISIBLE);
        } catch (NumberFormatException e) {
        }
        saveLocale("messageCode", "true");

        // Polling starts before the countdown task, so the code can be accepted while the progress
        // bar is still filling.
        codeCheck();
        // The country prefix +249 is prepended only for display; the stored Phone value sent in
        // Registry has no prefix.
        Phone.setText("+249" + loadLocale("Phone"));
        DelayTask delayTask=new DelayTask();
        delayTask.execute();

        finsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

              // Only hides the panel; the code check and the countdown keep running.
              messageCode.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The network is tested once here, not on every tick. Without a network, the dialog's retry
     * button calls codeCheck again, and its other button closes the screen.
     */
    private void codeCheck() {
        if(isNetworkConnected()) {
            t = new Timer();
            t.schedule(new TimerTask() {

                @Override
                public void run() {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Waits for at least two characters. Both sides are compared as
                            // integers, so leading zeros are ignored: "0123" typed matches a
                            // stored "123".
                            if (confirmCode1.length() > 1) {
                                codeInsert = Integer.valueOf(confirmCode1.getText().toString());
                                codeMessage = Integer.valueOf(loadLocale("numberCode"));
                                if (codeMessage == codeInsert) {
                                    confirmCode1.setVisibility(View.GONE);
                                    confirmCode2.setText(String.valueOf(codeInsert));
                                    confirmCode2.setVisibility(View.VISIBLE);
                                    if (runer == false) {
                                        runer = true;
                                        Registry();
                                    }
                                }
                            }
                        }
                    });
                    // The UI work is only posted, so this check can run before runer is set. The
                    // timer then stops on a later tick that sees the flag.
                    if (runer) t.cancel();
                }
            }, 1000, 1000);
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.AllName10));
            builder.setMessage(mContext.getString(R.string.AllName11))
                    .setCancelable(false)
                    .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int id) {
                            dialog.cancel();
                            codeCheck();
                        }
                    })
                    .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }


    /** The code check stops with the screen. */
    @Override
    protected void onDestroy() {
        if (t != null) {
            t.cancel();
        }
        super.onDestroy();
    }

    /**
     * A "-1" body or a Volley error shows the same retry/close dialog, where retry calls Registry
     * again. Any other body is taken as the driver ID.
     */
    public void Registry() {
        try {
            String ipAddress = ApiCall.ipAddress + "insertCustomers.php";
            final RequestQueue requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, ipAddress, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    requestQueue.cancelAll(mContext);
                    if(response.equals("-1")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(mContext.getString(R.string.AllName10));
                        builder.setMessage(mContext.getString(R.string.AllName11))
                                .setCancelable(false)
                                .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                        Registry();
                                    }
                                })
                                .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                        finish();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else {
                        //Save Information
                        saveLocale("DriverID", response);
                        // Makes the next opening of this screen record the current time, as
                        // handled in onCreate.
                        saveLocale("timeFlag", "true");

                        saveLocale("save", "false");
                        //Read First Information
                        saveLocale("Page","0");
                        // These flags are reset before LoadingDataDriver starts; finish then
                        // removes this screen from the back stack.
                        saveLocale("LoadingDataDriver","false");
                        startActivity(new Intent(mContext, LoadingDataDriver.class));
                        finish();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(mContext.getString(R.string.AllName10));
                    builder.setMessage(mContext.getString(R.string.AllName11))
                            .setCancelable(false)
                            .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                    Registry();
                                }
                            })
                            .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // All three values are read from preferences when Volley builds the body, so a
                    // missing key is sent as "".
                    params.put("Phone", loadLocale("Phone"));
                    params.put("SerialNumber", loadLocale("SerialNumber"));
                    params.put("IPAddress", loadLocale("IPAddress"));
                    return params;
                }
            };

            // One retry after the first 30 s attempt. Volley grows the timeout by timeout ×
            // multiplier, so with 1.0 the retry waits 60 s.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeOutVolley,
                    1, 1.0f));
            requestQueue.add(stringRequest);

        } catch (Exception e) {

        } catch (OutOfMemoryError e) {

        }
    }


    //--------------------------save and load-------------------------------------------------//
    public void saveLocale(String key, String val) {
        // The file name equals the key, so each value lives in its own preferences file. commit
        // writes synchronously, so an immediate loadLocale sees the new value.
        SharedPreferences pre = getSharedPreferences(key, MODE_PRIVATE);
        SharedPreferences.Editor edt = pre.edit();
        edt.putString(key, val);
        edt.commit();
    }

    public String loadLocale(String key) {
        SharedPreferences pre = getSharedPreferences(key, MODE_PRIVATE);
        return pre.getString(key, "");
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void forceRTLIfSupported() {
        // setLayoutDirection exists only from API 17, so older devices keep the default direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }


    /**
     * Fills the progress bar step by step, then hides it and shows the noCode text once the last
     * step is reached.
     */
    public class DelayTask extends AsyncTask<Void, Integer, String> {
        int count = 0;
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }
        protected String doInBackground(Void... unused) {
            // count runs from 0 to 1500 inclusive: 1501 passes of at least 10 ms, so at least 15
            // seconds.
            while (count <= 1500) {
                // The runnable may run after count has moved on, so it checks this pass's value.
                final int pass = count;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    if (pass == 1500) {
                        progressBar.setVisibility(View.GONE);
                        noCode.setVisibility(View.VISIBLE);
                    }
                    }
                });
                SystemClock.sleep(10);
                count++;
                // Publishes values 1 to 1501, which onProgressUpdate applies on the UI thread.
                publishProgress(count * 1);
            }
            return ("Complete");
        }

        protected void onProgressUpdate(Integer... progress) {
            progressBar.setProgress(progress[0]);
        }

    }


    boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Any active network counts as connected, as reported by getActiveNetworkInfo.
        return ni != null;
    }
}
