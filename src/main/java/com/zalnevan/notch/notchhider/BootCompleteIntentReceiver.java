/*
 * Restarts the overlay after the device finishes booting, unless the bootCheck preference is false
 * (it defaults to true). It reads the placement that MainActivity saves under switchValue. It
 * starts NotchService as a foreground service only when that placement is not NONE, and a failure
 * to start is logged instead of thrown.
 */
package com.zalnevan.notch.notchhider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalnevan.notch.notchhider.overlay.Placement;

public class BootCompleteIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TAG", "Received");
        boolean check = context.getSharedPreferences("NotchHider", Context.MODE_PRIVATE).getBoolean("bootCheck", true);

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && check) {
            String switchVal = context.getSharedPreferences("NotchHider", Context.MODE_PRIVATE).getString("switchValue", Placement.NONE.name());
            Placement p = Placement.valueOf(switchVal);
            Log.d("TAG", "switchValue: " + switchVal);
            Intent i = new Intent(context, NotchService.class);
            if(p!= Placement.NONE) {
                Log.d("TAG", "startForegroundService");
                try {
                    context.startForegroundService(i);
                } catch (Exception e) {
                    Log.e("TAG", e.getMessage());
                }
            }
        }
    }
}
