/*
 * Runs the app's start-up under Robolectric and prints what it reaches. That is either the message
 * of a dialog SplashActivity shows instead of moving on, or every leaf view of MainActivity with
 * its id name and its text, checked state or progress.
 */
package com.zalnevan.notch.notchhider;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, run by Robolectric as the host (see README): launches SplashActivity as the
 * launcher intent does, lets its 500 ms pass, follows the intent it starts into MainActivity and
 * prints that screen with each of its controls.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Advancing the main looper by 500 ms lets the splash screen's delayed start of the next
        // activity run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // No started activity means the splash stopped at a dialog, so its message is printed and
        // the run ends.
        if (next == null) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("SplashActivity: " + shadowOf(dialog).getMessage());
            return;
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("Open screen: " + main.getClass().getSimpleName());
        print(main.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // Only leaves are printed; a container just recurses into its children in order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
            return;
        }
        // Each leaf must carry an id, since its resource entry name is looked up and printed.
        String line = view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        // CompoundButton extends TextView, so a checkbox line shows both its text and its state.
        if (view instanceof CompoundButton) {
            line += ((CompoundButton) view).isChecked() ? " [checked]" : " [unchecked]";
        }
        if (view instanceof SeekBar) {
            line += " " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax();
        }
        System.out.println("  " + line);
    }
}
