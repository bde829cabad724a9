/*
 * Shows the details of one order from values already kept in shared preferences: start and end
 * place, customer, car or service name and price. Nothing is fetched here, so the earlier screen
 * must have saved each key before this one opens. The phone icon opens the dialer with the stored
 * call-center number. Both the Back button and the system back key return to ListOrder after
 * saving "OrderDetials" under "class".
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
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvomex.sd.driver.R;

public class OrderDetials extends AppCompatActivity {

    Context mContext ;
    ImageView callWasel ;
    TextView LocationNameBegin ;
    TextView LocationNameEnd ;
    TextView CarName ;
    TextView Total ;
    TextView CustomerName ;
    TextView Temp1 ;
    TextView Temp2 ;
    Button Back ;
    int timeOutVolley = 30000 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detials);
        mContext = this ;
        // SCREEN_ORIENTATION_LOCKED keeps the orientation the screen opened in, so turning the
        // device does not recreate it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
       //Allows right-to-left (RTL) layouts for API >= 17
        forceRTLIfSupported();


        LocationNameBegin = (TextView) findViewById(R.id.LocationNameBegin);
        LocationNameEnd = (TextView) findViewById(R.id.LocationNameEnd);
        CarName = (TextView) findViewById(R.id.CarName);
        Total = (TextView) findViewById(R.id.Total);
        Temp1 = (TextView) findViewById(R.id.Temp1);
        Temp2 = (TextView) findViewById(R.id.Temp2);
        CustomerName = (TextView) findViewById(R.id.CustomerName);
        Back = (Button) findViewById(R.id.Back);
        callWasel  =(ImageView) findViewById(R.id.callWasel);

        callWasel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callPhone();

            }
        });

        LocationNameBegin.setText(loadLocale("LocationNameBegin"));
        LocationNameEnd.setText(loadLocale("LocationNameEnd"));
        CustomerName.setText(loadLocale("CustomerName1"));
        // ServicesID must hold an integer string. Service 1 shows the stored car name, and any
        // other service shows the fixed AllName1 text.
        if(Integer.valueOf(loadLocale("ServicesID")) == 1){
            CarName.setText(loadLocale("CarName"));
        }else {
            CarName.setText( mContext.getString(R.string.AllName1));
        }

        // The literal text "NULL" marks an order with no destination; the end place and the Temp1
        // view beside it are then hidden.
        if(loadLocale("LocationNameEnd").equals("NULL")){
            LocationNameEnd.setVisibility(View.GONE);
            Temp1.setVisibility(View.GONE);
        }
        Total.setText(loadLocale("Price") + " SDG");


        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting ListOrder and then finishing puts ListOrder in place of this screen;
                // onBackPressed repeats the same three steps.
                startActivity(new Intent(mContext, ListOrder.class));
                saveLocale("class","OrderDetials");
                finish();
            }
        });
    }

    public void callPhone() {

        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed. resolveActivity returns null when no app can handle the intent, and then nothing
        // happens.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:"+ loadLocale("callCenter")));
        if (callIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(callIntent);
        }

    }

    /**
     * Each key gets its own preferences file named after the key. commit writes synchronously, so
     * the value is stored before the next line runs, such as finish.
     */
    public void saveLocale(String name, String value) {

        SharedPreferences.Editor editor1 = mContext.getSharedPreferences(name, MODE_PRIVATE).edit();
        editor1.putString(name, value);
        editor1.commit();

    }

    /**
     * Returns "" when the key was never saved.
     */
    public String  loadLocale(String name) {

        SharedPreferences prfs1 = mContext.getSharedPreferences(name, MODE_PRIVATE);
        return prfs1.getString(name, "");
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(mContext, ListOrder.class));
        saveLocale("class","OrderDetials");
        finish();
    }

    //Allows right-to-left (RTL) layouts for API >= 17
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void forceRTLIfSupported()
    {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }
}
