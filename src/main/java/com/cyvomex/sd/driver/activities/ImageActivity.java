/*
 * Lets the user set a profile picture by tapping the image view. The tap opens a dialog with a
 * choice between taking a photo with the camera and picking an existing image from the gallery.
 * Both choices start another activity for a result under the same request code.
 */
package com.cyvomex.sd.driver.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.cyvomex.sd.driver.R;

public class ImageActivity extends AppCompatActivity {

    ImageView profile;
    Button UpLoad;
    /**
     * Both the camera and the gallery use request code 1, so the code alone cannot tell which
     * source a result came from.
     */
    private int PICK_IMAGE_REQUEST = 1;

    Context mContext;
    boolean isImageSelected=false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        profile=(ImageView)findViewById(R.id.profile);
        UpLoad=(Button)findViewById(R.id.UpLoad);
        mContext=this;
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog cannot be dismissed by tapping outside it, so the user must choose
                // one of its two buttons.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(mContext.getString(R.string.AllName10));
                builder.setMessage(mContext.getString(R.string.AllName11))
                        .setCancelable(false)
                        .setPositiveButton("Camera", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int id) {
                                dialog.cancel();
                                // Without an EXTRA_OUTPUT extra, camera apps return only a small
                                // thumbnail bitmap in the result's "data" extra.
                                Intent cInt = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                startActivityForResult(cInt, PICK_IMAGE_REQUEST);

                            }
                        })
                        .setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int id) {
                                dialog.cancel();
                                // ACTION_PICK over external images returns the content URI of the
                                // chosen image in the result intent.
                                Intent bImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(bImage, PICK_IMAGE_REQUEST);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });



    }




    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            // Android passes empty result arrays when the permission request is interrupted, so
            // the length is checked before reading index 0.
            if (grantResults.length > 0) {
                int externalPermission = grantResults[0];
            }
        }
    }


}
