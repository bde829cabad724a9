package com.cyvomex.sd.driver.Connections;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import com.cyvomex.sd.driver.activities.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * Sends message over a plain socket to port 8446 and passes the reply to mainActivity. On any
 * failure it passes null.
 */
public class UpDateLocation1 extends AsyncTask<Void, Void, String> {
    Context context;

    public UpDateLocation1(Context context){
        this.context=context;
    }

    public  Socket socket;
    public  DataOutputStream dos;
    public  DataInputStream ins;
    public MainActivity mainActivity;
    String message;
    String ConResult = null;
    @Override
    protected String doInBackground(Void... params) {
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
            // This blocks until the server sends a length-prefixed reply, closes the connection or
            // the 5 s pass.
            String reply = ins.readUTF();

            socket.close();
            dos.close();
            ins.close();

            ConResult = reply;
            // The flag is saved as true on success and on failure alike.
            saveLocale("UpDateLocation1", "true");
        } catch (Exception E) {

            saveLocale("UpDateLocation1", "true");
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception closing) {
                    Log.w("UpDateLocation1 close", "" + closing);
                }
            }
            Log.w("UpDateLocation1 1 " , "..............." + E);
        }
        return ConResult;
    }

    @Override
    protected void onPostExecute(String result) {
        try {

            mainActivity.ResultUpDateLocation1(result);

        } catch (Exception E) {
            Log.w("UpDateLocation1 2",""+E.getMessage());
        }
    }

    public void loadDataFromServer(String message) {
        if (isNetworkConnected()) {

            try {
                this.message=message;

                // message is stored on this object, so mainActivity.upDateLocation1 must be this
                // instance. A second execute throws and is only logged.
                mainActivity.upDateLocation1.execute();
            } catch (Exception E) {
                Log.w("UpDateLocation1 3",""+E.getMessage());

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
