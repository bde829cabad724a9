/*
 * Shows the call-centre number saved as "callCenter". Tapping callData opens a confirm panel, and
 * Call in that panel opens the phone dialer with the number filled in. Cancel and the back button
 * both replace this screen with MainActivity. Cancel also sets UpDateLocation1 to "true" first,
 * which back does not do.
 */
package com.cyvomex.sd.driver.activities;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvomex.sd.driver.R;

public class CallCompany extends AppCompatActivity {
    Context mContext;
    /**
     * ShowMessage is the confirm panel; callData is the row that opens it.
     */
    LinearLayout ShowMessage,callData;
    ImageView Cancel;
    TextView CallCenter;
    Button Call, noCall;
    /**
     * Milliseconds, the same as 60 seconds. No code in this class reads it.
     */
    int timeOutVolley = 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_company);
        mContext = CallCompany.this;
        /***************************************************************/
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        /***************************************************************/
        forceRTLIfSupported();
        /******************************************************************/
        ShowMessage = findViewById(R.id.ShowMessage);
        callData = findViewById(R.id.callData);
        /***************************************************************/
        Call = findViewById(R.id.Call);
        noCall = findViewById(R.id.noCall);
        Cancel = findViewById(R.id.Cancel);
        CallCenter = findViewById(R.id.CallCenter);
        /***************************************************************/
        ShowMessage.setVisibility(View.GONE);
        /***************************************************************/
        CallCenter.setText(mContext.getString(R.string.AllName23) +"  "+loadLocale("callCenter"));
        /***************************************************************/
        callData.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ShowMessage.setVisibility(View.VISIBLE);
            }
        });
        /***************************************************************/
        Call.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ShowMessage.setVisibility(View.GONE);
                callPhone();
            }
        });
        /***************************************************************/
        noCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ShowMessage.setVisibility(View.GONE);
            }
        });
        /***************************************************************/
        Cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only Cancel writes this flag before going to MainActivity; the back button goes
                // there without it.
                saveLocale("UpDateLocation1", "true");
                startActivity(new Intent(mContext, MainActivity.class));
                finish();
            }
        });
    }

    /*************************************************************/
    public void callPhone() {
        // ACTION_DIAL only opens the dialer with the number ready and does not place the call, so
        // it needs no call permission.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + loadLocale("callCenter")));
        // If no app handles the dial intent, nothing happens; this check avoids an
        // ActivityNotFoundException.
        if (callIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(callIntent);
        }
    }

    /*******************************************************************************************/
    @Override
    public void onBackPressed() {
        // Back replaces this screen with MainActivity and finishes it, instead of returning to
        // whatever screen came before.
        startActivity(new Intent(mContext, MainActivity.class));
        finish();
    }

    /*******************************************************************************************/
    @SuppressLint("ApplySharedPref")
    public void saveLocale(String Key, String Data) {
        // Same storage scheme as in Begin: one preferences file per key, written synchronously, so
        // both screens read the same values.
        SharedPreferences.Editor editor = getSharedPreferences(Key, Context.MODE_PRIVATE).edit();
        editor.putString(Key, Data);
        editor.commit();
    }
    /*******************************************************/

    public String loadLocale(String Key) {
        SharedPreferences prefs = getSharedPreferences(Key, Context.MODE_PRIVATE);
        return prefs.getString(Key, "");
    }
    /*******************************************************************************************/

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void forceRTLIfSupported()
    {
        // Right-to-left layout direction exists from API 17; on older devices the layout keeps its
        // default direction.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }
    /*******************************************************************************************/
}
