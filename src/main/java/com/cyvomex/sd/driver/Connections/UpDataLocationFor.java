/*
 * Posts a request body to the backend action URL on a background thread and hands the reply text
 * to EndTrip.resultLocation on the main thread. A failure in either step sets the static
 * EndTrip.threadRun4 to true.
 */
package com.cyvomex.sd.driver.Connections;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvomex.sd.driver.activities.EndTrip;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UpDataLocationFor extends AsyncTask<Void, Void, String> {
    String ConResult;
    Context context;
    public EndTrip endTrip;

    RequestBody body;
    String webApi;

    public UpDataLocationFor(Context context){
        this.context=context;
    }
    @Override
    protected String doInBackground(Void... params) {
        try {
            Request request = new Request.Builder()
                    .url(ApiCall.ipAddress+webApi)
                    .post(body)
                    .build();

            // The call goes through endTrip.eagerClient, and body and webApi must be set before
            // execute. If this call throws, ConResult stays null, and that null is still passed to
            // resultLocation.
            Response response = endTrip.eagerClient.newCall(request).execute();

            ConResult = response.body().string();
            response.close();
            endTrip.client.dispatcher().executorService().shutdown();
            endTrip.client.connectionPool().evictAll();
        } catch (Exception E) {

            EndTrip.threadRun4 = true;
        }
        return ConResult;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            endTrip.resultLocation(result);
        } catch (Exception E) {
            EndTrip.threadRun4 = true;
        }
    }
}
