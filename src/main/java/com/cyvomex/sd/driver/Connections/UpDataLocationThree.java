/*
 * Sends a request body to the backend action URL in the background and passes the reply text to
 * BeginTrip.resultLocation on the main thread. A failure in either step is logged and sets the
 * static BeginTrip.threadRun3 to true.
 */
package com.cyvomex.sd.driver.Connections;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cyvomex.sd.driver.activities.BeginTrip;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UpDataLocationThree extends AsyncTask<Void, Void, String> {
    String ConResult;
    Context context;
    public BeginTrip beginTrip;

    RequestBody body;
    String webApi;

    public UpDataLocationThree(Context context){
        this.context=context;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            Request request = new Request.Builder()
                    .url(ApiCall.ipAddress+webApi)
                    .post(body)
                    .build();

            // The request uses beginTrip.eagerClient, and body and webApi must be set before
            // execute. If this throws, ConResult stays null and is still delivered.
            Response response = beginTrip.eagerClient.newCall(request).execute();

            ConResult = response.body().string();
            response.close();

            beginTrip.client.dispatcher().executorService().shutdown();
            beginTrip.client.connectionPool().evictAll();
        } catch (Exception E) {
            // Both the exception's text and its message are logged under one tag. When getMessage
            // is null, the first line still records the exception type.
            Log.w("..........Exception1",""+E);
            Log.w("..........Exception1",""+E.getMessage());
            BeginTrip.threadRun3 =true;
        }
        return ConResult;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            beginTrip.resultLocation(result);
        } catch (Exception E) {


            Log.w("..........Exception2",""+E);
            Log.w("..........Exception2",""+E.getMessage());

            BeginTrip.threadRun3 =true;
        }
    }
}
