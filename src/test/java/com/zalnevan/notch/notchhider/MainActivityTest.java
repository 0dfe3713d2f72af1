/*
 * Drives MainActivity under Robolectric and checks what its controls write to the "NotchHider"
 * preferences and which NotchService actions they send. setUp grants the foreground-service and
 * overlay permissions, so no permission popup opens unless a test turns overlays off. Every screen
 * is built through start, which records its controller so tearDown can destroy it.
 * lastServiceAction drains the started-service list, so each check sees only the actions sent
 * since the previous one. The rater, store and connectivity shadows cover the rate dialog, the
 * paid layout and the connection check.
 */
package com.zalnevan.notch.notchhider;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;
import com.google.android.gms.ads.AdView;
import com.zalnevan.notch.notchhider.overlay.ActivityRequests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("NotchHider", Context.MODE_PRIVATE);
    /**
     * Every controller start has built, kept so that each screen can be destroyed after the test.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // Destroying cancels each screen's connection timer, which would post into later tests.
        for (ActivityController<MainActivity> controller : started) {
            controller.destroy();
        }
        StoreBillingService.reset();
    }

    private MainActivity start() {
        started.add(Robolectric.buildActivity(MainActivity.class).setup());
        return started.get(started.size() - 1).get();
    }

    /** The action of the last service start since the previous call, or null for none. */
    private String lastServiceAction() {
        String action = null;
        // All started services must be NotchService and the last action wins; clearing the list
        // afterwards makes the next call see only newer starts.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            assertEquals(NotchService.class.getName(), intent.getComponent().getClassName());
            action = intent.getAction();
        }
        shadowOf(app).clearStartedServices();
        return action;
    }

    /**
     * Relies on the dialog's content holding one ViewGroup whose children are TextViews at fixed
     * positions, such as the buttons at index 1 or 2.
     */
    private static TextView dialogChild(Dialog dialog, int index) {
        ViewGroup content = dialog.findViewById(android.R.id.content);
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    @Test
    public void masterSwitchStartsTheNotchBarAndStopsTheService() {
        // With the stored on flag false, the switch opens unchecked.
        prefs.edit().putBoolean("onValue", false).apply();
        SwitchCompat notchSwitch = start().findViewById(R.id.notch_switch);
        assertFalse(notchSwitch.isChecked());

        // Turning on stores the NOTCH placement and starts the service with the "Notch" action.
        notchSwitch.setChecked(true);
        assertEquals("NOTCH", prefs.getString("switchValue", null));
        assertEquals("Notch", lastServiceAction());

        // Turning off stores NONE, clears the on flag and stops the service instead of sending an
        // action.
        notchSwitch.setChecked(false);
        assertEquals("NONE", prefs.getString("switchValue", null));
        assertFalse(prefs.getBoolean("onValue", true));
        assertEquals(NotchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void placementBoxesApplyOnlyWhileTheSwitchIsOn() {
        MainActivity main = start();
        SwitchCompat notchSwitch = main.findViewById(R.id.notch_switch);
        CheckBox full = main.findViewById(R.id.checkFull);
        CheckBox left = main.findViewById(R.id.checkLeft);
        CheckBox right = main.findViewById(R.id.checkRight);
        assertTrue(notchSwitch.isChecked());
        // Drains the starts made while the screen opened.
        lastServiceAction();

        // Checking Left after Full unchecks Full: the placement boxes exclude each other, and the
        // last one checked stores its placement and image.
        full.setChecked(true);
        left.setChecked(true);
        assertEquals("LEFT", prefs.getString("switchValue", null));
        assertEquals(R.drawable.notchleft, prefs.getInt("imageInt", 0));
        assertEquals("SetStyle", lastServiceAction());
        assertFalse(full.isChecked());

        // While the switch is off the boxes still toggle, but the stored placement stays NONE and
        // no action is sent.
        notchSwitch.setChecked(false);
        left.setChecked(false);
        right.setChecked(true);
        assertEquals("NONE", prefs.getString("switchValue", null));
        assertNull(lastServiceAction());

        // Turning the switch back on applies the box checked while it was off, here Right.
        notchSwitch.setChecked(true);
        assertEquals("RIGHT", prefs.getString("switchValue", null));
        assertEquals(R.drawable.notchright, prefs.getInt("imageInt", 0));
        assertEquals("SetStyle", lastServiceAction());
    }

    @Test
    public void styleCardStoresItsImageAndChecksFull() {
        MainActivity main = start();
        lastServiceAction();

        // The second style card stores the notch3 image and also checks Full, so the placement
        // becomes FULL.
        main.findViewById(R.id.style2).performClick();
        assertEquals(R.drawable.notch3, prefs.getInt("imageInt", 0));
        assertTrue(((CheckBox) main.findViewById(R.id.checkFull)).isChecked());
        assertEquals("FULL", prefs.getString("switchValue", null));
        assertEquals("SetStyle", lastServiceAction());

        ((SwitchCompat) main.findViewById(R.id.notch_switch)).setChecked(false);
        lastServiceAction();
        // With the switch off, a style card changes neither the stored image nor the service.
        main.findViewById(R.id.style1).performClick();
        assertEquals(R.drawable.notch3, prefs.getInt("imageInt", 0));
        assertNull(lastServiceAction());
    }

    @Test
    public void heightIsStoredOnReleaseAndRestoreWritesTheSystemHeight() {
        MainActivity main = start();
        lastServiceAction();
        SeekBar height = main.findViewById(R.id.height);
        // The bar opens at the system status bar height, saved here for the later checks.
        int systemHeight = height.getProgress();
        // A touch released without a move keeps the height shown.
        shadowOf(height).getOnSeekBarChangeListener().onStopTrackingTouch(height);
        assertEquals(systemHeight, prefs.getInt("statusHeight", 0));

        // Setting the progress alone stores nothing; only the release below writes 120 and sends
        // SetHeight.
        height.setProgress(120);
        shadowOf(height).getOnSeekBarChangeListener().onStopTrackingTouch(height);
        assertEquals(120, prefs.getInt("statusHeight", 0));
        assertEquals("SetHeight", lastServiceAction());

        // Restore writes the saved system height to both the preference and the bar.
        main.findViewById(R.id.restore).performClick();
        assertEquals(systemHeight, prefs.getInt("statusHeight", 0));
        assertEquals(systemHeight, height.getProgress());
        assertEquals("SetHeight", lastServiceAction());
    }

    @Test
    public void rateDialogShowsFromTheThirdLaunchADayAfterTheFirst() {
        // The rate dialog keeps its launch count, first launch time and never-again flag in its
        // own preferences file.
        SharedPreferences rater = app.getSharedPreferences("apprater_notch", Context.MODE_PRIVATE);
        start();
        start();
        start();
        // Three launches within the first day do not show the dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // Moving the first launch back 2 × 86,400,000 ms (48 hours) meets the one-day condition,
        // so the fourth launch shows the dialog.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 2 * 86400000L).apply();
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clicking the button at index 3 leaves the never-again flag unset.
        dialogChild(dialog, 3).performClick();
        assertFalse(rater.getBoolean("dontshowagain", false));

        // The rate button opens the same dialog on demand; its button at index 2 is the rate
        // button.
        start().findViewById(R.id.rate).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Rate Notch Hider", dialogChild(dialog, 2).getText().toString());
        dialogChild(dialog, 2).performClick();
        assertTrue(rater.getBoolean("dontshowagain", false));
        // With the flag set, a further launch no longer raises the stored launch count.
        long launches = rater.getLong("launch_count", 0);
        start();
        assertEquals(launches, rater.getLong("launch_count", 0));
    }

    @Test
    public void shareCustomizeAndInformationButtonsOpenTheirScreens() {
        MainActivity main = start();
        ShadowActivity shadow = shadowOf(main);
        // Clears whatever activity the screen started while opening.
        shadow.getNextStartedActivity();

        main.findViewById(R.id.share_button).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text carries the app's store link inside a chooser.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.zalnevan.notch.notchhider"));

        main.findViewById(R.id.customize).performClick();
        // Customize opens another app's store page.
        assertEquals("market://details?id=com.example.otherapp", shadow.getNextStartedActivity().getDataString());

        main.findViewById(R.id.information_button).performClick();
        assertEquals(information.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void overlayPermissionPopupAsksAndTheAnswerIsShown() {
        // Without overlay permission the screen opens with a popup whose button at index 1 is Turn
        // on.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = start();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Turn on", dialogChild(popup, 1).getText().toString());

        dialogChild(popup, 1).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Turn on asks the system overlay settings for a result under OVERLAY_PERMISSION_REQUEST
        // and closes the popup.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(ActivityRequests.OVERLAY_PERMISSION_REQUEST, request.requestCode);
        assertFalse(popup.isShowing());

        // Both answers arrive as cancelled, and the screen judges by the permission itself. So
        // first it complains and shows the popup again, then it thanks once the permission is on.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Permission is needed", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Thank you", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeVersionLoadsTheBannerAndChecksTheConnection() throws InterruptedException {
        MainActivity main = start();
        // Without the remove-ads purchase the bottom banner is present and loaded, and the unpaid
        // state is stored as false.
        assertEquals("Ad", ((AdView) main.findViewById(R.id.adViewBottom)).getText().toString());
        assertFalse(prefs.getBoolean("adsPurchased", true));

        // No active network makes the connection check fail on the next screen.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        // The check runs at once on the timer's thread and is posted back to the main thread.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Internet connection not found. Please turn on to use this application",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void ownedRemoveAdsGivesThePaidLayoutWithoutConnectionCheck() throws InterruptedException {
        // The store reports remove-ads as owned, so the screen stores the purchase and uses the
        // paid layout without a banner.
        StoreBillingService.own("com.zalnevan.notch.notchhider.removeads");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity paid = start();
        assertTrue(prefs.getBoolean("adsPurchased", false));
        assertNull(paid.findViewById(R.id.adViewBottom));
        // Even with no network, waiting and idling raises no connection dialog, since the paid
        // screen runs no check.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
