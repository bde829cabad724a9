/*
 * Fetches an order for MapsOrders. loadDataFromServer stores the body and action, then starts the
 * task held in mapsOrders.getDataModelThree, whose reply text reaches resultOrder on the main
 * thread. With no active network it reports "noConnection" at once, and failures save gettingOrder
 * as "true".
 */
package com.cyvomex.sd.driver.Connections;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.cyvomex.sd.driver.activities.MapsOrders;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class getDataModelThree extends AsyncTask<Void, Void, String> {
    String ConResult;
    Context context;
    public MapsOrders mapsOrders;

    RequestBody body;
    String webApi;

    public getDataModelThree(Context context){
        this.context=context;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            Request request = new Request.Builder()
                    .url(ApiCall.ipAddress+webApi)
                    .post(body)
                    .build();

            // The request is sent through eagerClient3; the cleanup afterwards shuts down the
            // executor and evicts the pool of client3.
            Response response = mapsOrders.eagerClient3.newCall(request).execute();

            ConResult = response.body().string();
            response.close();

            mapsOrders.client3.dispatcher().executorService().shutdown();
            mapsOrders.client3.connectionPool().evictAll();
        } catch (Exception E) {

            mapsOrders.saveLocale("gettingOrder", "true");
        }
        return ConResult;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            mapsOrders.resultOrder(result);
        } catch (Exception E) {
            mapsOrders.saveLocale("gettingOrder", "true");
        }
    }

    public void loadDataFromServer(RequestBody body, String webApi) {
        if (isNetworkConnected()) {

            try {
                this.body=body;
                this.webApi=webApi;
                mapsOrders.getDataModelThree.execute();
            } catch (Exception E) {
                mapsOrders.saveLocale("gettingOrder", "true");

            }
        } else {
            // This is called synchronously on the caller's thread, without starting the task.
            mapsOrders.resultOrder("noConnection");
        }
    }
    /**
     * This only checks that some network is active, not that the backend can be reached. An
     * unreachable server therefore ends in the catch, not in the "noConnection" branch.
     */
    boolean isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }
}
