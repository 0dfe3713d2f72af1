/*
 * A launch gate that decides whether to continue into MainActivity. Users with no stored purchase
 * must have a connected network, and then /etc/hosts is scanned for an admob entry. If either
 * check fails, a dialog appears whose button and dismissal both end the process with System.exit.
 * Otherwise onValue is stored as true, and MainActivity starts after 500 ms while this activity
 * finishes.
 */
package com.zalnevan.notch.notchhider;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = getApplicationContext().getSharedPreferences("NotchHider", Context.MODE_PRIVATE);
        // Purchased users skip the network check but still go through the hosts check.
        if (!sp.getBoolean("adsPurchased", false) && !isNetworkConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Internet connection not found. Please turn on to use this application");
            // The exit runs both from the button and from the dismiss listener, so closing the
            // dialog in any way ends the process.
            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    System.exit(0);
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    System.exit(0);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {

            if (isAdblockAbsent()) {
                Log.d("TAG", "splash activity");
                // Written as true before MainActivity is started.
                sp.edit().putBoolean("onValue", true).apply();
                // The 500 ms delay keeps the splash on screen before it hands off and finishes.
                new Handler().postDelayed(new Runnable() {

                    // Using handler with postDelayed called runnable run method

                    @Override
                    public void run() {
                        Intent i = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(i);

                        // close this activity
                        finish();
                    }
                }, 500);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Please disable adblock");
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        System.exit(0);
                    }
                });
                // As with the offline dialog, both the button and dismissal call System.exit.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        System.exit(0);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Returns false at the first line that contains admob and true at end of file; for example, a
     * file holding only a localhost entry gives true. Any read error, including a missing file,
     * also gives true.
     */
    private boolean isAdblockAbsent() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")))) {
            String line;
            do {
                line = reader.readLine();
                if (line == null)
                    return true;
            }
            while (!line.contains("admob"));
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    private boolean isNetworkConnected() {
        // getActiveNetworkInfo can return null when there is no network, so both null and
        // not-connected count as offline.
        NetworkInfo info = ( (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE ) ).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
