/*
 * Posts a request body to the backend action URL in the background and passes the reply text to
 * MainActivity.resultLocation on the main thread. A failure in either step sets the static
 * MainActivity.threadRun1 to true.
 */
package com.cyvomex.sd.driver.Connections;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvomex.sd.driver.activities.MainActivity;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UpDataLocationOne extends AsyncTask<Void, Void, String> {
    String ConResult;

    RequestBody body;
    String webApi;
    Context context;
    public MainActivity mainActivity;

    public UpDataLocationOne(Context context){
        this.context=context;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            Request request = new Request.Builder()
                    .url(ApiCall.ipAddress+webApi)
                    .post(body)
                    .build();

            Response response = mainActivity.eagerClient.newCall(request).execute();

            // ConResult is assigned before the client cleanup below. If shutdown or eviction
            // throws, the reply is still returned, and threadRun1 is also set.
            ConResult = response.body().string();
            response.close();
            // This cleanup acts on mainActivity.client; the request itself was sent through
            // eagerClient.
            mainActivity.client.dispatcher().executorService().shutdown();
            mainActivity.client.connectionPool().evictAll();
        } catch (Exception E) {

            MainActivity.threadRun1 = true;
        }
        return ConResult;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            mainActivity.resultLocation(result);
        } catch (Exception E) {
            MainActivity.threadRun1 = true;
        }
    }
}
