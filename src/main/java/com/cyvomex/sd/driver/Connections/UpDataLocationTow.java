/*
 * Posts a request body to the backend action URL in the background and passes the reply text to
 * AccessCustomer.resultLocation on the main thread. A failure in either step sets the static
 * AccessCustomer.threadRun2 to true.
 */
package com.cyvomex.sd.driver.Connections;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvomex.sd.driver.activities.AccessCustomer;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UpDataLocationTow extends AsyncTask<Void, Void, String> {
    String ConResult;
    Context context;
    public AccessCustomer accessCustomer;

    RequestBody body;
    String webApi;

    public UpDataLocationTow(Context context){
        this.context=context;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            Request request = new Request.Builder()
                    .url(ApiCall.ipAddress+webApi)
                    .post(body)
                    .build();

            // The request uses accessCustomer.eagerClient, and body and webApi must be set before
            // execute.
            Response response = accessCustomer.eagerClient.newCall(request).execute();

            ConResult = response.body().string();
            response.close();

            accessCustomer.client.dispatcher().executorService().shutdown();
            accessCustomer.client.connectionPool().evictAll();
        } catch (Exception E) {

            AccessCustomer.threadRun2 =true;

        }
        return ConResult;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // This runs on the main thread. A null result from a failed call reaches
            // resultLocation too, and if resultLocation throws, threadRun2 is also set.
            accessCustomer.resultLocation(result);
        } catch (Exception E) {

            AccessCustomer.threadRun2 =true;

        }

    }
}
