/*
 * Drives the information screen under Robolectric: the ad-free purchase against
 * StoreBillingService, the store and feedback links, the fullscreen and boot checkboxes, and the
 * help popups. The store is static, and its sell and reset calls decide whether a purchase
 * succeeds, so tearDown resets it after each test. Preferences are read from the shared
 * "NotchHider" file that the screen writes.
 */
package com.zalnevan.notch.notchhider;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.android.vending.billing.StoreBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InformationTest {
    private static final String REMOVE_ADS = "com.zalnevan.notch.notchhider.removeads";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("NotchHider", Context.MODE_PRIVATE);

    @After
    public void tearDown() {
        // The store's state is static and would otherwise carry into the next test.
        StoreBillingService.reset();
    }

    private static information start() {
        return Robolectric.buildActivity(information.class).setup().get();
    }

    @Test
    public void adFreeIsRefusedByTheUnpaidStoreWithItsReason() {
        // Nothing was put on sale, so the store refuses and the dialog shows its reason after a
        // fixed prefix.
        start().findViewById(R.id.adFree).performClick();
        assertEquals("Purchase did not go through. Payment was not made. ",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(prefs.getBoolean("adsPurchased", false));
    }

    @Test
    public void adFreePurchaseIsStoredAndTheScreenReopensPaid() {
        // Putting the product on sale makes the purchase succeed.
        StoreBillingService.sell(REMOVE_ADS);
        ActivityController<information> controller = Robolectric.buildActivity(information.class).setup();
        information free = controller.get();
        assertNotNull(free.findViewById(R.id.adViewSetting));

        free.findViewById(R.id.adFree).performClick();
        // Idling runs the work posted by the successful purchase; after it, the controller holds a
        // new activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("adsPurchased", false));
        assertEquals("Thank you", ShadowToast.getTextOfLatestToast());
        information paid = controller.get();
        // A different instance shows the screen was recreated, and the recreated one has the paid
        // layout, with neither the buy button nor the banner.
        assertTrue(paid != free);
        assertNull(paid.findViewById(R.id.adFree));
        assertNull(paid.findViewById(R.id.adViewSetting));
    }

    @Test
    public void updateAndFeedbackOpenTheStorePageAndTheMailChooser() {
        information info = start();
        ShadowActivity shadow = shadowOf(info);
        info.findViewById(R.id.update).performClick();
        // The update button opens the app's own store page.
        assertEquals("market://details?id=com.zalnevan.notch.notchhider", shadow.getNextStartedActivity().getDataString());

        info.findViewById(R.id.fab).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        // Feedback goes through a chooser whose wrapped intent is an email to one recipient.
        assertEquals("Send Feedback:", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"feedback@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void fullscreenAndBootChecksStoreTheirValueAndRestartTheService() {
        // Stored before the screen starts, so the boot box opens unchecked while the unset
        // fullscreen flag reads as checked.
        prefs.edit().putBoolean("bootCheck", false).apply();
        information info = start();
        CheckBox full = info.findViewById(R.id.FullCheck);
        CheckBox boot = info.findViewById(R.id.BootCheck);
        assertTrue(full.isChecked());
        assertFalse(boot.isChecked());

        full.setChecked(false);
        // Each change is written at once, with no separate save step.
        assertFalse(prefs.getBoolean("fullCheck", true));
        boot.setChecked(true);
        assertTrue(prefs.getBoolean("bootCheck", false));
        // Each of the two changes restarted the service, recorded as a stop followed by a start.
        for (int i = 0; i < 2; i++) {
            assertEquals(NotchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertEquals(NotchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void permissionButtonShowsAPopupThatCanBeClosed() {
        start().findViewById(R.id.per).performClick();
        // The permission help is a dialog, closed here by dismissing it directly.
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void helpButtonsOpenPopupsThatBackCloses() {
        information info = start();
        for (int button : new int[]{R.id.button1, R.id.button2}) {
            info.findViewById(button).performClick();
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            assertTrue(popup.isShowing());
            long now = SystemClock.uptimeMillis();
            // The back button reacts to a touch-down, not a click, so a raw ACTION_DOWN event is
            // enough to close the popup.
            popup.getContentView().findViewById(R.id.backButton)
                    .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertFalse(popup.isShowing());
        }
    }
}
