/*
 * Shows the summary of a finished trip and, when the driver taps finish, adds the trip to the
 * running totals and returns to MainActivity. The order is read from the JSON string under
 * ListOrder into a TempTrips list, while cost, duration and distance come from separate preference
 * keys. Finishing sets Page to "0", turns on startThread1 and watingTrip, adds TripCost to
 * TotalOnLine and increments CounterTrips. All of these are committed before MainActivity starts.
 * The back key is ignored, so the finish button is the way off this screen.
 */
package com.cyvomex.sd.driver.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvomex.sd.driver.R;
import com.cyvomex.sd.driver.assisstent.TempTrips;

import org.json.JSONObject;

import java.util.Locale;

public class PaymentTrip extends AppCompatActivity {

    TextView TotalPrice ;
    TextView CostTaxi ;
    TextView Time ;
    TextView DistanceKM ;
    TextView Service ;
    Button finish ;
    Context mContext ;
    TempTrips temp ;
    /**
     * Running total after this trip is added; it is only written inside the finish handler.
     */
    double TotalOnLine = 0.0 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_trip);
        mContext = this ;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
       //Allows right-to-left (RTL) layouts for API >= 17
        forceRTLIfSupported();

        TotalPrice = (TextView) findViewById(R.id.TotalPrice);
        CostTaxi = (TextView) findViewById(R.id.CostTaxi);
        Time = (TextView) findViewById(R.id.Time);
        DistanceKM = (TextView) findViewById(R.id.DistanceKM);
        Service = (TextView) findViewById(R.id.Service);
        finish = (Button) findViewById(R.id.finish);

        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLocale("Page","0");
                saveLocale("startThread1","true");
                saveLocale("watingTrip","true");

                // Both keys must hold numbers. For example, a stored 12.5 plus a 3.25 trip gives
                // 15.75, which formats as "15.750000". Cutting at pos+2 then keeps "15.7", so
                // extra decimals are dropped, not rounded.
                TotalOnLine = Double.valueOf(loadLocale("TotalOnLine")) +Double.valueOf(loadLocale("TripCost"));
                    // Plain digits (String.valueOf writes 1.0E7 from ten million up), cut
                    // after one decimal.
                    String price = String.format(Locale.US, "%f", TotalOnLine) ;
                    int pos = price.indexOf(".");
                    price = String.valueOf(price.substring(0,pos+2)) ;
                    saveLocale("TotalOnLine",String.valueOf(price));
                    // CounterTrips must already hold an integer; SignUp sets it to 0 when a number
                    // is registered.
                    saveLocale("CounterTrips",String.valueOf(Integer.valueOf(loadLocale("CounterTrips"))+1));
                    saveLocale("GoToChannel","false");

                    startActivity(new Intent(mContext, MainActivity.class));
                    finish();
            }
        });

        ShowDataOrder();
    }

    public void ShowDataOrder() {


        try{
            // A fresh TempTrips is made on each call, and its list is emptied first if it holds
            // entries, so index 0 below can only be this order.
            temp = new TempTrips();
            if(temp.getListOrder().size() !=0){
                temp.getListOrder().clear();
            }

            // A missing key or bad JSON throws and is caught below, leaving the list without this
            // order. All nineteen values must parse before setListOrder is reached.
            JSONObject jsonObject = new JSONObject(loadLocale("ListOrder"));
            int OrderID = jsonObject.getInt("OrderID");
            int CustomerID = jsonObject.getInt("CustomerID");
            double LatitudeBegin = jsonObject.getDouble("LatitudeBegin");
            double LongitudeBegin = jsonObject.getDouble("LongitudeBegin");
            double LatitudeEnd = jsonObject.getDouble("LatitudeEnd");
            double LongitudeEnd = jsonObject.getDouble("LongitudeEnd");
            String LocationNameBegin = jsonObject.getString("LocationNameBegin");
            String LocationNameEnd = jsonObject.getString("LocationNameEnd");
            double Price = jsonObject.getDouble("Price");
            double Distance = jsonObject.getDouble("Distance");
            String Phone = jsonObject.getString("Phone");
            int CostKm = jsonObject.getInt("CostKm");
            int ServiceID = jsonObject.getInt("ServiceID");
            String CustomerName = jsonObject.getString("CustomerName");
            String ImageProFile = jsonObject.getString("ImageProFile");
            String Noting = jsonObject.getString("Noting");
            String TaxiName = jsonObject.getString("TaxiName");
            String Rang = jsonObject.getString("Rang");
            double Cost = jsonObject.getDouble("Cost");

            temp.setListOrder(OrderID,CustomerID,LatitudeBegin,LongitudeBegin,LatitudeEnd,LongitudeEnd,LocationNameBegin,LocationNameEnd,Price,Distance,Phone,CostKm,ServiceID,CustomerName,ImageProFile,Noting,TaxiName,Rang,Cost);


        }catch (Exception e){
        }


        // The total comes from the TripCost key, not from the parsed Price, so it is shown even
        // when the order failed to parse.
        TotalPrice.setText(loadLocale("TripCost")+" SDG ");


        // Minutes and seconds are kept as two integer keys; values 3 and 7 display as "3m 7s".
        final int counterTime3 = Integer.valueOf(loadLocale("CounterTime3"));
        final int counterTime4 = Integer.valueOf(loadLocale("CounterTime4"));
        // An order that could not be read leaves its two fields empty; the totals still show.
        if (temp.getListOrder().size() != 0) CostTaxi.setText(temp.getListOrder().get(0).CostKm+" SDG ");
        Time.setText(counterTime3+"m "+counterTime4+"s");
        // The distance is shown exactly as stored, followed by the MapsOrderm unit text.
        DistanceKM.setText(loadLocale("Distance")+" "+mContext.getString(R.string.MapsOrderm)+" ");
        if (temp.getListOrder().size() != 0) Service.setText(temp.getListOrder().get(0).TaxiName);
    }

    public void saveLocale(String name, String value) {

        SharedPreferences.Editor editor1 = mContext.getSharedPreferences(name, MODE_PRIVATE).edit();
        editor1.putString(name, value);
        editor1.commit();

    }

    public String  loadLocale(String name) {

        SharedPreferences prfs1 = mContext.getSharedPreferences(name, MODE_PRIVATE);
        return prfs1.getString(name, "");
    }

    /**
     * There is no super call, so the back key does nothing here.
     */
    @Override
    public void onBackPressed() {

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
