package com.cyvomex.sd.driver.Connections;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import com.cyvomex.sd.driver.activities.BeginTrip;
import com.cyvomex.sd.driver.assisstent.Encrypts;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * Sends message over a plain socket to port 8446 and passes the reply to beginTrip. On any failure
 * it passes null.
 */
public class UpDateLocation3 extends AsyncTask<String, String, String> {
    Context context;

    public  Socket socket;
    public  DataOutputStream dos;
    public  DataInputStream ins;
    public BeginTrip beginTrip;
    String message;
    Encrypts encrypts = new Encrypts(context);
    String ConResult = null;
    public UpDateLocation3(Context context){
        this.context=context;
    }
    @Override
    protected String doInBackground(String... params) {

        try {


            socket = new Socket(ApiCall.IP, 8446);
            // The server answers a position at once; a reply that does not come within 5 s ends
            // this exchange so that the next report, and the tasks queued behind it, can run.
            socket.setSoTimeout(5000);
            dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            // writeUTF prefixes the text with its length and throws if it encodes to more than
            // 65535 bytes.
            dos.writeUTF(message);
            dos.flush();
            ins = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            // This blocks until a length-prefixed reply arrives, the server closes the
            // connection or the 5 s pass.
            String reply = ins.readUTF();

            socket.close();
            dos.close();
            ins.close();

            ConResult = reply;
            saveLocale("UpDateLocation3", "true");

        } catch (Exception E) {

            // The flag is saved as true whether or not the exchange worked.
            saveLocale("UpDateLocation3", "true");
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception closing) {
                    Log.w("UpDateLocation3 close", "" + closing);
                }
            }
            Log.w("UpDateLocation3 1" , "" + E.getMessage());

        }
        return ConResult;
    }

    @Override
    protected void onPostExecute(String result) {
        try {

            beginTrip.ResultUpDateLocation3(result);

        } catch (Exception E) {
            Log.w("UpDateLocation3 2" , "" + E.getMessage());
        }
    }

    public void loadDataFromServer(String message) {
        if (isNetworkConnected()) {

            try {

                this.message=message;

                // message is stored on this object, so beginTrip.upDateLocation3 must be this
                // instance. A second execute throws and is only logged.
                beginTrip.upDateLocation3.execute();
            } catch (Exception E) {

                Log.w("UpDateLocation3 3" , "" + E.getMessage());

            }
        }
    }
    boolean isNetworkConnected() {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }
    public void saveLocale(String key, String value) {

        Context mContext = context;


        SharedPreferences prefs = mContext.getSharedPreferences(key, Context.MODE_PRIVATE);

        //get editor to edit in file
        SharedPreferences.Editor editor = prefs.edit();

        //put some value with a key in file
        editor.putString(key, value);

        //save the changes
        editor.commit();
    }
}
