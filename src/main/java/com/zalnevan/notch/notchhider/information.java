/*
 * A settings and information screen built on BillingActivity, so it inherits billing setup and the
 * purchase callbacks. onCreate reads adsPurchased from the NotchHider preferences to choose
 * between the paid layout and the ad layout. Only the unpaid path loads a banner ad and wires the
 * ad-free button, whose click starts the remove-ads purchase. Two checkboxes save fullCheck and
 * bootCheck and restart NotchService after each change. A completed purchase recreates the
 * activity, which reruns onCreate and switches to the paid layout.
 */
package com.zalnevan.notch.notchhider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class information extends BillingActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already started billing setup before the layout is chosen.
        super.onCreate( savedInstanceState );

        Context context = getApplicationContext();
        SharedPreferences sharedpreferences = context.getSharedPreferences( "NotchHider" , Context.MODE_PRIVATE );
        // Read from storage rather than the inherited field, because the field is filled only
        // after the inventory query returns.
        boolean adsPurchased = sharedpreferences.getBoolean("adsPurchased",false);

        if(adsPurchased)
            setContentView(R.layout.activity_information_paid);
        else
            setContentView(R.layout.activity_information);

        Button updateButton = findViewById( R.id.update );
        updateButton.setMovementMethod( LinkMovementMethod.getInstance() );
        updateButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market: URI opens the store listing for this app's own package name.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
            }
        });

        // adViewSetting and adFree are looked up only in the unpaid path, so the paid layout never
        // needs to contain them.
        if(!adsPurchased) {

            AdView mAdView = findViewById(R.id.adViewSetting);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            adFreeButton = findViewById(R.id.adFree);
            adFreeButton.setOnClickListener(this);
        }


        FloatingActionButton fab = findViewById( R.id.fab );
        fab.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND );
                emailIntent.setType( "text/email" );
                emailIntent.putExtra( Intent.EXTRA_EMAIL , new String[]{"feedback@mail.example"} );
                emailIntent.putExtra( Intent.EXTRA_SUBJECT , "Add your Subject" );
                emailIntent.putExtra( Intent.EXTRA_TEXT , "Hello," );
                startActivity( Intent.createChooser( emailIntent , "Send Feedback:" ) );
            }
        } );

        CheckBox fullCheckBox = findViewById( R.id.FullCheck );

        // Defaults to true when the key has never been written; bootCheck below uses the same
        // default.
        fullCheckBox.setChecked( sharedpreferences.getBoolean("fullCheck",true) );
        fullCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Context context = getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences( "NotchHider" , Context.MODE_PRIVATE );
                sharedPreferences.edit().putBoolean( "fullCheck" , b ).apply();
                // Stop and then start, so the running service is created again after the
                // preference changes.
                stopService(new Intent( getApplicationContext() , NotchService.class ));
                startNotchService( new Intent( getApplicationContext(), NotchService.class ));

            }
        } );
        CheckBox bootCheckBox = findViewById( R.id.BootCheck );

        bootCheckBox.setChecked( sharedpreferences.getBoolean("bootCheck",true) );
        bootCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Context context = getApplicationContext();
                SharedPreferences sharedPreferences = context.getSharedPreferences( "NotchHider" , Context.MODE_PRIVATE );
                sharedPreferences.edit().putBoolean( "bootCheck" , b ).apply();
                // Same restart as for fullCheck, run after bootCheck is saved.
                stopService(new Intent( getApplicationContext() , NotchService.class ));
                startNotchService( new Intent( getApplicationContext(), NotchService.class ));
            }
        });

        Button permissionButton = findViewById( R.id.per );
        permissionButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A flag of true lets this popup close without pressing Turn on, unlike
                // showPermissionPopup, which passes false.
                PermissionPopup.showPermissionPopupFlagged(information.this,true);
            }
        } );

        final Button helpButton1 = findViewById(R.id.button1);
        helpButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpPopupOne(v);
            }
        });

        final Button helpButton2 = findViewById(R.id.button2);
        helpButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpPopupTwo(v);
            }
        });

    }
    /**
     * Opens a full-screen, focusable PopupWindow inflated from R.layout.button1 and centred in the
     * window of the clicked view.
     */
    private void showHelpPopupOne(View v) {
        final LayoutInflater inflater =
                (LayoutInflater) this
                        .getSystemService(LAYOUT_INFLATER_SERVICE);

        final View popupView = inflater.inflate(R.layout.button1, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                true);

        popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

        TextView backButton = popupView.findViewById(R.id.backButton);
        // Any touch event on backButton, including the first down event, dismisses the popup;
        // returning true consumes the event.
        backButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return true;
            }
        });
    }

    /**
     * Works like showHelpPopupOne, but inflates R.layout.button2.
     */
    private void showHelpPopupTwo(View v) {
        final LayoutInflater inflater =
                (LayoutInflater) this
                        .getSystemService(LAYOUT_INFLATER_SERVICE);

        final View popupView = inflater.inflate(R.layout.button2, null);

        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                true);

        popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

        TextView backButton = popupView.findViewById(R.id.backButton);
        backButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popupWindow.dismiss();
                return true;
            }
        });
    }

    private void startNotchService(Intent intent) {
        // Above API level O it calls startForegroundService; on O and below it calls plain
        // startService.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.O) {
            startForegroundService(intent);
        }
        else {
            startService(intent);
        }
    }


    /**
     * Assigned only in the unpaid path of onCreate, so it stays null when ads have been purchased.
     */
    private Button adFreeButton;

    @Override
    public void onClick(View v) {
        launchPurchaseFlow(information.this, "com.zalnevan.notch.notchhider.removeads");
    }
}
