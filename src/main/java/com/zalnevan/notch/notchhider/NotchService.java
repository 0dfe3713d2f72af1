/*
 * Runs the overlay as a foreground service: a full-width window pinned to the top of the screen,
 * sized from the stored statusHeight and drawn black or with a stored image, alongside the
 * NotchView helper window. MainActivity drives it by writing the "NotchHider" preferences and then
 * sending SetHeight, Notch or SetStyle. onStartCommand re-reads the preference the action names,
 * saves the resulting overlay type and pushes the new layout. The viewAttached flag tracks whether
 * the bar is currently drawn, and both these commands and fullscreen reports from the helper
 * change it.
 */
package com.zalnevan.notch.notchhider;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnevan.notch.notchhider.overlay.NotchView;
import com.zalnevan.notch.notchhider.overlay.OverlayType;
import com.zalnevan.notch.notchhider.overlay.ScreenListener;

import java.util.Arrays;

/**
 * Foreground service that owns the top overlay bar and the NotchView helper. The helper reports
 * fullscreen changes through onScreenStateChanged.
 */
public class NotchService extends Service implements ScreenListener {

    /**
     * Same lookup as the settings screen: the stored statusHeight, or the system status bar height
     * when none is saved.
     */
    public int getStoredHeight() {
        return getApplicationContext().getSharedPreferences("NotchHider", MODE_PRIVATE).getInt("statusHeight", getStatusBarHeight());
    }

    private TextView overlayView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * Selects the bar's background; it is saved under overlay so a recreated service starts with
     * the same look.
     */
    private OverlayType overlayType;
    /**
     * True while the bar is in the window with its color or image. onScreenStateChanged sets it
     * false but leaves the view added and transparent, and a failed add or update also clears it.
     */
    private boolean viewAttached;

    /**
     * Buffer filled by getLocationOnScreen; the values are only logged.
     */
    private int[] location = {0, 0};

    /**
     * CREATE adds the bar to the window manager; UPDATE re-applies the layout of a bar that is
     * already added.
     */
    private enum ViewAction {
        UPDATE, CREATE
    }

    private int getStatusBarHeight() {
        Resources resources = this.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        } else {
            return (int) Math.ceil(24 * resources.getDisplayMetrics().density);
        }
    }

    @Override
    public void onCreate() {
        Log.d("NotchService", "Service Create");
        super.onCreate();

        // Entering the foreground comes first, because a service started through
        // startForegroundService must call startForeground promptly or the system reports an
        // error.
        startForeground(131313, createForegroundNotification());

        // Restores the last saved type. updateOverlay only handles NOTCH and STYLES, so the
        // default NONE leaves the background unset.
        overlayType = OverlayType.valueOf(getApplicationContext().getSharedPreferences("NotchHider", MODE_PRIVATE).getString("overlay", OverlayType.NONE.name()));
        boolean fullCheck = getApplicationContext().getSharedPreferences("NotchHider", MODE_PRIVATE).getBoolean("fullCheck", true);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Not focusable and not touchable, so the bar never takes input and touches reach whatever
        // is beneath it; FLAG_LAYOUT_IN_SCREEN lets it sit over the status bar area.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        int height = getStoredHeight();
        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission; without it addView
        // throws, and updateOverlay catches that and shows a toast.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, height, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flags, PixelFormat.TRANSPARENT);
        layoutParams.gravity = Gravity.TOP;
        // On API 28 and later the window may extend into a display cutout on the short edges, so
        // the bar can cover the notch area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        if (overlayView == null) {
            overlayView = new TextView(this);
        }

        if (!viewAttached) {
            updateOverlay(ViewAction.CREATE);
        }

        // The helper is one shared instance and is added only when none exists. If adding it
        // fails, the instance is cleared so a later onCreate can try again.
        if(NotchView.getHelper() == null) {
            try {
                windowManager.addView(NotchView.getInstance(this, this, fullCheck), NotchView.getHelper().layoutParams);
                Log.d("TAG", "Added fullscreenHelper");
                NotchView.remeasure();
            } catch (Exception e) {
                Log.d("TAG", "couldn't add fullscreenHelper: " + e.getMessage());
                NotchView.clearInstance();
            }
        } else {
            Log.d("TAG", "fullscreenHelper is not null?");
        }
    }

    /**
     * Sets the background from overlayType, then adds or updates the window according to
     * viewAction. An image that cannot be loaded falls back to black. Any window error clears
     * viewAttached and shows a toast: a fixed message when the exception text mentions permission,
     * the raw message otherwise.
     */
    private void updateOverlay(ViewAction viewAction) {
        switch (overlayType) {
            case NOTCH:
                overlayView.setBackgroundColor(Color.BLACK);
                break;
            case STYLES:
                 try {
                    int imageInt = getApplicationContext().getSharedPreferences("NotchHider", MODE_PRIVATE).getInt("imageInt", R.drawable.notch2);
                    overlayView.setBackgroundResource(imageInt);
                } catch (Exception e) {
                    Log.e("TAG", e.getMessage());
                    overlayView.setBackgroundColor(Color.BLACK);
                }
                break;
        }
        try {


            if (viewAction == ViewAction.CREATE) {
                windowManager.addView(overlayView, layoutParams);
                overlayView.getLocationOnScreen(location);
                Log.d("TAG", "init location: " + Arrays.toString(location));
                viewAttached = true;
            } else if (viewAction == ViewAction.UPDATE) {
                windowManager.updateViewLayout(overlayView, layoutParams);
                overlayView.getLocationOnScreen(location);
                Log.d("TAG", "init location: " + Arrays.toString(location));
                viewAttached = true;
            }

        } catch (Exception e) {
            Log.e("TAG", "oncreate" + viewAction + e.getMessage());
            viewAttached = false;
            if (e.getMessage().contains("permission")) {
                Toast.makeText(getApplicationContext(), "Permission is needed to show status bar in your device :(", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("NotchService", "onStartCommand");
        // A null intent, as the system delivers when it recreates a START_STICKY service, or a
        // missing or empty action changes nothing.
        if (intent == null || intent.getAction() == null || intent.getAction().equals("")) {
            return START_STICKY;
        }
        if (overlayView == null) {
            return START_STICKY;
        }
        // Each action changes one thing: SetHeight only the height, Notch and SetStyle only the
        // background and type. Everything is then pushed in one updateViewLayout call below.
        if (intent.getAction().compareTo("SetHeight") == 0) {
            layoutParams.height = getStoredHeight();
        } else if (intent.getAction().compareTo("Notch") == 0) {
            overlayType = OverlayType.NOTCH;
            overlayView.setBackgroundColor(Color.BLACK);
        } else if (intent.getAction().compareTo("SetStyle") == 0) {
            // overlayType switches to STYLES only once the image has been applied; if that fails
            // the bar turns black but keeps its previous type.
            try {
                int imageInt = getApplicationContext().getSharedPreferences("NotchHider", MODE_PRIVATE).getInt("imageInt", R.drawable.notch2);
                overlayView.setBackgroundResource(imageInt);
                overlayType = OverlayType.STYLES;
            } catch (Exception e) {
                overlayView.setBackgroundColor(Color.BLACK);
            }

        }

        // Saved on every command, so onCreate restores the same type after the service is
        // recreated.
        getApplicationContext().getSharedPreferences("NotchHider", MODE_PRIVATE).edit().putString("overlay", overlayType.name()).apply();
        try {
            // A successful update marks the bar as drawn again.
            windowManager.updateViewLayout(overlayView, layoutParams);
            viewAttached = true;
        } catch (Exception e) {
            viewAttached = false;
            if (e.getMessage().contains("permission")) {
                Toast.makeText(getApplicationContext(), "Permission is needed to show status bar in your device :(", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("NotchService", "onDestroy");
        // The views are removed only while the bar is in the window, shown or hidden.
        if (overlayView != null && windowManager != null && overlayView.getParent() != null) {
            windowManager.removeView(overlayView);
            viewAttached = false;
            Log.d("NotchService", "View");
            if(NotchView.getHelper()!= null)
            windowManager.removeViewImmediate(NotchView.getHelper());
            // Leaves the shared helper empty, so the next service instance adds a fresh one in
            // onCreate.
            NotchView.clearInstance();
        }
    }

    /**
     * Uses the notch_hider_channel channel that MainActivity creates. Tapping the notification
     * opens MainActivity in a new task, replacing any existing one. Sound and vibration are off
     * and onlyAlertOnce is set, so updates to the notification stay silent.
     */
    private Notification createForegroundNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notch_hider_channel");

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        builder.setOngoing(true).setContentTitle("Notch Hider")
                .setSmallIcon(R.drawable.notification_icon)
                .setBadgeIconType(R.drawable.notification_icon).setPriority(NotificationCompat.PRIORITY_DEFAULT).setContentIntent(intent)
                .setSound(null).setVibrate(new long[]{0L, 0L}).setOnlyAlertOnce(true);

        return builder.build();
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Makes the overlay transparent while the status bar is hidden and restores it afterwards
    @Override
    public void onScreenStateChanged(boolean hideStatusBar) {

            Log.d("TAG", "hide status bar: " + hideStatusBar);
            // Hiding only makes the bar transparent and keeps the view in the window. Showing
            // again goes through updateOverlay(UPDATE), which restores black for NOTCH or the
            // stored image for STYLES from overlayType. The viewAttached checks make a repeated
            // report of the same state do nothing.
            if (hideStatusBar && overlayView != null && viewAttached) {
                overlayView.getLocationOnScreen(location);
                Log.d("TAG", "location: " + Arrays.toString(location));
                Log.d("TAG", "Screen Changed : remove");
                overlayView.setBackgroundColor(Color.TRANSPARENT);
                windowManager.updateViewLayout(overlayView, layoutParams);
                viewAttached = false;
            } else if (!hideStatusBar && overlayView != null && !viewAttached) {
                Log.d("TAG", "Screen Changed : add back");
                updateOverlay(ViewAction.UPDATE);
            }
    }
}
