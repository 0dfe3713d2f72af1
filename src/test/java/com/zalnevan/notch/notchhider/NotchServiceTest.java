/*
 * Runs NotchService under Robolectric and inspects the windows it adds through the window manager
 * shadow: a TextView bar first and a NotchView second. The bar's background and height follow the
 * "NotchHider" preferences, and the SetStyle and SetHeight actions reread them. NotchView's static
 * helper reports system-bar visibility back to the service as a ScreenListener. setUp clears
 * NotchView's static instance so that one test's view does not reach the next.
 */
package com.zalnevan.notch.notchhider;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalnevan.notch.notchhider.overlay.NotchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotchServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("NotchHider", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        NotchView.clearInstance();
    }

    private List<View> windowViews() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private static ServiceController<NotchService> start(String action) {
        // Creates the service and delivers one start command carrying the action, with start id 1.
        return Robolectric.buildService(NotchService.class, new Intent(action)).create().startCommand(0, 1);
    }

    private void assertImage(int image, View bar) {
        // Compares constant states rather than drawable objects, since two loads of one image
        // share state but need not be the same object.
        assertEquals(app.getDrawable(image).getConstantState(), bar.getBackground().getConstantState());
    }

    private static int color(View bar) {
        return ((ColorDrawable) bar.getBackground()).getColor();
    }

    @Test
    public void showsTheBarInTheForegroundAndHandlesEachAction() {
        prefs.edit().putInt("statusHeight", 70).apply();
        ServiceController<NotchService> controller = start("Notch");
        // The service runs in the foreground with a notification on the app's own channel.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Notch Hider", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("notch_hider_channel", notification.getChannelId());
        assertEquals(2, windowViews().size());
        TextView bar = (TextView) windowViews().get(0);
        assertEquals(Color.BLACK, color(bar));
        // The bar height is taken from the stored statusHeight, 70 here.
        assertEquals(70, bar.getLayoutParams().height);
        assertTrue(windowViews().get(1) instanceof NotchView);

        prefs.edit().putInt("imageInt", R.drawable.notch3).putInt("statusHeight", 90).apply();
        // SetStyle rereads the stored image and records STYLES as the overlay.
        controller.withIntent(new Intent("SetStyle")).startCommand(0, 2);
        assertImage(R.drawable.notch3, bar);
        assertEquals("STYLES", prefs.getString("overlay", null));
        controller.withIntent(new Intent("SetHeight")).startCommand(0, 3);
        assertEquals(90, bar.getLayoutParams().height);

        controller.destroy();
        // Destroying the service removes both windows.
        assertTrue(windowViews().isEmpty());
        // Robolectric's window frame has no status bar, so the helper reports the bars hidden at the
        // first layout; the shown report then draws the saved bar.
        start(null).get().onScreenStateChanged(false);
        assertImage(R.drawable.notch3, windowViews().get(0));
    }

    @Test
    public void barTurnsTransparentWhileTheSystemBarsAreHidden() {
        NotchService service = start("Notch").get();
        View bar = windowViews().get(0);
        // A fullscreen flag means the system bars are hidden, so the bar turns transparent.
        NotchView.getHelper().onSystemUiVisibilityChange(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(Color.TRANSPARENT, color(bar));
        // The window frame always starts at the top here, so the shown report is made directly.
        service.onScreenStateChanged(false);
        assertEquals(Color.BLACK, color(bar));

        // Stopped while the bar is hidden, the service still takes both windows away.
        NotchView.getHelper().onSystemUiVisibilityChange(View.SYSTEM_UI_FLAG_FULLSCREEN);
        service.onDestroy();
        assertTrue(windowViews().isEmpty());
    }

    @Test
    public void fullscreenCheckOffKeepsTheBarWhenTheSystemBarsHide() {
        // With the fullscreen check off, hidden system bars leave the bar black.
        prefs.edit().putBoolean("fullCheck", false).apply();
        start("Notch");
        NotchView.getHelper().onSystemUiVisibilityChange(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(Color.BLACK, color(windowViews().get(0)));
    }
}
