/*
 * Registers the driver by phone number, or skips straight to the screen saved from an earlier run.
 * onCreate first reads stored flags and may start LoadingDataDriver, MainActivity or one of the
 * trip screens chosen by Page. Otherwise the Registry button checks the nine-digit number, resets
 * the stored counters and asks the server through getStatusPhoneNumber whether the number is
 * forbidden. An allowed number leads to randomCode and sendMessageSMS, which store a verification
 * code, send it by SMS and, on success, save session defaults and open ConfirmCode. Network
 * failures show a dialog that either repeats the request or restores the form through signUpAgain.
 */
package com.cyvomex.sd.driver.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class SignUp extends AppCompatActivity {

    Context mContext ;
    EditText Phone ;
    TextView Detials ;
    Button Registry ;
    TextView Phone2 ;
    TextView message ;
    Button finsh ;
    LinearLayout PhoneData1 ;
    LinearLayout PhoneData2 ;
    LinearLayout sudan ;
    LinearLayout messageCode ;
    int timeOutVolley = 30000 ;
    /**
     * Cleared while a status request is pending so repeated taps on Registry send nothing. It is
     * set again when the number turns out forbidden or when signUpAgain runs.
     */
    boolean onClickButton = true ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        mContext = this ;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        //Allows right-to-left (RTL) layouts for API >= 17
        forceRTLIfSupported();


        messageCode = (LinearLayout) findViewById(R.id.messageCode);
        sudan = (LinearLayout) findViewById(R.id.sudan);
        Detials = (TextView) findViewById(R.id.Detials);
        message = (TextView) findViewById(R.id.message);
        finsh = (Button) findViewById(R.id.finsh);
        Registry = (Button) findViewById(R.id.Registry);
        Phone = (EditText) findViewById(R.id.Phone);
        PhoneData1 = (LinearLayout) findViewById(R.id.PhoneData1);
        PhoneData2 = (LinearLayout) findViewById(R.id.PhoneData2);
        Phone2 = (TextView) findViewById(R.id.Phone2);

        // The message block and the confirmation row start hidden; later branches reveal them.
        messageCode.setVisibility(View.GONE);
        PhoneData2.setVisibility(View.GONE);




        // Only the exact text "false" sends the driver to LoadingDataDriver; an absent key ("")
        // goes on to the checks below.
        if(loadLocale("LoadingDataDriver").equals("false")){
            startActivity(new Intent(mContext, LoadingDataDriver.class));
            finish();
        }else{
            // Flag "true" with Forbidden "false" resumes the saved screen. Forbidden "true" keeps
            // this screen open and shows the blocked-number message instead.
            if(loadLocale("Flag").equals("true")){
                if(loadLocale("Forbidden").equals("false")){

                    // Page "0" opens MainActivity. Pages "1" to "5" open AccessTime,
                    // AccessCustomer, BeginTrip, EndTrip and PaymentTrip, and pages 2 to 4 first
                    // set their own startThread key. In this branch finish runs after the checks
                    // whatever Page holds.
                    if(loadLocale("Page").equals("0")){
                        startActivity(new Intent(mContext, MainActivity.class));
                        finish();

                    }else {
                        if(loadLocale("Page").equals("1") ){
                            startActivity(new Intent(mContext, AccessTime.class));
                        }
                        if(loadLocale("Page").equals("2")  ){
                            saveLocale("startThread2","true");
                            startActivity(new Intent(mContext, AccessCustomer.class));
                        }
                        if(loadLocale("Page").equals("3") ){
                            saveLocale("startThread3","true");
                            startActivity(new Intent(mContext, BeginTrip.class));
                        }
                        if(loadLocale("Page").equals("4") ){
                            saveLocale("startThread4","true");
                            startActivity(new Intent(mContext, EndTrip.class));
                        }
                        if(loadLocale("Page").equals("5") ){
                            startActivity(new Intent(mContext, PaymentTrip.class));
                        }
                        finish();
                    }
                }else{
                    messageCode.setVisibility(View.VISIBLE);
                    // The number is stored without the +249 country prefix, which is added here
                    // only for display.
                    message.setText("+249"+loadLocale("Phone"));
                    Detials.setText(mContext.getString(R.string.AllName5));
                }

            }

        }

        try {
            // "0" counts as no saved number, so the field is left empty.
            if(!loadLocale("Phone").equals("0")){
                Phone.setText(loadLocale("Phone"));
            }
        } catch (NumberFormatException e) {
        }


        Registry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three things must hold: the field is not empty, the number is valid and no
                // request is already pending.
                if(Phone.length() > 0 && PhoneNumberValidation(Phone) && onClickButton == true) {
                    sudan.setBackgroundResource(R.drawable.borderbutton21);
                    Phone.setBackgroundResource(R.drawable.borderbutton21);
                    Registry.setBackgroundResource(R.drawable.borderbutton20);

                    PhoneData1.setVisibility(View.GONE);
                    PhoneData2.setVisibility(View.VISIBLE);
                    // The confirmation row echoes the typed number while the server check runs.
                    Phone2.setText(Phone.getText().toString());
                    Registry.setText(mContext.getString(R.string.SignUpButtonwait));
                    onClickButton = false ;
                    // Registration resets the stored date, earnings, trip count and the three
                    // online-time keys to 0 before the server check.
                    saveLocale("DateOnLine",String.valueOf(0));
                    saveLocale("TotalOnLine",String.valueOf(0));
                    saveLocale("CounterTrips",String.valueOf(0));
                    saveLocale("timeOnLine1",String.valueOf(0));
                    saveLocale("timeOnLine2",String.valueOf(0));
                    saveLocale("timeOnLine3",String.valueOf(0));
                    getStatusPhoneNumber();
                }
            }
        });

        finsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the message and brings back the editable phone row; onClickButton is left
                // as it is.
                messageCode.setVisibility(View.GONE);
                PhoneData1.setVisibility(View.VISIBLE);
                PhoneData2.setVisibility(View.GONE);

            }
        });

    }

    public void getStatusPhoneNumber() {
        if(isNetworkConnected()) {
            // Sends the typed number as the PhoneNumber form field, and the reply text chooses the
            // branch below.
            String url = ApiCall.ipAddress + "getforbiddenPhoneNumber.php";


            final RequestQueue requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    requestQueue.cancelAll(mContext);
                    // "-1" sends the same request again at once. "1" marks the number forbidden,
                    // and any other reply counts as allowed.
                    if(response.equals("-1")){
                        getStatusPhoneNumber();
                    }else {
                        if(response.equals("1")){
                            // Saving Forbidden makes the next launch show this same message from
                            // onCreate instead of resuming a screen.
                            saveLocale("Forbidden","true");

                            messageCode.setVisibility(View.VISIBLE);
                            message.setText("+249"+ Phone.getText().toString());
                            Detials.setText(mContext.getString(R.string.AllName5));

                            sudan.setBackgroundResource(R.drawable.border1);
                            Phone.setBackgroundResource(R.drawable.border1);
                            Registry.setBackgroundResource(R.drawable.borderbutton);
                            Registry.setText(mContext.getString(R.string.SignUpButtonOk));
                            onClickButton = true ;

                        }else {
                            Log.w("getStatusPhoneNumber", "...................................else");
                            // save becomes "true" only after an SMS request has been answered. If
                            // the stored number matches the typed one, the code sent earlier is
                            // reused and ConfirmCode opens without a new SMS.
                            if(loadLocale("save").equals("true")){
                                Log.w("save", "...................................true");
                                if(loadLocale("Phone").equals(Phone.getText().toString())){
                                    Log.w("if", "...................................if");
                                    startActivity(new Intent(mContext, ConfirmCode.class));
                                    finish();
                                }else {
                                    Log.w("else", "...................................else");
                                    randomCode();
                                }
                            }else {
                                Log.w("else else", "...................................else else");
                                randomCode();
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // setCancelable(false) means the dialog cannot be dismissed by tapping
                    // outside. The positive button repeats the request and the negative button
                    // restores the form.
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(mContext);
                    builder2.setTitle(mContext.getString(R.string.AllName10));
                    builder2.setMessage(mContext.getString(R.string.AllName11)).setCancelable(false).setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            getStatusPhoneNumber();
                        }
                    }).setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            signUpAgain();
                        }
                    });

                    AlertDialog alert = builder2.create();
                    alert.show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    HashMap<String, String> params = new HashMap<>();
                    params.put("PhoneNumber", Phone.getText().toString());

                    return params;
                }
            };
            // Each request waits 30000 ms and is retried once before the error listener runs.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeOutVolley,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(stringRequest);

        }else {
            // Without a network no request is made, and the same retry dialog is shown directly.
            AlertDialog.Builder builder2 = new AlertDialog.Builder(mContext);
            builder2.setTitle(mContext.getString(R.string.AllName10));
            builder2.setMessage(mContext.getString(R.string.AllName11)).setCancelable(false).setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    getStatusPhoneNumber();
                }
            }).setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    signUpAgain();
                }
            });

            AlertDialog alert = builder2.create();
            alert.show();
        }
    }

    /** A request that failed and was not retried: the number can be changed and sent again. */
    private void signUpAgain() {
        // Reverses the waiting state set by the Registry handler, including the button text and
        // background.
        onClickButton = true;
        Registry.setText(mContext.getString(R.string.SignUpButtonOk));
        Registry.setBackgroundResource(R.drawable.borderbutton);
        PhoneData1.setVisibility(View.VISIBLE);
        PhoneData2.setVisibility(View.GONE);
    }

    public void randomCode() {
        final Random rn = new SecureRandom();
        // nextInt(700) yields 0 to 699, so the code is always three digits, from 300 to 999. It is
        // stored under numberCode before the SMS goes out.
        int answer = 300 + rn.nextInt(700);
        saveLocale("numberCode",String.valueOf(answer));
        // The text already carries %20 for its spaces because it goes into the URL query
        // unchanged. The number gets the 249 prefix without a plus.
        sendMessageSMS("249" + Phone.getText().toString(),answer+"%20is%20your%20acmeride%20Verification%20Code.");

    }

    public void sendMessageSMS(final String Phones,String message){
        try {
            String smsText = "&smstext="+ message;
            // The same number is listed twice in the Nums parameter, separated by a semicolon.
            String nums = "&Nums="+Phones+";"+Phones;
            String urlto = ApiCall.smsAddress + "?user=YOUR_SMS_USER&pwd=YOUR_SMS_PASSWORD"+smsText+"&Sender=acmeride"+nums;
            final RequestQueue requestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
            StringRequest stringRequest = new StringRequest(Request.Method.POST, urlto, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.w("Response " , response);
                    requestQueue.cancelAll(mContext);
                    // The reply body is only logged, and reaching this listener is enough to
                    // record the session. save "true" lets a later attempt with the same number
                    // skip a new SMS. Page "0" sends the next launch to MainActivity, and Latitude
                    // and Longitude start at the fixed values 15.45 and 32.45.
                    saveLocale("save","true");
                    saveLocale("timeFlag","true");

                    saveLocale("messageCode","false");
                    saveLocale("tempOrder",String.valueOf(0));
                    saveLocale("Page","0");
                    saveLocale("ShowCancel",String.valueOf(0));
                    saveLocale("Phone",Phone.getText().toString() );
                    saveLocale("Latitude",String.valueOf(15.45));
                    saveLocale("Longitude",String.valueOf(32.45));
                    startActivity(new Intent(mContext, ConfirmCode.class));
                    finish();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    AlertDialog.Builder builder2 = new AlertDialog.Builder(mContext);
                    builder2.setTitle(mContext.getString(R.string.AllName10));
                    builder2.setMessage(mContext.getString(R.string.AllName11)).setCancelable(false).setPositiveButton(mContext.getString(R.string.AllName12), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // A retry reuses the same number and text, so the code saved under
                            // numberCode still matches what is sent.
                            sendMessageSMS(Phones,message);
                        }
                    }).setNegativeButton(mContext.getString(R.string.AllName13), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            signUpAgain();
                        }
                    });

                    AlertDialog alert = builder2.create();
                    alert.show();
                }
            });
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeOutVolley,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(stringRequest);

        }catch (Exception | OutOfMemoryError e ){
        }
    }


    /**
     * Each key is kept in its own preferences file named after the key, and commit stores it
     * before the next line runs.
     */
    public void saveLocale(String name, String value) {

        SharedPreferences.Editor editor1 = mContext.getSharedPreferences(name, MODE_PRIVATE).edit();
        editor1.putString(name, value);
        editor1.commit();

    }

    /**
     * Returns "" for a key that was never saved.
     */
    public String  loadLocale(String name) {

        SharedPreferences prfs1 = mContext.getSharedPreferences(name, MODE_PRIVATE);
        return prfs1.getString(name, "");
    }

    /**
     * Accepts exactly nine characters whose first is 9 or 1. For example, "912345678" passes,
     * while "512345678" and "91234567" fail. A failure marks the field with an empty error and
     * shows a toast.
     */
    public boolean PhoneNumberValidation(EditText Phone){
        if (Phone.getText().length() !=9) {
            Phone.setError("");
            Toast.makeText(mContext, mContext.getString(R.string.inCorrectPhoneNumber), Toast.LENGTH_LONG).show();
            return false;
        }else{
            if (Phone.getText().length() ==9){
                if (!Phone.getText().toString().substring(0, 1).equals("9")) {
                    if (!Phone.getText().toString().substring(0, 1).equals("1")) {
                        Phone.setError("");
                        Toast.makeText(mContext, mContext.getString(R.string.inCorrectPhoneNumber), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }

        }
        return true;
    }

    //Allows right-to-left (RTL) layouts for API >= 17
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void forceRTLIfSupported()
    {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    boolean isNetworkConnected() {

        // Returns true whenever getActiveNetworkInfo reports some network; its connection state is
        // not queried.
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() == null) {
            return false;
        }
        return true;

    }
}
