/*
 * Counts minutes and seconds in shared preferences once per second, using "CounterTime1" for
 * minutes and "CounterTime2" for seconds. It stops when "cancelTimer1" reads "true". When the
 * minute count reaches 5 it also sets "timeCancel" to "true" for other components to read. Both
 * counter keys must hold integers before the service starts.
 */
package com.cyvomex.sd.driver.assisstent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class WatingAccessTime extends Service {
    int minutes, seconds;
    Timer mTimer;
    Context mContext;
    public WatingAccessTime() {

        mContext = this;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One counting thread: a new start replaces the running one, and the counter flag ends it.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                tick();

                    // The flag is checked after tick, so the run that sees it still counts one
                    // second.
                    if (loadLocale("cancelTimer1").equals("true"))
                        mTimer.cancel();

            }
        }, 1000, 1000);
        return START_STICKY;
    }


    /**
     * For example, 4 and 59 become 5 and 0, and the minutes check then sets timeCancel. The check
     * uses the minutes value read or incremented in this run, so it rewrites "true" every second
     * through 5:59. From 6 minutes on it stops writing but never clears the flag.
     */
    private void tick() {
        minutes = Integer.valueOf(loadLocale("CounterTime1"));
        seconds = Integer.valueOf(loadLocale("CounterTime2"));
        if (seconds == 59) {
            saveLocale("CounterTime1", String.valueOf(++minutes));
            saveLocale("CounterTime2", String.valueOf(0));


        } else {
            saveLocale("CounterTime2", String.valueOf(++seconds));
        }
        if(minutes == 5){

            saveLocale("timeCancel", "true");
        }
    }



    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Each key gets its own preferences file named after the key, and commit writes synchronously.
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
        android.content.SharedPreferences pre = getSharedPreferences(
                keyName, MODE_PRIVATE);
        return pre.getString(keyName, "");
    }
}
