/*
 * Posts a request body to a backend action for UpDateIPAddress and hands the reply text to its
 * result method on the main thread. When no network is active, it reports "noConnection" at once.
 * No flag is set on any failure path.
 */
package com.cyvomex.sd.driver.Connections;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.cyvomex.sd.driver.assisstent.UpDateIPAddress;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class getDataUpDateIP extends AsyncTask<Void, Void, String> {
    String ConResult;
    Context context;
    public UpDateIPAddress upDateIPAddress;

    RequestBody body;
    String webApi;

    public getDataUpDateIP(Context context){
        this.context=context;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            Request request = new Request.Builder()
                    .url(ApiCall.ipAddress+webApi)
                    .post(body)
                    .build();

            Response response = upDateIPAddress.eagerClient.newCall(request).execute();

            // The reply is kept before the client cleanup below, so a failure during shutdown or
            // eviction still returns it.
            ConResult = response.body().string();
            response.close();

            upDateIPAddress.client.dispatcher().executorService().shutdown();
            upDateIPAddress.client.connectionPool().evictAll();
        } catch (Exception E) {
            // failures are ignored; a null result is passed on
        }
        return ConResult;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            upDateIPAddress.result(result);
        } catch (Exception E) {
            // ignored
        }
    }

    public void loadDataFromServer(RequestBody body, String webApi) {
        if (isNetworkConnected()) {

            try {
                this.body=body;
                this.webApi=webApi;
                // execute runs the instance held in upDateIPAddress.getDataUpDateIP. A task can
                // run only once, so a second execute throws IllegalStateException, which is
                // ignored here, and no result is delivered at all.
                upDateIPAddress.getDataUpDateIP.execute();
            } catch (Exception E) {
                // ignored
            }
        } else {
            upDateIPAddress.result("noConnection");
        }
    }
    boolean isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }
}
