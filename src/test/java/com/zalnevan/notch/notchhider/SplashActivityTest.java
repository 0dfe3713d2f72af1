/*
 * Robolectric tests that build SplashActivity through its full setup and then move the main looper
 * by hand. One test checks the delayed switch to MainActivity when a network is present; the other
 * checks the blocking dialog when there is none. Both read the app's private "NotchHider"
 * preferences through the same Application that the activity uses.
 */
package com.zalnevan.notch.notchhider;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("NotchHider", Context.MODE_PRIVATE);

    @Test
    public void onlineSplashOpensTheMainScreenAfterHalfASecond() {
        // The value is cleared first, so reading true below can only come from the splash's own
        // setup.
        prefs.edit().putBoolean("onValue", false).apply();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(prefs.getBoolean("onValue", false));
        // Nothing has started yet because the looper has not moved; the start of the main screen
        // is posted with a delay.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Moving the clock 500 ms runs the delayed task, which starts MainActivity and finishes
        // the splash.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineFreeSplashShowsTheConnectionDialog() {
        // A null active network makes the connectivity check treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Internet connection not found. Please turn on to use this application",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The same 500 ms that opens the main screen when online starts nothing here, and the
        // splash stays open.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }
}
