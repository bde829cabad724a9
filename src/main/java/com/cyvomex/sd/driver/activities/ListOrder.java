/*
 * Shows the driver's orders as a one-column list. The list is either fetched fresh from
 * ListOrder.php or rebuilt from the last reply cached in shared preferences, depending on whether
 * the stored "class" value is "MainActivity". Both paths parse the same shape: an object whose key
 * "0" holds an array of orders. That array is read into TempListOrder items and handed to the
 * inner ContactOrder adapter. Tapping a row copies that order's fields into shared preferences and
 * opens OrderDetials, while Cancel and Back both return to MainActivity. Request and parse
 * failures in ListOrder() end in a retry dialog that calls ListOrder() again.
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyvomex.sd.driver.Line.VolleySingleton;
import com.cyvomex.sd.driver.Connections.ApiCall;
import com.cyvomex.sd.driver.R;
import com.cyvomex.sd.driver.assisstent.TempListOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListOrder extends AppCompatActivity {
    Context mContext;
    RecyclerView recyclerView;
    /**
     * Each load, cached or fetched, replaces this with a new list and hands it to a new
     * ContactOrder, so the adapter always reads the list from the latest load.
     */
    ArrayList<TempListOrder> items;
    /**
     * Per-attempt socket timeout in milliseconds (30 seconds) for the Volley retry policy; with
     * Volley's default retry count and backoff multiplier, a slow server can keep the progress
     * dialog up for longer than one timeout.
     */
    int timeOutVolley = 30000;
    /**
     * ListOrder() creates and shows a new one each time it finds a network, and both the success
     * and the error listener of that request dismiss it.
     */
    ProgressDialog progressDialog ;
    Button Cancel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_order);
        mContext = this;
        // Keeps whatever orientation the screen has now, so turning the device does not rotate
        // this screen while a request or dialog is open.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        forceRTLIfSupported();
        Cancel = (Button) findViewById(R.id.Cancel);


        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // A span count of 1 makes the grid a single-column list.
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 1);
        recyclerView.setLayoutManager(layoutManager);

        // Tells the RecyclerView that its own size does not depend on the adapter's contents, so
        // changes to the items need not trigger a relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        // Coming from MainActivity loads fresh data, otherwise the cached list is shown
        if(loadLocale("class").equals("MainActivity")){
            ListOrder();

        }else {
            try {
                items = new ArrayList<TempListOrder>();
                items.clear();
                String data = loadLocale("ListOrder");
                JSONObject jsonObj = new JSONObject(data);
                JSONArray jsonArray = (JSONArray) jsonObj.get("0");
                // Walks the array from its last element to its first, so with three orders at
                // indices 0, 1 and 2 the list shows them as 2, 1, 0.
                for (int i = jsonArray.length() - 1; i >= 0; i--) {
                    JSONObject innerObj = jsonArray.getJSONObject(i);
                    String TaxiName = innerObj.getString("TaxiName");
                    String LocationNameBegin = innerObj.getString("LocationNameBegin");
                    String LocationNameEnd = innerObj.getString("LocationNameEnd");
                    int ServiceID = innerObj.getInt("ServiceID");
                    double Price = innerObj.getDouble("Price");
                    String CustomerName = innerObj.getString("CustomerName");
                    String Year = innerObj.getString("Year");
                    String Month = innerObj.getString("Month");
                    String Time = innerObj.getString("Time");
                    String Day = innerObj.getString("Day");
                    items.add(new TempListOrder(TaxiName,LocationNameBegin,LocationNameEnd,ServiceID,Price,CustomerName,Year,Month,Time,Day));
                }
                ContactOrder UserAdapter = new ContactOrder(mContext, items);
                recyclerView.setAdapter(UserAdapter);

            }catch (Exception ex){ }
        }
        // Cancel writes "UpDateLocation1" as "true" to shared preferences, then replaces this
        // screen with MainActivity.
        Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLocale("UpDateLocation1", "true");
                startActivity(new Intent(mContext,MainActivity.class));
                finish();
            }
        });


    }
    /**
     * Fetches the driver's orders when a network is present: it shows a non-cancelable progress
     * dialog, posts DriverID to ListOrder.php and fills a fresh item list from the reply. Without
     * a network it shows the retry dialog at once, and that dialog's negative button closes this
     * activity. In the dialogs raised by the request itself, the negative button only closes the
     * dialog and leaves the screen as it is.
     */
    public void ListOrder(){
        try {
            if (isNetworkConnected()) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setMessage("  "+mContext.getString(R.string.Calling)+"  ");
                progressDialog.setCancelable(false);
                progressDialog.show();
                items = new ArrayList<TempListOrder>();
                items.clear();
                String RootURL = ApiCall.ipAddress + "ListOrder.php";
                final RequestQueue requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, RootURL, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String ServerResponse) {
                        requestQueue.cancelAll(mContext);
                        progressDialog.dismiss();
                        // A null body gets the same retry dialog as a network error.
                        if(ServerResponse != null) {
                            try {
                                JSONObject jsonObj = new JSONObject(ServerResponse);
                                JSONArray jsonArray = (JSONArray) jsonObj.get("0");
                                for (int i = jsonArray.length() - 1; i >= 0; i--) {
                                    JSONObject innerObj = jsonArray.getJSONObject(i);
                                    String TaxiName = innerObj.getString("TaxiName");
                                    String LocationNameBegin = innerObj.getString("LocationNameBegin");
                                    String LocationNameEnd = innerObj.getString("LocationNameEnd");
                                    int ServiceID = innerObj.getInt("ServiceID");
                                    double Price = innerObj.getDouble("Price");
                                    String CustomerName = innerObj.getString("CustomerName");
                                    String Year = innerObj.getString("Year");
                                    String Month = innerObj.getString("Month");
                                    String Time = innerObj.getString("Time");
                                    String Day = innerObj.getString("Day");
                                    items.add(new TempListOrder(TaxiName,LocationNameBegin,LocationNameEnd,ServiceID,Price,CustomerName,Year,Month,Time,Day));
                                }
                                // Cached only once it has been read, so a reply that fails to
                                // parse leaves the cached list as it was.
                                saveLocale("ListOrder", ServerResponse);
                                // The empty reply has already been cached above, so a later visit
                                // that reads the cache also shows no orders. An empty array still
                                // falls through to set an empty adapter below, and the dialog's
                                // single button leaves for MainActivity.
                                if (jsonArray.length() < 1) {
                                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                                    alertDialogBuilder.setTitle(mContext.getString(R.string.AllName32));
                                    alertDialogBuilder.setMessage(mContext.getString(R.string.AllName31));
                                    final AlertDialog alertDialog = alertDialogBuilder.create();

                                    alertDialog.setButton(mContext.getString(R.string.AllName33), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertDialog.dismiss();
                                            startActivity(new Intent(mContext,MainActivity.class));
                                            finish();
                                        }
                                    });
                                    alertDialog.show();

                                }
                                ContactOrder UserAdapter = new ContactOrder(mContext, items);
                                recyclerView.setAdapter(UserAdapter);
                            }catch (Exception ex){
                                android.app.AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(mContext);
                                alertDialogBuilder1.setTitle(mContext.getString(R.string.AllName10));
                                alertDialogBuilder1.setMessage(mContext.getString(R.string.AllName11))
                                        .setCancelable(false)
                                        .setPositiveButton(mContext.getString(R.string.AllName12),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                        // Retry runs the whole fetch again, with a new
                                                        // progress dialog and a new request; the retry
                                                        // buttons in the other dialogs below do the same.
                                                        ListOrder();
                                                    }
                                                })
                                        .setNegativeButton(mContext.getString(R.string.AllName13),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });
                                alertDialogBuilder1.create().show();
                            }
                        }else{
                            android.app.AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(mContext);
                            alertDialogBuilder1.setTitle(mContext.getString(R.string.AllName10));
                            alertDialogBuilder1.setMessage(mContext.getString(R.string.AllName11))
                                    .setCancelable(false)
                                    .setPositiveButton(mContext.getString(R.string.AllName12),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    ListOrder();
                                                }
                                            })
                                    .setNegativeButton(mContext.getString(R.string.AllName13),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });

                            android.app.AlertDialog alertDialog1 = alertDialogBuilder1.create();
                            alertDialog1.show();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley calls this after its retries are used up or on an HTTP error
                        // status. The non-cancelable progress dialog has to be dismissed here as
                        // well as in onResponse, or it would stay on screen.
                        progressDialog.dismiss();
                        android.app.AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(mContext);
                        alertDialogBuilder1.setTitle(mContext.getString(R.string.AllName10));
                        alertDialogBuilder1.setMessage(mContext.getString(R.string.AllName11))
                                .setCancelable(false)
                                .setPositiveButton(mContext.getString(R.string.AllName12),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                ListOrder();
                                            }
                                        })
                                .setNegativeButton(mContext.getString(R.string.AllName13),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                        android.app.AlertDialog alertDialog1 = alertDialogBuilder1.create();
                        alertDialog1.show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("DriverID", loadLocale("DriverID"));
                        return params;
                    }
                };

                stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeOutVolley,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // The call returns at once; the reply reaches the listeners above later, on the
                // main thread.
                requestQueue.add(stringRequest);

            } else {
                final android.app.AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                alertDialogBuilder.setTitle(mContext.getString(R.string.AllName10));
                alertDialogBuilder.setMessage(mContext.getString(R.string.AllName11))
                        .setCancelable(false)
                        .setPositiveButton(mContext.getString(R.string.AllName12),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        ListOrder();
                                    }
                                })
                        .setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Unlike the dialogs raised by a failed request, declining here
                                // closes the activity.
                                finish();
                            }
                        });
                final android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }catch (Exception | OutOfMemoryError e){ }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(mContext,MainActivity.class));
        finish();
    }

    /**
     * Binds each TempListOrder to a rowlistorder row. The constructor keeps a reference to the
     * list it is given rather than a copy, so getItemCount and onBindViewHolder read that caller's
     * list.
     */
    public class ContactOrder extends RecyclerView.Adapter<ContactOrder.ContactViewHolder> {
        Context mContexts;
        ArrayList<TempListOrder> tempListOrders = new ArrayList<TempListOrder>();
        public ContactOrder(Context mContexts, ArrayList<TempListOrder> tempListOrders) {
            this.mContexts = mContexts;
            this.tempListOrders = tempListOrders;
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // attachToRoot is false because the RecyclerView attaches the row itself; the parent
            // is passed so that the row's layout parameters are resolved against it.
            View view = LayoutInflater.from(mContexts).inflate(R.layout.rowlistorder, viewGroup, false);
            ContactViewHolder ContactViewHolder = new ContactViewHolder(view);
            return ContactViewHolder;
        }
        /**
         * Looks up the row's views once per inflated row, so rebinding a recycled row does not
         * search its layout again.
         */
        public class ContactViewHolder extends RecyclerView.ViewHolder {
            TextView LocationName,Time,Total;
            LinearLayout OrderDetials;
            public ContactViewHolder(View itemView) {
                super(itemView);
                LocationName = (TextView) itemView.findViewById(R.id.LocationName);
                Time = (TextView) itemView.findViewById(R.id.Time);
                Total = (TextView) itemView.findViewById(R.id.Total);
                OrderDetials = (LinearLayout) itemView.findViewById(R.id.OrderDetials);

            }
        }

        @Override
        public void onBindViewHolder(ContactViewHolder viewHolder, final int i) {

            String Year = tempListOrders.get(i).Year;
            String Month = tempListOrders.get(i).Month;
            String Time = tempListOrders.get(i).Time;
            String Day = tempListOrders.get(i).Day;
            // Joins Day, Month, a spaced comma, Year and Time; for Day d, Month m, Year y and Time
            // t the text reads "d m , y t".
            viewHolder.Time.setText(Day+" "+Month+" , "+Year+" "+Time);
            viewHolder.LocationName.setText(tempListOrders.get(i).LocationNameBegin);
            // String.valueOf on a double always shows a decimal part, so a price of 150 reads
            // "150.0 SDG".
            viewHolder.Total.setText(String.valueOf(tempListOrders.get(i).Price)+" SDG");
            // Each bind sets a new listener that captures this position, so a recycled row opens
            // the order it currently shows.
            viewHolder.OrderDetials.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the tapped order's fields into shared preferences, one key each,
                    // before opening OrderDetials. The taxi name goes under "CarName" and the
                    // customer under "CustomerName1".
                    saveLocale("LocationNameBegin", tempListOrders.get(i).LocationNameBegin);
                    saveLocale("LocationNameEnd", tempListOrders.get(i).LocationNameEnd);
                    saveLocale("CarName", tempListOrders.get(i).TaxiName);
                    saveLocale("ServicesID", String.valueOf(tempListOrders.get(i).ServicesID));
                    saveLocale("CustomerName1", tempListOrders.get(i).CustomerName);
                    saveLocale("Price", String.valueOf(tempListOrders.get(i).Price));
                    startActivity(new Intent(mContext,OrderDetials.class));
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return tempListOrders.size();
        }

    }

    /**
     * Each key is kept in its own private preferences file named after the key. commit() writes
     * synchronously on the calling thread, so the value is stored before the next step, such as
     * starting another activity.
     */
    public void saveLocale(String key, String value) {
        SharedPreferences sp = mContext.getSharedPreferences(key, MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(key, value);
        spe.commit();
    }
    /**
     * Reads from the same per-key file that saveLocale writes, returning the default "" for a key
     * that was never saved.
     */
    public String loadLocale(String key) {
        SharedPreferences save = mContext.getSharedPreferences(key,  MODE_PRIVATE);
        return save.getString(key, "");
    }
    /**
     * Forces a right-to-left layout for the whole window on API 17 and above, where
     * setLayoutDirection exists; older devices keep their default direction.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void forceRTLIfSupported()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }
    /**
     * Returns true whenever the system reports an active network, whether or not it is fully
     * connected; it says nothing about whether the server can be reached.
     */
    boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }
}
