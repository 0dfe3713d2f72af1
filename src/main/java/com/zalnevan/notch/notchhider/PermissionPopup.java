/*
 * Shows a dialog asking for the draw-over-other-apps permission, with a pulsing button that opens
 * the system overlay-permission screen for this package. The static permissionGranted flag
 * controls the overridden dismiss. While the flag is false, dismissing only shows a toast and the
 * dialog stays open. Pressing the button, or passing a flag of true, lets the dialog close.
 */
package com.zalnevan.notch.notchhider;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnevan.notch.notchhider.overlay.ActivityRequests;

public class PermissionPopup {
    /**
     * Static, so every popup shares it; each call to showPermissionPopupFlagged resets it from the
     * flag argument.
     */
    private static boolean permissionGranted;

    public static void showPermissionPopup(final Activity activity) {
        // Passing false means this popup cannot be closed until Turn on is pressed.
        showPermissionPopupFlagged( activity , false );
    }

    public static void showPermissionPopupFlagged(final Activity activity , boolean flag) {
        permissionGranted = flag ;
        final Dialog dialog = new Dialog( activity ) {
            @Override
            public void dismiss() {
                Log.d( "TAG" , "permPopUp dismissed" );
                // Dialog cancel paths such as back also end in dismiss, so they are blocked as
                // well while the flag is false.
                if(!permissionGranted){
                    Toast.makeText( activity, "Permission is needed to show status bar \u263A\uFE0F", Toast.LENGTH_LONG ).show();
                } else {
                    super.dismiss();
                }
            }
        };
        dialog.setTitle("Rate Notch Hider");


        // Combined with REVERSE and INFINITE below, alpha runs from 1.0 to 0.2 in 700 ms and then
        // back again, giving a 1400 ms pulse.
        final Animation animation = new AlphaAnimation(1.0f , 0.2f); //fade from opaque to mostly transparent
        animation.setDuration(700); //700 ms for each animation cycle
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE); //repeating indefinitely
        animation.setRepeatMode(Animation.REVERSE); //animation will start from end point once ended.



        LinearLayout ll = new LinearLayout( activity );
        ll.setOrientation( LinearLayout.VERTICAL );
        ll.setBackgroundColor( Color.parseColor( "#0D5161" ) );
        TextView tv = new TextView( activity );
        tv.setText("Permission is needed to draw over other apps! (may need to restart app) \n \nPlease turn on this permission in order for the application to work");
        // setWidth takes pixels, so the text is 550 px wide whatever the screen density.
        tv.setWidth( 550 );
        tv.setTextColor( Color.parseColor( "#ffffff" ) );
        tv.setPadding( 25 , 25 , 25 , 25 );
        ll.addView( tv );

        Button b = new Button( activity );
        b.setText( "Turn on" );
        b.startAnimation(animation);
        b.setTypeface( null , Typeface.BOLD );
        b.setTextColor( Color.parseColor( "#00716C" ) );
        b.setBackgroundColor( Color.parseColor( "#54FFD5" ) );
        b.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                v.clearAnimation();
                // Set before the dismiss call below, so the overridden dismiss actually closes the
                // dialog.
                permissionGranted = true;
                Intent intent = new Intent( Settings.ACTION_MANAGE_OVERLAY_PERMISSION , Uri.parse( "package:" + activity.getPackageName() ) );
                // The result arrives in the activity's onActivityResult under
                // ActivityRequests.OVERLAY_PERMISSION_REQUEST.
                activity.startActivityForResult( intent , ActivityRequests.OVERLAY_PERMISSION_REQUEST );
                dialog.dismiss();
            }
        } );
        ll.addView( b );

        dialog.setContentView( ll );
        dialog.show();
    }
}
