/*
 * Runs a minutes-and-seconds counter kept in shared preferences and advances it once per second.
 * It stops when the "cancelTimer2" key reads "true". Minutes are stored under "CounterTime3" and
 * seconds under "CounterTime4", so other components read and reset the counter through those same
 * keys. START_STICKY asks the system to restart the service if it is killed.
 */
package com.cyvomex.sd.driver.assisstent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class EndTime extends Service {
    int minutes, seconds;
    Timer mTimer;
    Context mContext;
    public EndTime() {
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

                // The flag is checked after tick, so the run that sees it still counts one second.
                if (loadLocale("cancelTimer2").equals("true"))
                    mTimer.cancel();

            }
        }, 1000, 1000);
        return START_STICKY;
    }


    /**
     * Both keys must already hold integers, because an unset key reads as "" and Integer.valueOf
     * throws on it. For example, 2 and 59 become 3 and 0, while 2 and 30 become 2 and 31.
     */
    private void tick() {
        minutes = Integer.valueOf(loadLocale("CounterTime3"));
        seconds = Integer.valueOf(loadLocale("CounterTime4"));
        if (seconds == 59) {
            saveLocale("CounterTime3", String.valueOf(++minutes));
            saveLocale("CounterTime4", String.valueOf(0));


        } else {
            saveLocale("CounterTime4", String.valueOf(++seconds));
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
