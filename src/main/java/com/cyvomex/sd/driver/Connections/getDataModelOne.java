/*
 * Fetches order data for MapsOrders. loadDataFromServer stores the body and action, then starts
 * the task held in mapsOrders.getDataModelOne, whose reply text reaches resultDataOrder on the
 * main thread. With no active network it reports "noConnection" at once, and failures save
 * threadRun2 as "true".
 */
package com.cyvomex.sd.driver.Connections;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.cyvomex.sd.driver.activities.MapsOrders;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class getDataModelOne extends AsyncTask<String, String, String> {
    String ConResult;
    Context context;
    public MapsOrders mapsOrders;

    RequestBody body;
    String webApi;

    public getDataModelOne(Context context){
        this.context=context;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            Request request = new Request.Builder()
                    .url(ApiCall.ipAddress+webApi)
                    .post(body)
                    .build();

            // The request is sent through eagerClient1; the cleanup afterwards shuts down the
            // executor and evicts the pool of client1.
            Response response = mapsOrders.eagerClient1.newCall(request).execute();

            ConResult = response.body().string();
            response.close();

            mapsOrders.client1.dispatcher().executorService().shutdown();
            mapsOrders.client1.connectionPool().evictAll();
        } catch (Exception E) {

            mapsOrders.saveLocale("threadRun2", "true");
        }
        return ConResult;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            mapsOrders.resultDataOrder(ConResult);
        } catch (Exception E) {
            mapsOrders.saveLocale("threadRun2", "true");
        }
    }

    /**
     * body and webApi are set on this object, but execute is called on the instance in
     * mapsOrders.getDataModelOne. They reach the request only when that field refers to this
     * object. An AsyncTask runs once, so a second execute throws IllegalStateException and lands
     * in the catch.
     */
    public void loadDataFromServer(RequestBody body, String webApi) {
        if (isNetworkConnected()) {

            try {
                this.body=body;
                this.webApi=webApi;
                mapsOrders.getDataModelOne.execute();
            } catch (Exception E) {
                mapsOrders.saveLocale("threadRun2", "true");

            }
        } else {
            mapsOrders.resultDataOrder("noConnection");
        }
    }
    boolean isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }
}
