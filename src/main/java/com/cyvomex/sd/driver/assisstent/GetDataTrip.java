/*
 * Receives trip messages pushed to the device over a socket and files each one in shared
 * preferences by its kind. While "StopLiseaner" reads "false", a repeating timer task accepts one
 * connection on the server socket held by Begin and reads a single UTF string. It stores the whole
 * message under "EndTimeTrips", "Trips" or "CancelTripCustomer" when its first ";"-separated field
 * is 1, 2 or 3. Removing the app's task sets "StopLiseaner" to "true", which cancels the timer
 * after its current run. The other lifecycle overrides only log.
 */
package com.cyvomex.sd.driver.assisstent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.Log;

import com.cyvomex.sd.driver.activities.Begin;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class GetDataTrip extends Service {
    Context mContext;
    public GetDataTrip() {
        mContext = this;
    }

    /**
     * Holds the current connection in a field so the catch block can close it after a failure.
     */
    Socket socket = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Liseaner();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Timer.schedule with a period is fixed-delay, and accept blocks until a client connects. So
     * the next run starts one second after the previous one finishes, and connections are handled
     * one at a time. If Begin.serverSocket is not usable, the exception is logged and the task
     * tries again on the next run.
     */
    public void Liseaner() {
        Timer mTime = new Timer();
        mTime.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Only the exact string "false" starts listening. An unset key reads as "",
                    // which neither listens nor stops the timer, so the task just logs on every
                    // run.
                    if (loadLocale("StopLiseaner").equals("false")) {
                        socket = Begin.serverSocket.accept();
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        // readUTF expects a two-byte length followed by modified UTF-8, as written
                        // by DataOutputStream.writeUTF.
                        String msg = in.readUTF();
                        Log.w("LiseanerResult ", msg + "");

                        // For example, "2;..." is stored unchanged under "Trips". A message with
                        // any other first field, including an empty message that splits to [""],
                        // is read and dropped.
                        String arr[] = msg.split(";");
                        if (arr[0].equals("1"))
                            saveLocale("EndTimeTrips", msg);
                        else if (arr[0].equals("2"))
                            saveLocale("Trips", msg);
                        else if (arr[0].equals("3"))
                            saveLocale("CancelTripCustomer", msg);

                        socket.close();
                    } else
                        Log.w("Liseaner else", "..............................Liseaner else");

                } catch (Exception e) {
                    Log.w("ExceptionLiseaner ", "..............................ExceptionLiseaner " + e);
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception closing) {
                            Log.w("ExceptionLiseaner close", "" + closing);
                        }
                    }

                }

                // The stop flag is checked after every run, including one that has just handled a
                // message.
                if (loadLocale("StopLiseaner").equals("true")) {
                    Log.w("StopLiseaner ", "..............................StopLiseaner");
                    mTime.cancel();
                }
            }
        }, 1000, 1000);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w("onCreate...........", "...............onCreate");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.w("onConfigurationChanged.", "................onConfigurationChanged");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w("onLowMemory...........", "...............onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.w("onTrimMemory...........", "...............onTrimMemory");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w("onDestroy...........", "...............onDestroy");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.w("onStart...........", "...............onStart");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Sets the flag the timer polls, and the timer stops once its current run returns, which
        // may first wait on a blocking accept.
        saveLocale("StopLiseaner", "true");
        Log.w("onTaskRemoved.......", "...............onTaskRemoved");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.w("onUnbind...........", "...............onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.w("onRebind...........", "...............onRebind");
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(fd, writer, args);
        Log.w("dump...........", "...............dump");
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
