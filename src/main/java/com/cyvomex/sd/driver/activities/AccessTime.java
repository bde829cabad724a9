/*
 * Lets the driver pick one of nine time values from a three-column grid and posts it to
 * UpDateTime.php, together with the OrderID and DriverID stored in preferences. The server's text
 * reply decides the next step: "1" moves on to AccessCustomer, "2" and "3" reset the stored page
 * flags to 0 and reveal the cancel message, and "-1", a request error or no network open a retry
 * dialog that calls UpDateTime again with the same grid index. All state passes through saveLocale
 * and loadLocale, which keep each key in its own preferences file. The cancel button applies the
 * same reset as "2" and "3" before returning to MainActivity.
 */
package com.cyvomex.sd.driver.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class AccessTime extends AppCompatActivity {

    /**
     * The activity itself, set in onCreate; isNetworkConnected, every dialog, the adapter's
     * inflater and the ProgressDialog all read it, so it must be assigned before any click can
     * run.
     */
    Context mContext;
    /**
     * Values in display order; an adapter position indexes this array both for the cell label and
     * for the "Time" parameter, so a position must stay below its length of 9. Under the
     * right-to-left direction set in onCreate, each row of three fills from the right, so the rows
     * read 1 2 3, 4 5 7 and 8 10 15 from the left.
     */
    int[] arraytime;
    RecyclerView recyclerView;
    LinearLayout messageCancelCustomer;
    /**
     * Per-attempt timeout in milliseconds for DefaultRetryPolicy, that is 30 seconds before the
     * first retry.
     */
    int timeOutVolley = 30000;

    Button CancelCustomer;
    TextView titleEndTime, textEndTime;

    /**
     * Builds the grid and hides the cancel message; nothing is sent until a cell is tapped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access_time);

        mContext = this;
        arraytime = new int[]{3, 2, 1, 7, 5, 4, 15, 10, 8};

        // Set before the grid is attached, so the RecyclerView inherits the right-to-left
        // direction from the decor view.
        forceRTLIfSupported();
        messageCancelCustomer = (LinearLayout) findViewById(R.id.messageCancelCustomer);
        titleEndTime = (TextView) findViewById(R.id.titleEndTime);
        textEndTime = (TextView) findViewById(R.id.textEndTime);
        CancelCustomer = (Button) findViewById(R.id.CancelCustomer);

        // Stays hidden until the cancel button is used or the server answers "2" or "3".
        messageCancelCustomer.setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // Three columns over nine values give three full rows.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 3);
        recyclerView.setLayoutManager(gridLayoutManager);
        // The item set never changes after creation, so a fixed size lets RecyclerView skip
        // re-measuring itself for adapter updates.
        recyclerView.setHasFixedSize(true);
        ContactTime ContactTimer = new ContactTime(mContext);
        recyclerView.setAdapter(ContactTimer);


        // Stores the same reset as replies "2" and "3" (Page 0, startThread1 and watingTrip true),
        // then starts MainActivity and finishes, so the back button does not return to this grid.
        CancelCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messageCancelCustomer.setVisibility(View.GONE);
                // saveLocale commits synchronously, so these values are already stored when
                // MainActivity is started.
                saveLocale("Page", "0");
                saveLocale("startThread1", "true");
                saveLocale("watingTrip", "true");
                startActivity(new Intent(mContext, MainActivity.class));
                finish();
            }
        });
    }

    /**
     * Adapter with one cell per arraytime entry; tapping a cell sends that cell's array index to
     * UpDateTime.
     */
    private class ContactTime extends RecyclerView.Adapter<ContactTime.ContactViewHolder> {
        Context mContexts;

        public ContactTime(Context context) {
            this.mContexts = context;
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(mContexts).inflate(R.layout.rowtime, viewGroup, false);
            ContactViewHolder contactViewHolder = new ContactViewHolder(itemView);
            return contactViewHolder;
        }

        /**
         * The listener captures position i and is replaced on every bind, so a recycled cell
         * always sends the value it currently shows; for example, position 6 is labelled and sent
         * as 15.
         */
        @Override
        public void onBindViewHolder(final ContactViewHolder contactViewHolder, final int i) {

            contactViewHolder.Time.setText(String.valueOf(arraytime[i]));
            contactViewHolder.OnClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When offline, the dialog's positive button still calls UpDateTime, which
                    // checks the network again and shows its own dialog if there is still no
                    // connection.
                    if (isNetworkConnected()) {
                        UpDateTime(i);
                    } else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                        alertDialog.setTitle(mContext.getString(R.string.AllName10));
                        alertDialog.setMessage(mContext.getString(R.string.AllName11))
                                .setCancelable(false)
                                .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        UpDateTime(i);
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
            });
        }

        @Override
        public int getItemCount() {
            // Always 9, the length of arraytime.
            return arraytime.length;
        }

        /**
         * Caches the label and the tappable container of a cell, so a bind does no view lookups.
         */
        public class ContactViewHolder extends RecyclerView.ViewHolder {
            TextView Time;
            LinearLayout OnClick;

            public ContactViewHolder(View itemView) {
                super(itemView);
                Time = (TextView) itemView.findViewById(R.id.Time);
                OnClick = (LinearLayout) itemView.findViewById(R.id.OnClick);
            }
        }
    }

    /**
     * Takes an index into arraytime, not the value itself, so every retry path can call it again
     * with the same argument. A blocking progress dialog stays up until the reply or the error
     * listener dismisses it. Anything thrown while building or queueing the request is caught and
     * dropped.
     */
    private void UpDateTime(final int i) {
        try {
            // Checked again here because retry buttons call this method without checking first.
            if (isNetworkConnected()) {

                final ProgressDialog progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage("  " + mContext.getString(R.string.Calling) + "  ");
                // Cannot be dismissed by the user, so no second cell can be tapped while a request
                // is in flight.
                progressDialog.setCancelable(false);
                progressDialog.show();

                String url = ApiCall.ipAddress + "UpDateTime.php";

                final RequestQueue requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();

                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,

                        new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Cancels any request in the shared queue tagged with mContext
                                // before the reply is handled.
                                requestQueue.cancelAll(mContext);
                                progressDialog.dismiss();
                                // Reply "1": Page 2, startThread2 and messegeCancelTrip3 are
                                // stored first, and then AccessCustomer is started and this screen
                                // is finished.
                                if (response.equals("1")) {
                                    saveLocale("Page", "2");
                                    saveLocale("startThread2", "true");                                              saveLocale("messegeCancelTrip3", "true");
                                    Intent openMainActivity = new Intent(AccessTime.this, AccessCustomer.class);
                                    startActivity(openMainActivity);
                                    finish();
                                } else if (response.equals("2")) {
                                    saveLocale("Page", "0");
                                    saveLocale("startThread1", "true");
                                    saveLocale("watingTrip", "true");
                                    messageCancelCustomer.setVisibility(View.VISIBLE);
                                    titleEndTime.setText(mContext.getString(R.string.MapsOrderTitleEndTime));
                                    textEndTime.setText(mContext.getString(R.string.MapsOrderTextEndTime));
                                } else if (response.equals("3")) {
                                    saveLocale("Page", "0");
                                    saveLocale("startThread1", "true");
                                    saveLocale("watingTrip", "true");
                                    messageCancelCustomer.setVisibility(View.VISIBLE);
                                } else if (response.equals("-1")) {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                                    alertDialog.setTitle(mContext.getString(R.string.AllName10));
                                    alertDialog.setMessage(mContext.getString(R.string.AllName11))
                                            .setCancelable(false)
                                            .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    UpDateTime(i);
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
                    // A timeout or HTTP error after retries lands here: the progress dialog is
                    // closed and the same retry dialog is shown.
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
                                        UpDateTime(i);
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
                    // Volley calls this when the body is built, so the IDs come from preferences
                    // at send time, and a key never saved is sent as "". For i = 6 the form sends
                    // Time=15.
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("OrderID", loadLocale("OrderID"));
                        params.put("DriverID", loadLocale("DriverID"));
                        params.put("Time", String.valueOf(arraytime[i]));
                        return params;
                    }
                };
                // With Volley's default of one retry and a backoff multiplier of 1, the first
                // attempt waits 30000 ms and the retry 60000 ms before the error listener runs.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeOutVolley,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(stringRequest);

            } else {
                // No active network: the positive button retries the whole call.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setTitle(mContext.getString(R.string.AllName10));
                alertDialog.setMessage(mContext.getString(R.string.AllName11))
                        .setCancelable(false)
                        .setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                dialog.cancel();
                                UpDateTime(i);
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

    /**
     * Each key is written to its own preferences file, named after the key, and commit writes it
     * before returning. A value can only be read back through loadLocale with the same key, which
     * looks in the same file.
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
     * Only API 17 and up can set layout direction; on older versions the layout keeps its default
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
