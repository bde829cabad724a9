/*
 * Opens MapsOrders as soon as it is created and does not finish itself, so it stays below that
 * screen on the back stack.
 */
package com.cyvomex.sd.driver.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cyvomex.sd.driver.R;

public class Test extends AppCompatActivity {

    Context mContext ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        mContext = this ;
        startActivity(new Intent(mContext, MapsOrders.class));
    }
}
