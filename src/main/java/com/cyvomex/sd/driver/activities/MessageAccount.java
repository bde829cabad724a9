/*
 * Shows an account message with two buttons: one closes the screen, and the other opens the phone
 * dialer with the call-center number stored in shared preferences under "callCenter".
 */
package com.cyvomex.sd.driver.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.cyvomex.sd.driver.R;

public class MessageAccount extends AppCompatActivity {
    Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_account);
        mContext = this;
        forceRTLIfSupported();
        Button exit = (Button) findViewById(R.id.exit);
        Button call = (Button) findViewById(R.id.call);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhone();
            }
        });
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

    }
    /**
     * ACTION_DIAL only fills in the number and leaves the user to place the call. The
     * resolveActivity check skips the launch on devices with no dialer, where startActivity would
     * throw ActivityNotFoundException.
     */
    public void callPhone(){
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+loadLocale("callCenter")));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }
    public String loadLocale(String key) {
        SharedPreferences save = mContext.getSharedPreferences(key,  MODE_PRIVATE);
        return save.getString(key, "");
    }

    /**
     * Back only closes this screen, the same as the exit button.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
    /**
     * Lays the window out right to left on API 17 and above. The annotation allows the newer call
     * to compile, and the version check keeps older devices from reaching it.
     */
    @TargetApi(17)
    private void forceRTLIfSupported()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

    }

}
