/*
 * Checks that a boot broadcast starts NotchService only when a placement is stored and the stored
 * bootCheck flag is not false.
 */
package com.zalnevan.notch.notchhider;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteIntentReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("NotchHider", Context.MODE_PRIVATE);

    private Intent bootAndNextService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the receiver before the started
        // services are read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheServiceForAStoredPlacementUnlessBootCheckIsOff() {
        // With nothing stored, no placement is set, so boot starts nothing.
        assertNull(bootAndNextService());

        prefs.edit().putString("switchValue", "LEFT").apply();
        assertEquals(NotchService.class.getName(), bootAndNextService().getComponent().getClassName());

        // The placement is still LEFT here, so only the flag stops the start; while it was unset
        // it acted as true.
        prefs.edit().putBoolean("bootCheck", false).apply();
        assertNull(bootAndNextService());
    }
}
