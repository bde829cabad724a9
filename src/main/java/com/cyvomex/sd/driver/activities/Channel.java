/*
 * Lets a driver see the cars of their fleet in a list and switch each car online or offline. On
 * creation the activity calls SelectFreeCar, which posts the saved DriverID to the server, stores
 * the raw reply in shared preferences under "DataFreeCar" and then calls ShowFreeCar, which parses
 * that stored text into TempChannel rows for the ContactChannel adapter. Flipping a row's switch
 * calls UpDateOnLineOffLine, which posts the new status for that one car. Each network failure
 * shows a non-cancellable dialog whose positive button repeats the same call and whose negative
 * button finishes the activity. All persisted values go through saveLocale and loadLocale.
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
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyvomex.sd.driver.Line.VolleySingleton;
import com.cyvomex.sd.driver.Connections.ApiCall;
import com.cyvomex.sd.driver.R;
import com.cyvomex.sd.driver.assisstent.TempChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen listing cars with online/offline switches; leaving by the Back view, the system back
 * button or Next always starts MainActivity and finishes this activity.
 */
public class Channel extends AppCompatActivity {
    Context mContext;
    /**
     * Per-attempt timeout in milliseconds passed to DefaultRetryPolicy for both requests; retry
     * count and backoff use Volley's defaults.
     */
    int timeOutVolley = 30000;
    /**
     * Rows built by ShowFreeCar; a new list is made on every call, and the adapter receives this
     * same list object.
     */
    ArrayList<TempChannel> items;
    RecyclerView recyclerView;
    LinearLayout Back ,wait ;
    /**
     * Shared by SelectFreeCar and UpDateOnLineOffLine; each call stores a new dialog here, so a
     * response dismisses whichever dialog was stored last.
     */
    ProgressDialog progressDialog;
    Button Next ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);
        mContext = this;
        // Keeps the current rotation, so turning the device does not recreate the activity while
        // requests and dialogs hold references to mContext.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        forceRTLIfSupported();
        recyclerView=(RecyclerView)findViewById(R.id.recyclerView);
        // A grid with a span count of 1 lays the rows out as a single vertical list.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext,1);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        Back = findViewById(R.id.Back);
        wait = findViewById(R.id.wait);
        Next = findViewById(R.id.Next);

        // The wait indicator is hidden until Next is pressed.
        wait.setVisibility(View.GONE);

        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(mContext, MainActivity.class));
                finish();
            }
        });
        Next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Next is removed as the indicator appears, so it cannot be tapped again before
                // finish takes effect.
                wait.setVisibility(View.VISIBLE);
                Next.setVisibility(View.GONE);

                // Stored as the string "true" under its own key; this class never reads it back.
                saveLocale("UpDateLocation1","true");
                startActivity(new Intent(mContext, MainActivity.class));
                finish();
            }
        });
        // Reset to "false" on every open; this class never reads it back.
        saveLocale("GoToChannel","false");

        Log.w("Channel", "..........................................Channel 1");
        // The list stays empty until the reply arrives and ShowFreeCar sets an adapter; the log
        // lines around this call run before that happens, because the request is asynchronous.
        SelectFreeCar();
        Log.w("Channel", "..........................................Channel 3");
    }
    /**
     * Shows a progress dialog, clears the previous reply, then posts DriverID to
     * SelectFreeCar.php. A reply is stored and shown through ShowFreeCar; a Volley error, a null
     * reply or the lack of an active network leads to the retry/finish dialog. Any exception or
     * OutOfMemoryError thrown while building the request is caught and ignored, leaving the screen
     * as it was.
     */
    public void SelectFreeCar() {
        try {
            // Only the presence of an active network is tested, so the request can still fail and
            // reach the error listener.
            if(isNetworkConnected()) {
                progressDialog=new ProgressDialog(mContext);
                progressDialog.setMessage("  "+mContext.getString(R.string.Calling)+"  ");
                progressDialog.setCancelable(false);
                progressDialog.show();
                // putString with null removes the key, so if this request fails,
                // loadLocale("DataFreeCar") returns "" rather than the previous reply.
                saveLocale("DataFreeCar",null);
                String url = ApiCall.ipAddress + "SelectFreeCar.php";
                final RequestQueue requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Removes from the shared queue any requests whose tag is this context
                        // before the reply is handled.
                        requestQueue.cancelAll(mContext);
                        progressDialog.dismiss();
                        if(response!=null){
                            // ShowFreeCar reads the reply back from preferences instead of taking
                            // it as an argument, so this write must come first; saveLocale uses
                            // commit, so the value is stored before the call.
                            saveLocale("DataFreeCar",response);
                            ShowFreeCar();
                        }else{
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
                            builder1.setTitle(mContext.getString(R.string.AllName10));
                            builder1.setMessage(mContext.getString(R.string.AllName11));
                            builder1.setCancelable(false);
                            // Retrying runs SelectFreeCar from the start, with a new progress
                            // dialog and a fresh request.
                            builder1.setPositiveButton(mContext.getString(R.string.AllName12),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            SelectFreeCar();
                                        }
                                    });
                            builder1.setNegativeButton(mContext.getString(R.string.AllName13),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    });

                            AlertDialog alert11 = builder1.create();
                            alert11.show();
                        }
                    }
                },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError volleyError)
                            {
                                Log.w("volleyError",""+volleyError);
                                progressDialog.dismiss();
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
                                builder1.setTitle(mContext.getString(R.string.AllName10));
                                builder1.setMessage(mContext.getString(R.string.AllName11));
                                // The driver must choose retry or leave; back or a touch outside
                                // cannot dismiss the dialog and leave the screen with no data.
                                builder1.setCancelable(false);
                                builder1.setPositiveButton(mContext.getString(R.string.AllName12),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                SelectFreeCar();
                                            }
                                        });
                                builder1.setNegativeButton(mContext.getString(R.string.AllName13),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                finish();
                                            }
                                        });

                                AlertDialog alert11 = builder1.create();
                                alert11.show();
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String,String> map = new HashMap<String, String>();
                        // Sends "" when no DriverID was ever saved, since loadLocale defaults to
                        // an empty string.
                        map.put("DriverID", loadLocale("DriverID"));
                        return map;
                    }
                };

                // With a 30000 ms timeout and Volley's default retry count, a slow server can keep
                // the progress dialog up for more than one timeout period before the error
                // listener runs.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeOutVolley, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(stringRequest);
            }else{
                AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
                builder1.setTitle(mContext.getString(R.string.AllName10));
                builder1.setMessage(mContext.getString(R.string.AllName11));
                builder1.setCancelable(false);
                builder1.setPositiveButton(mContext.getString(R.string.AllName12),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                SelectFreeCar();
                            }
                        });
                builder1.setNegativeButton(mContext.getString(R.string.AllName13),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        });

                AlertDialog alert11 = builder1.create();
                alert11.show();
            }
        } catch (Exception | OutOfMemoryError e) {}
    }

    // Matches car statuses (third array) with taxi names (first array) from the fresh SelectFreeCar
    // reply stored under "DataFreeCar".
    public void ShowFreeCar() {
        try {
            // A fresh list per call keeps rows from accumulating when the reply is shown again.
            items = new ArrayList<TempChannel>();
            items.clear();
            String dataFreeCar = loadLocale("DataFreeCar");
            try {
                // The reply must be a JSON array of arrays: index 0 holds taxis with TaxiID and
                // TaxiName, index 2 holds statuses with CarNumber and Status, and index 1 is not
                // read. Unparsable text, including "" after a failed request, or a missing key
                // throws JSONException, which is caught before setAdapter, so the previous
                // adapter, or none, stays in place.
                JSONArray freeCar = new JSONArray(dataFreeCar);
                JSONArray taxis = freeCar.getJSONArray(0);
                JSONArray statuses = freeCar.getJSONArray(2);

                // Each status is compared with each taxi. Example: statuses [{CarNumber:7,
                // Status:"onLine"}, {CarNumber:9, Status:"offLine"}] and taxis [{TaxiID:7,
                // TaxiName:"A"}] give one row (7, "onLine", "A"); car 9 gets no row. Two taxis
                // sharing an ID would give two rows, and row order follows the statuses array.
                for (int i=0;i<statuses.length();i++){
                    JSONObject status = statuses.getJSONObject(i);
                    int CarNumberS = status.getInt("CarNumber");
                    String StatusS = status.getString("Status");
                    for (int j=0;j<taxis.length();j++) {
                        JSONObject taxi = taxis.getJSONObject(j);
                        int taxiID = taxi.getInt("TaxiID");
                        String taxiName = taxi.getString("TaxiName");
                        if(CarNumberS==taxiID) {
                            items.add(new TempChannel(CarNumberS, StatusS, taxiName));
                        }
                    }
                }
                // A new adapter replaces any earlier one, so the list shows only the latest reply.
                ContactChannel adapter = new ContactChannel(mContext,items);
                recyclerView.setAdapter(adapter);
            } catch (JSONException e) {}
        } catch (Exception | OutOfMemoryError e) {}
    }

    /**
     * Posts one car's new state to UpDateOnLineOffLine.php. A reply of exactly "1" leaves the
     * screen unchanged; any other reply, a Volley error or no active network shows the
     * retry/finish dialog. The switch keeps the position the driver gave it in every case, and the
     * list is not reloaded from the server.
     */
    public void UpDateOnLineOffLine(boolean isChecked ,int CarNumber) {
        try {
            if(isNetworkConnected()) {
                progressDialog=new ProgressDialog(mContext);
                progressDialog.setMessage("  "+mContext.getString(R.string.Calling)+"  ");
                progressDialog.setCancelable(false);
                progressDialog.show();
                String url = ApiCall.ipAddress + "UpDateOnLineOffLine.php";
                final RequestQueue requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        requestQueue.cancelAll(mContext);
                        progressDialog.dismiss();
                        // "1" is the only reply treated as success; "", "0" or any other text goes
                        // to the dialog.
                        if (response.equals("1")) {
                        } else {

                            AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
                            builder1.setTitle(mContext.getString(R.string.AllName10));
                            builder1.setMessage(mContext.getString(R.string.AllName11));
                            builder1.setCancelable(false);
                            builder1.setPositiveButton(mContext.getString(R.string.AllName12),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // The captured isChecked and CarNumber are resent
                                            // unchanged, so a retry repeats exactly the same
                                            // change.
                                            UpDateOnLineOffLine(isChecked, CarNumber);
                                        }
                                    });
                            builder1.setNegativeButton(mContext.getString(R.string.AllName13),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    });

                            AlertDialog alert11 = builder1.create();
                            alert11.show();
                        }
                    }
                },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError volleyError)
                            {
                                Log.w("volleyError",""+volleyError);
                                progressDialog.dismiss();
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
                                builder1.setTitle(mContext.getString(R.string.AllName10));
                                builder1.setMessage(mContext.getString(R.string.AllName11));
                                builder1.setCancelable(false);
                                builder1.setPositiveButton(mContext.getString(R.string.AllName12),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                UpDateOnLineOffLine(isChecked,CarNumber);
                                            }
                                        });
                                builder1.setNegativeButton(mContext.getString(R.string.AllName13),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                finish();
                                            }
                                        });

                                AlertDialog alert11 = builder1.create();
                                alert11.show();
                            }
                        }
                ) {
                    @Override
                    protected Map getParams() {
                        Map map = new HashMap();
                        map.put("DriverID", loadLocale("DriverID"));
                        // These are the same strings onBindViewHolder compares against when it
                        // sets a switch.
                        if (isChecked) {
                            map.put("Status", "onLine");
                        } else {
                            map.put("Status", "offLine");
                        }
                        map.put("CarNumber", String.valueOf(CarNumber));
                        // The Table parameter is always sent as "0" from this screen.
                        map.put("Table", String.valueOf(0));
                        return map;
                    }
                };
                // Uses the same 30000 ms per-attempt timeout as SelectFreeCar.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeOutVolley, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(stringRequest);
            }else{
                AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
                builder1.setTitle(mContext.getString(R.string.AllName10));
                builder1.setMessage(mContext.getString(R.string.AllName11));
                builder1.setCancelable(false);
                builder1.setPositiveButton(mContext.getString(R.string.AllName12),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                UpDateOnLineOffLine(isChecked,CarNumber);
                            }
                        });
                builder1.setNegativeButton(mContext.getString(R.string.AllName13),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        });

                AlertDialog alert11 = builder1.create();
                alert11.show();
            }
        } catch (Exception | OutOfMemoryError e) {}
    }

    /**
     * Binds each TempChannel to a row showing the car name and a switch whose changes are sent
     * through the enclosing activity's methods.
     */
    public class ContactChannel extends RecyclerView.Adapter<ContactChannel.ContactViewHolder> {
        Context mContexts;
        /**
         * The empty list is always replaced by the one passed to the constructor.
         */
        ArrayList<TempChannel> ListChannel = new ArrayList<>();

        public ContactChannel(Context mContext,ArrayList<TempChannel> listChannel) {
            this.mContexts=mContext;
            this.ListChannel=listChannel;
        }

        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // attachToRoot is false because RecyclerView adds the row view to itself.
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rowchannel, viewGroup, false);
            return new ContactViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ContactViewHolder holder,  final int position) {
            holder.CarName.setText(ListChannel.get(position).CarName);
            // A recycled row still has the listener of the row it showed before; it is taken off
            // so that setting this row's state sends nothing for that car.
            holder.aSwitch.setOnCheckedChangeListener(null);
            // Only the exact string "onLine" checks the switch; "offLine" or any other value,
            // including different letter case, shows it off.
            if (ListChannel.get(position).Status.equals("onLine")){
                holder.aSwitch.setChecked(true);
            }else{
                holder.aSwitch.setChecked(false);
            }

            // position is captured when the row is bound and used to look up the car each time the
            // switch changes.
            holder.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The driver's own car always stays online
                    if (Integer.valueOf(loadLocale("CarNumber"))==ListChannel.get(position).CarNumber){
                        // Setting the switch back to on fires this listener again with isChecked
                        // true; that pass takes the same branch, where setChecked(true) changes
                        // nothing, so it stops there and no request is sent for this car.
                        holder.aSwitch.setChecked(true);
                    }else{
                        // When no active network exists, the dialog is shown here without a
                        // request; its retry calls UpDateOnLineOffLine, which checks the network
                        // again and shows its own dialog if it is still missing.
                        if(isNetworkConnected()) {
                            UpDateOnLineOffLine(isChecked,ListChannel.get(position).CarNumber);
                        }else{
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
                            builder1.setTitle(mContext.getString(R.string.AllName10));
                            builder1.setMessage(mContext.getString(R.string.AllName11));
                            builder1.setCancelable(false);
                            builder1.setPositiveButton(mContext.getString(R.string.AllName12),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            UpDateOnLineOffLine(isChecked,ListChannel.get(position).CarNumber);
                                        }
                                    });
                            builder1.setNegativeButton(mContext.getString(R.string.AllName13),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    });

                            AlertDialog alert11 = builder1.create();
                            alert11.show();
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count stays fixed for this adapter; ShowFreeCar builds a new adapter instead of
            // changing this list.
            return ListChannel.size();
        }

        /**
         * Finds the row's two views once, so binding a recycled row does not search its layout
         * again.
         */
        public class ContactViewHolder extends RecyclerView.ViewHolder{
            TextView CarName;
            Switch aSwitch;
            public ContactViewHolder(View itemView) {
                super(itemView);
                CarName=(TextView)itemView.findViewById(R.id.CarName);
                aSwitch=(Switch)itemView.findViewById(R.id.aSwitch);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Overrides the default back step: a new MainActivity is started and this one finishes,
        // the same as the Back view.
        startActivity(new Intent(mContext, MainActivity.class));
        finish();
    }

    /**
     * Each key gets its own private preferences file named after the key, holding just that entry;
     * commit writes synchronously on the calling thread, so a following loadLocale sees the new
     * value.
     */
    public void saveLocale(String key, String data) {
        SharedPreferences prefs = mContext.getSharedPreferences(key, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, data);
        editor.commit();
    }
    /**
     * Returns "" when the key is absent, so a missing value and a stored empty string look the
     * same to callers.
     */
    public String loadLocale(String key) {
        SharedPreferences prefs = mContext.getSharedPreferences(key, MODE_PRIVATE);
        return prefs.getString(key, "");
    }
    /**
     * Sets the whole window to right-to-left on API 17 and above; older versions keep the default
     * direction.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void forceRTLIfSupported()
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }
    /**
     * Returns true whenever an active network exists at all, without checking that it is actually
     * connected.
     */
    boolean isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        } else
            return true;
    }
}
