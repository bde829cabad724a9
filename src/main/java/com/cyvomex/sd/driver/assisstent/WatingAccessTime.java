package com.cyvomex.sd.driver.assisstent;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class WatingAccessTime extends Service {
    int Temp1,Temp2;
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
                Timer();

                    if (loadLocale("cancelTimer1").equals("true"))
                        mTimer.cancel();

            }
        }, 1000, 1000);
        return START_STICKY;
    }


    private void Timer() {
        Temp1 = Integer.valueOf(loadLocale("CounterTime1"));
        Temp2 = Integer.valueOf(loadLocale("CounterTime2"));
        if (Temp2 == 59) {
            saveLocale("CounterTime1", String.valueOf(++Temp1));
            saveLocale("CounterTime2", String.valueOf(0));


        } else {
            saveLocale("CounterTime2", String.valueOf(++Temp2));
        }
        if(Temp1 == 5){

            saveLocale("timeCancel", "true");
        }
    }



    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public void saveLocale(String keyName, String Vale) {
        mContext = this;
        android.content.SharedPreferences pre = getSharedPreferences(
                keyName, 0);
        android.content.SharedPreferences.Editor edit = pre.edit();
        edit.putString(keyName, Vale);
        edit.commit();
    }

    public String loadLocale(String keyName) {
        mContext = this;
        android.content.SharedPreferences pre = getSharedPreferences(
                keyName, 0);
        return pre.getString(keyName, "");
    }
}
