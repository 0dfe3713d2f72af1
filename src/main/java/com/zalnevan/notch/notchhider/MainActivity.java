/*
 * Main settings screen: it restores the saved placement into three check boxes and a master
 * switch, and keeps at most one box checked. Each change becomes a write to the "NotchHider"
 * preferences followed by a SetStyle, Notch or SetHeight intent to NotchService, or a stopService
 * when the switch goes off. The service reads imageInt, statusHeight and switchValue back from
 * those preferences, so every handler writes before it sends its intent. Style cards map by index
 * onto an image array, and a seek bar and a restore button set the bar height. The paid flag
 * decides the layout, the ads and a recurring network check.
 */
package com.zalnevan.notch.notchhider;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.zalnevan.notch.notchhider.overlay.ActivityRequests;
import com.zalnevan.notch.notchhider.overlay.AppRater;
import com.zalnevan.notch.notchhider.overlay.Placement;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BillingActivity
        implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat notchSwitch;
    /**
     * Mirrors the stored switchValue; onCheckedChanged updates it, and the restore button reads it
     * and does nothing while it is NONE.
     */
    private Placement placement;
    CheckBox fullCheck, leftCheck, rightCheck;
    /**
     * Decided once in onCreate from the adsPurchased preference or billingReady; false loads the
     * ad layout, requests a banner and starts the connection timer.
     */
    boolean isPaid;
    /**
     * Resource ids of the style images, indexed like the card views; kept open for applyStyle and
     * recycled in onDestroy.
     */
    private TypedArray imageArray;
    /**
     * Created only in the unpaid case, so onDestroy cancels it only then.
     */
    private Timer connectionTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPaid = (getApplicationContext().getSharedPreferences("NotchHider", MODE_PRIVATE).getBoolean("adsPurchased", false)) || billingReady;

        // Both layouts have to contain every view id looked up unconditionally below, since a
        // missing one leaves a null view that is dereferenced right away.
        if (isPaid) {
            setContentView(R.layout.activity_main_paid);
        } else {
            setContentView(R.layout.activity_main);
        }
        getSupportActionBar().hide();
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) !=
                        PackageManager.PERMISSION_GRANTED)) {
            startActivityForResult(new Intent(Manifest.permission.FOREGROUND_SERVICE, Uri
                            .parse("package:" + getPackageName())),
                    23231);
        }
        AppRater.countLaunch(this);

        Button rateButton = findViewById(R.id.rate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppRater.showRateDialog(MainActivity.this, getApplicationContext().getSharedPreferences("apprater_notch", MODE_PRIVATE).edit());
            }
        });
        // A missing switchValue gives NONE, so on a first run all three boxes start unchecked.
        String switchVal = getApplicationContext().getSharedPreferences("NotchHider", MODE_PRIVATE).getString("switchValue", Placement.NONE.name());
        placement = Placement.valueOf(switchVal);
        Log.d("TAG", "switchVal: " + switchVal);

        fullCheck = findViewById(R.id.checkFull);
        // Each box is checked before its listener is attached, so restoring the saved state
        // neither fires onCheckedChanged nor sends intents to the service.
        fullCheck.setChecked(Objects.equals(placement, Placement.FULL));
        fullCheck.setOnCheckedChangeListener(this);

        leftCheck = findViewById(R.id.checkLeft);
        leftCheck.setChecked(Objects.equals(placement, Placement.LEFT));
        leftCheck.setOnCheckedChangeListener(this);

        rightCheck = findViewById(R.id.checkRight);
        rightCheck.setChecked(Objects.equals(placement, Placement.RIGHT));
        rightCheck.setOnCheckedChangeListener(this);


        // On API 26 and later the service's foreground notification needs this channel id to
        // exist.
        createNotificationChannel();

        Button customizeBtn = findViewById(R.id.customize);
        customizeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.otherapp")));
            }
        });

        Button shareButton = findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "My application name");
                    String Notch_Hider_Store_Link = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
                    intent.putExtra(Intent.EXTRA_TEXT, "\nLet me recommend you this application\n\n" + Notch_Hider_Store_Link + "\n\n");
                    startActivity(Intent.createChooser(intent, "choose one"));
                } catch (Exception e) {
                }
            }
        });

        // Google Ads app id is required in order to initialize MobileAds.
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        if (!isPaid) {
            AdView bottomAdView = findViewById(R.id.adViewBottom);
            AdRequest adRequestBottom = new AdRequest.Builder()
                    .build();

            // Start loading the ad for the bottom banner ad.
            bottomAdView.loadAd(adRequestBottom);
        }

        Button infoButton = findViewById(R.id.information_button);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, information.class));
            }
        });

        // System status bar height in pixels; the restore button returns the bar to this value.
        final int height = getStatusBarHeight();
        final SeekBar seekBar = findViewById(R.id.height);
        // The range is at least 300 px and at least twice the status bar height. For example, a 63
        // px bar gives max(300, 126) = 300, and a 200 px bar gives 400.
        seekBar.setMax(Math.max(300, 2 * height));
        // Starts at the saved statusHeight, or at the status bar height when none is stored.
        seekBar.setProgress(getStoredHeight());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Holds the last reported value, starting at the bar's own. It is saved only when the
            // drag ends, so the service gets one SetHeight per gesture rather than one per step.
            int progress = seekBar.getProgress();
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("NotchHider", MODE_PRIVATE).edit();

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                progress = progressValue;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Intent intent = new Intent(getApplicationContext(), NotchService.class);
                intent.setAction("SetHeight");
                // The height is saved before the intent is sent, because the service's SetHeight
                // handler reads it from preferences rather than from the intent.
                editor.putInt("statusHeight", progress).apply();
                startOverlayService(intent);
            }
        });

        Button restoreButton = findViewById(R.id.restore);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while a placement is active. It saves the system height, then moves
                // the bar, which also updates the listener's progress through onProgressChanged.
                // Finally it tells the service to reload the height.
                if (placement != Placement.NONE) {
                    getApplicationContext().getSharedPreferences("NotchHider", MODE_PRIVATE).edit().putInt("statusHeight", height).apply();
                    seekBar.setProgress(height);
                    Intent intent = new Intent(getApplicationContext(), NotchService.class);
                    intent.setAction("SetHeight");
                    startOverlayService(intent);
                }
            }
        });

        // This listener is attached after the boxes are restored, so the setChecked(true) further
        // down goes through onCheckedChanged and starts the service with the saved box's
        // placement.
        notchSwitch = findViewById(R.id.notch_switch);
        notchSwitch.setOnCheckedChangeListener(this);

        // cardViewSets and cardViewImages are read as parallel arrays: card i applies image i, so
        // both must keep the same order and length.
        TypedArray cardViewIds = getResources().obtainTypedArray(R.array.cardViewSets);
        ImageView[] styleSets = new ImageView[cardViewIds.length()];

        for (int i = 0; i < cardViewIds.length(); i++) {
            int id = cardViewIds.getResourceId(i, -1);
            styleSets[i] = findViewById(id);
            // A missing view for an id makes setOnClickListener throw; the error is logged and the
            // remaining cards still get listeners.
            try {
                styleSets[i].setOnClickListener(new StyleClickListener(i, false));
            } catch (Exception e) {
                Log.e("TAG", "index: " + i + "  e: " + e.getMessage());
            }
        }
        // The id array is recycled as soon as the listeners are set, but the image array stays
        // open for applyStyle.
        cardViewIds.recycle();
        imageArray = getResources().obtainTypedArray(R.array.cardViewImages);

        // Check if we should start the service
        if (getApplicationContext().getSharedPreferences("NotchHider", MODE_PRIVATE).getBoolean("onValue", true)) {
            // onValue defaults to true, so a first launch tries to turn the overlay on. Without
            // overlay permission the popup is shown instead and the switch stays off.
            if (!Settings.canDrawOverlays(MainActivity.this)) {
                PermissionPopup.showPermissionPopup(MainActivity.this);
            } else {
                notchSwitch.setChecked(true);
            }
        }
        // The free version checks every 30 seconds for a network connection and exits without one
        if (!isPaid) {
            // The Handler is created on the main thread, so the timer thread posts both the check
            // and the dialog back onto it. The first check runs at once (delay 0) and then every
            // 30000 ms.
            final Handler handler = new Handler();
            connectionTimer = new Timer();
            TimerTask timertask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {

                            // Any exception from the check or from showing the dialog is swallowed
                            // here, so it does not propagate on the main thread.
                            try {
                                if (!isNetworkConnected()) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setMessage("Internet connection not found. Please turn on to use this application");
                                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            System.exit(0);
                                        }
                                    });
                                    // Dismissing the dialog in any other way also ends the
                                    // process, so it cannot be closed to carry on without a
                                    // connection.
                                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            System.exit(0);
                                        }
                                    });
                                    AlertDialog noInternetDialog = builder.create();
                                    noInternetDialog.show();
                                }
                            } catch (Exception ignored) {

                            }
                        }
                    });
                }
            };
            connectionTimer.schedule(timertask, 0, 30000);
        }
    }

    /**
     * On API levels above O the service is started with startForegroundService, which obliges it
     * to call startForeground promptly; NotchService does this first in onCreate.
     */
    private void startOverlayService(Intent intent) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Handles the three placement boxes and the master switch. Checking a box while the switch is
     * on saves that placement and unchecks the other two. Those setChecked(false) calls re-enter
     * this method with checked false and do nothing. While the switch is off, box changes send
     * nothing. Turning the switch on uses whichever box is checked, or NOTCH if none is. Turning
     * it off saves NONE with onValue false and stops the service.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        Intent intent = new Intent(getApplicationContext(), NotchService.class);
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("NotchHider", MODE_PRIVATE).edit();
        switch (button.getId()) {
            case R.id.checkFull:
                if (notchSwitch.isChecked() & checked) {
                    intent.setAction("SetStyle");
                    placement = Placement.FULL;
                    editor.putString("switchValue", placement.name()).putBoolean("onValue", true).apply();
                    startOverlayService(intent);
                    leftCheck.setChecked(false);
                    rightCheck.setChecked(false);
                }
                break;
            case R.id.checkLeft:
                if (notchSwitch.isChecked() & checked) {
                    placement = Placement.LEFT;
                    editor.putString("switchValue", placement.name()).putBoolean("onValue", true).apply();
                    // LEFT and RIGHT overwrite imageInt with their own drawable before SetStyle is
                    // sent, while FULL keeps the image a style card last stored.
                    getApplicationContext().getSharedPreferences("NotchHider", MODE_PRIVATE).edit().putInt("imageInt", R.drawable.notchleft).apply();
                    intent.setAction("SetStyle");
                    startOverlayService(intent);
                    fullCheck.setChecked(false);
                    rightCheck.setChecked(false);
                }
                break;
            case R.id.checkRight:
                if (notchSwitch.isChecked() & checked) {
                    placement = Placement.RIGHT;
                    editor.putString("switchValue", placement.name()).putBoolean("onValue", true).apply();
                    getApplicationContext().getSharedPreferences("NotchHider", MODE_PRIVATE).edit().putInt("imageInt", R.drawable.notchright).apply();
                    intent.setAction("SetStyle");
                    startOverlayService(intent);
                    leftCheck.setChecked(false);
                    fullCheck.setChecked(false);
                }
                break;
            case R.id.notch_switch:
                if (fullCheck.isChecked() & checked) {
                    intent.setAction("SetStyle");
                    placement = Placement.FULL;
                    editor.putString("switchValue", placement.name()).putBoolean("onValue", true).apply();
                    startOverlayService(intent);
                    leftCheck.setChecked(false);
                    rightCheck.setChecked(false);
                } else if (leftCheck.isChecked() & checked) {
                    rightCheck.setChecked(false);
                    fullCheck.setChecked(false);
                    getApplicationContext().getSharedPreferences("NotchHider", MODE_PRIVATE).edit().putInt("imageInt", R.drawable.notchleft).putBoolean("onValue", true).apply();
                    placement = Placement.LEFT;
                    editor.putString("switchValue", placement.name()).apply();
                    intent.setAction("SetStyle");
                    startOverlayService(intent);
                } else if (rightCheck.isChecked() & checked) {
                    leftCheck.setChecked(false);
                    fullCheck.setChecked(false);
                    getApplicationContext().getSharedPreferences("NotchHider", MODE_PRIVATE).edit().putInt("imageInt", R.drawable.notchright).putBoolean("onValue", true).apply();
                    placement = Placement.RIGHT;
                    editor.putString("switchValue", placement.name()).apply();
                    intent.setAction("SetStyle");
                    startOverlayService(intent);
                } else if (checked) {
                    // Switch on with no box checked gives the plain black bar through the Notch
                    // action.
                    placement = Placement.NOTCH;
                    editor.putString("switchValue", placement.name()).putBoolean("onValue", true).apply();
                    intent.setAction("Notch");
                    startOverlayService(intent);
                } else {
                    // Clearing onValue keeps the next launch of this screen from turning the
                    // switch back on. A switchValue of NONE keeps the boot receiver from starting
                    // the service.
                    placement = Placement.NONE;
                    editor.putString("switchValue", placement.name()).putBoolean("onValue", false).apply();
                    stopService(intent);
                }
                break;
        }
    }

    /**
     * Saved bar height in pixels, falling back to the system status bar height when nothing is
     * stored.
     */
    public int getStoredHeight() {
        return getApplicationContext().getSharedPreferences("NotchHider", MODE_PRIVATE).getInt("statusHeight", getStatusBarHeight());
    }

    /**
     * Uses the platform status_bar_height dimension. If that id is not found it falls back to 24
     * dp, e.g. density 2.75 gives ceil(66.0) = 66 px.
     */
    private int getStatusBarHeight() {
        Resources resources = this.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            Log.d("TAG", "resourceHeight: " + resources.getDimensionPixelSize(resourceId));
            return resources.getDimensionPixelSize(resourceId);
        } else {
            return (int) Math.ceil(24 * resources.getDisplayMetrics().density);
        }
    }

    /**
     * Saves the image for card index, then checks fullCheck. If that box was unchecked, the check
     * re-enters onCheckedChanged, which saves FULL, unchecks left and right and sends its own
     * SetStyle, so one tap then produces two SetStyle intents. An index past the image array
     * stores -1.
     */
    private void applyStyle(int index, boolean rainbow) {
        Log.d("TAG", "Style Changed");
        int imageID;
        Intent intent = new Intent(getApplicationContext(), NotchService.class);
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("NotchHider", MODE_PRIVATE).edit();
        imageID = imageArray.getResourceId(index, -1);
        editor.putInt("imageInt", imageID);
        editor.apply();
        intent.setAction("SetStyle");
        fullCheck.setChecked(true);
        startOverlayService(intent);
    }

    /**
     * Only the overlay permission request code is handled; if permission is still missing when it
     * returns, the popup is shown again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TAG", "OnActivity Result.");
        if (requestCode == ActivityRequests.OVERLAY_PERMISSION_REQUEST) {
            if (Settings.canDrawOverlays(this)) {
                Toast.makeText(MainActivity.this, "Thank you", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(MainActivity.this, "Permission is needed", Toast.LENGTH_SHORT).show();
                PermissionPopup.showPermissionPopup(MainActivity.this);
            }
        }
    }

    /**
     * Cancelling the timer stops further connection checks from posting dialogs for this finished
     * activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        imageArray.recycle();
        if (!isPaid) {
            if (connectionTimer != null) {
                connectionTimer.cancel();
            }
        }
    }

    /**
     * The channel id and its visible name are the same string, which NotchService passes to its
     * notification builder. Repeated calls from each onCreate reuse that id instead of adding a
     * channel, and before API 26 nothing is done.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "notch_hider_channel";
            String description = "description";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notchHiderChannel = new NotificationChannel(name.toString(), name, importance);
            notchHiderChannel.setDescription(description);

            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notchHiderChannel);
        }
    }

    /**
     * No active network (null) counts as disconnected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Binds a style card to its image index.
     */
    class StyleClickListener implements View.OnClickListener {
        int index;
        boolean enable;

        StyleClickListener(int index, boolean enable) {
            this.index = index;
            this.enable = enable;
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored while the switch is off, so a style can only be picked with the
            // overlay running.
            if (notchSwitch.isChecked()) {
                applyStyle(index, enable);
            }
        }
    }
}
