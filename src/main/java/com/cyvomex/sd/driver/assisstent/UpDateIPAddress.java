/*
 * Keeps the server informed of this device's public IP address. Every three seconds, while
 * "StopUpDateIP" reads "false", a timer task looks up the address from ApiCall.ipLookupAddress
 * into IPAddress. When it differs from the stored "IPAddress", "Flag" reads "true" and the value
 * is not "0", the task saves the new address. It then posts that address with the stored
 * "DriverID" to "UpDateIPAddress.php" through getDataUpDateIP. Removing the task sets the stop
 * flag, which cancels the timer on its next run.
 */
package com.cyvomex.sd.driver.assisstent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.cyvomex.sd.driver.Connections.ApiCall;
import com.cyvomex.sd.driver.Connections.getDataUpDateIP;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;

public class UpDateIPAddress extends Service {
    Context mContext;
    public UpDateIPAddress() {
        mContext = this;
    }

    /**
     * Written by GetPublicIP's background thread and read on the timer thread. "0" means no lookup
     * has succeeded yet, and a failed later lookup leaves the previous value in place.
     */
    String IPAddress = "0";

    public OkHttpClient client= new OkHttpClient();
    /**
     * Built from client through newBuilder, so it shares that client's settings but waits at most
     * 15 seconds on a read.
     */
    public OkHttpClient eagerClient = client.newBuilder()
            .readTimeout(15000, TimeUnit.MILLISECONDS)
            .build();
    public getDataUpDateIP getDataUpDateIP =    new getDataUpDateIP(this);

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timer time = new Timer();
        time.schedule(new TimerTask() {
            @Override
            public void run() {
                // Any value other than "false", including an unset key read as "", cancels the
                // timer at once.
                if (loadLocale("StopUpDateIP").equals("false")) {
                    // The lookup is awaited, so the comparison below reads this tick's address.
                    try {
                        new GetPublicIP().execute().get();
                    } catch (Exception e) {
                        Log.w("GetPublicIP 3 ", "" + e);
                    }
                    // Nothing is saved while Flag is not "true". The changed address therefore
                    // keeps failing this comparison on each run and is sent once Flag becomes
                    // "true".
                    if (!IPAddress.equals(loadLocale("IPAddress"))) {

                        if (loadLocale("Flag").equals("true")) {

                            if (!IPAddress.equals("0")) {
                                Log.w("IP New", "..............................IP New " + IPAddress);
                                saveLocale("IPAddress", IPAddress);

                                gettingData();

                            }
                        }

                    }
                }
                else {
                    time.cancel();
                }
            }
        }, 1000, 3000);
        return START_STICKY;
    }


    /**
     * Only logs the value, and the try block discards any exception from logging.
     */
    public void result(String value) {

        try{

            Log.w("resultIPAddress", "..........................." + value);

        }
        catch (Exception e){
        }
    }

    /**
     * Creates a fresh getDataUpDateIP for each send and points it back at this service. The form
     * reads DriverID and IPAddress from preferences, so the new address must be saved first, as
     * the timer does. Exceptions are discarded.
     */
    public void gettingData() throws  NullPointerException{
        try {
            getDataUpDateIP = null;
            getDataUpDateIP = new getDataUpDateIP(this);
            getDataUpDateIP.upDateIPAddress = this;
            FormBody formBody = new FormBody.Builder()
                    .add("DriverID", loadLocale("DriverID"))
                    .add("IPAddress", loadLocale("IPAddress"))
                    .build();
            getDataUpDateIP.loadDataFromServer(formBody, "UpDateIPAddress.php");
        } catch (Exception e) {

        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        saveLocale("StopUpDateIP", "true");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * doInBackground reads only the first line of the lookup response into IPAddress and returns
     * null. The timer waits on it through get, so that thread blocks until the lookup ends.
     */
    public class GetPublicIP extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {


            try {
                URL whatismyip = new URL(ApiCall.ipLookupAddress);
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            whatismyip.openStream()));
                    IPAddress = in.readLine(); //you get the IP as a String
                    in.close();
                } catch (Exception e) {
                    Log.w("GetPublicIP 1 ",""+e);
                    e.printStackTrace();
                }

            } catch (Exception e) {
                Log.w("GetPublicIP 2 ",""+e);
                e.printStackTrace();
            }

            return null;
        }


    }



    /**
     * Uses the same one-file-per-key preferences layout as loadLocale, with a synchronous commit.
     */
    public void saveLocale(String keyName, String value) {
        mContext = this;
        android.content.SharedPreferences pre = getSharedPreferences(
                keyName, MODE_PRIVATE);
        android.content.SharedPreferences.Editor edit = pre.edit();
        edit.putString(keyName, value);
        edit.commit();
    }

    public String loadLocale(String keyName) {
        mContext = this;
        android.content.SharedPreferences pre = getSharedPreferences(keyName, MODE_PRIVATE);
        return pre.getString(keyName, "");
    }
}
