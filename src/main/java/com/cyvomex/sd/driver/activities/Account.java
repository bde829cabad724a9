/*
 * Fetches the driver's account value as soon as the screen opens: it posts the stored DriverID to
 * SelectAccount.php and saves any reply other than "-1" under "Account". ShowAccount then reads it
 * back and shows it with at most one decimal digit and the suffix " SDG ". A "-1" reply, a request
 * error or no network opens a retry dialog that calls Account() again. The on-screen back control
 * sets UpDateLocation1 before returning to MainActivity, while the system back button returns
 * without setting it.
 */
package com.cyvomex.sd.driver.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyvomex.sd.driver.Line.VolleySingleton;
import com.cyvomex.sd.driver.Connections.ApiCall;
import com.cyvomex.sd.driver.R;

import java.util.HashMap;
import java.util.Map;

public class Account extends AppCompatActivity {

    /**
     * Kept in a field so both listeners dismiss the dialog from the latest Account() call; each
     * call replaces it.
     */
    ProgressDialog progressDialog;
    Context mContext;
    int timeOutVolley = 30000;
    LinearLayout Back;
    /**
     * This TextView shares its name with the class and with the method Account(); only the
     * parentheses tell the call apart from the field.
     */
    TextView Account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        mContext = this;

        // Keeps the screen in the rotation it has when opened.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        forceRTLIfSupported();

        Back = (LinearLayout)findViewById(R.id.Back);
        Account = (TextView)findViewById(R.id.Account);

        // Stores UpDateLocation1 = "true" before leaving; onBackPressed does not store this flag.
        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLocale("UpDateLocation1","true");
                Intent openMainActivity = new Intent(mContext, MainActivity.class);
                startActivity(openMainActivity);
                finish();
            }
        });

        // Runs on every creation of the activity, so the value is fetched again each time the
        // screen opens.
        Account();
    }

    /**
     * Posts DriverID and blocks the screen with a non-cancellable progress dialog until the reply
     * or error listener dismisses it. Anything thrown while building or queueing the request is
     * caught and dropped.
     */
    public void Account() {
        try {
            // Checked on each call, since every retry button comes back here.
            if (isNetworkConnected()) {

                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage("  " + mContext.getString(R.string.Calling) + "  ");
                progressDialog.setCancelable(false);
                progressDialog.show();

                String url = ApiCall.ipAddress + "SelectAccount.php";

                final RequestQueue requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();

                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,

                        new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Cancels any request in the shared queue tagged with mContext
                                // before the reply is handled.
                                requestQueue.cancelAll(mContext);
                                progressDialog.dismiss();
                                // Any text other than "-1", including an empty reply, is stored as
                                // it is; for example, "1250.75" is saved and then shown as "1250.7
                                // SDG ".
                                if (!response.equals("-1")) {
                                    saveLocale("Account",String.valueOf(response));
                                    // ShowAccount reads the value back from preferences; it runs
                                    // after the synchronous commit, so it sees the new value.
                                    ShowAccount();
                                } else {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                                    alertDialog.setTitle(mContext.getString(R.string.AllName10));
                                    alertDialog.setMessage(mContext.getString(R.string.AllName11))
                                            .setCancelable(false)
                                            .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    Account();
                                                }
                                            })
                                            .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    alertDialog.create().show();
                                }
                            }

                        }, new com.android.volley.Response.ErrorListener() {
                    // A timeout or HTTP error after retries closes the progress dialog and offers
                    // the same retry.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.cancelAll(mContext);
                        progressDialog.dismiss();
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                        alertDialog.setTitle(mContext.getString(R.string.AllName10));
                        alertDialog.setMessage(mContext.getString(R.string.AllName11))
                                .setCancelable(false)
                                .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        Account();
                                    }
                                })
                                .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        alertDialog.create().show();
                    }
                }) {
                    // Built when the request is sent; a DriverID never saved is posted as "".
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("DriverID", loadLocale("DriverID"));
                        return params;
                    }
                };
                // With Volley's default of one retry and a backoff multiplier of 1, the attempts
                // time out after 30000 ms and then 60000 ms.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeOutVolley,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(stringRequest);

            } else {
                // No active network: the positive button calls Account() again, which checks once
                // more.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setTitle(mContext.getString(R.string.AllName10));
                alertDialog.setMessage(mContext.getString(R.string.AllName11))
                        .setCancelable(false)
                        .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                                Account();
                            }
                        })
                        .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                alertDialog.create().show();
            }
        } catch (Exception | OutOfMemoryError e) {
        }
    }

    public void ShowAccount() {
        // Keeps the text up to one character after the first '.'. For example, "1250.75" gives
        // indexOf 4 and substring(0, 6) = "1250.7", shown as "1250.7 SDG ". A value with no '.'
        // ("1250") is shown whole, and one ending in '.' up to its end.
        String account = loadLocale("Account");
        // A stored value that is empty has no '.', so only " SDG " appears.
        int point = account.indexOf(".");
        Account.setText((point < 0 ? account : account.substring(0, Math.min(point + 2, account.length()))) + " SDG ");
    }


    /**
     * Does not call super; starts MainActivity and finishes this screen, without setting
     * UpDateLocation1.
     */
    @Override
    public void onBackPressed()
    {
        Intent openMainActivity = new Intent(mContext, MainActivity.class);
        startActivity(openMainActivity);
        finish();
    }

    /**
     * Each key is written to its own preferences file, named after the key, and commit writes it
     * before returning. Values written here are read back only through loadLocale with the same
     * key.
     */
    public void saveLocale(String key, String val) {
        SharedPreferences prefs = getSharedPreferences(key, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        editor.commit();
    }

    /**
     * Returns "" when the key has never been saved.
     */
    public String loadLocale(String key) {
        SharedPreferences prefs = getSharedPreferences(key, MODE_PRIVATE);
        return prefs.getString(key, "");
    }

    /**
     * Layout direction can be set only on API 17 and up; older versions keep the default
     * direction.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void forceRTLIfSupported()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    /**
     * True whenever the system reports an active network, whether or not that network can reach
     * the server.
     */
    boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }
}
