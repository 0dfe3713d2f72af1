/*
 * Decides when to ask the user to rate the app, and builds that prompt. countLaunch keeps a launch
 * count, a first-launch time and an opt-out flag in the private "apprater_notch" preferences. Once
 * enough launches and time have passed, it hands its still-open editor to showRateDialog. The
 * contact and rate buttons set the opt-out flag through that same editor, which ends all later
 * prompting; the remind button only closes the dialog.
 */
package com.zalnevan.notch.notchhider.overlay;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {
    private final static int DAYS_UNTIL_PROMPT = 1;//Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 3;//Min number of launches

    /**
     * Meant to run once per launch. Once the opt-out flag is set it returns at once, so neither
     * the count nor the date changes again.
     */
    public static void countLaunch(Context mContext) {

        SharedPreferences prefs = mContext.getSharedPreferences("apprater_notch", Context.MODE_PRIVATE);

        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor =prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        //Check, if first time launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // Show rate dialog if min number of days / launches has passed
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L)) {
                showRateDialog(mContext, editor);
                // Restarting the clock from now makes the next prompt wait another full day.
                editor.putLong("date_firstlaunch", System.currentTimeMillis());
            }
        }

        // Writes the count and date together; the dialog buttons later call apply again on this
        // same editor.
        editor.apply();
    }


    /**
     * The editor must belong to the "apprater_notch" preferences, because countLaunch checks the
     * opt-out flag written through it.
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle("Rate Notch Hider");

        // build the rate / feedback dialog
        final LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundColor(Color.parseColor("#0A131A"));
        TextView tv = new TextView(mContext);
        tv.setText("Thank you for using the app! If you enjoy using it, please take a moment to rate it :) If you're unhappy with it, contact us so we can fix the issue!");
        tv.setWidth(550);
        tv.setTextColor(Color.parseColor("#ffffff"));
        tv.setPadding(25, 25, 25, 25);
        ll.addView(tv);

        Button b1 = new Button(mContext);
        b1.setText("Contact Us ");
        b1.setTypeface(null, Typeface.BOLD);
        b1.setTextColor(Color.parseColor("#ffffff"));
        b1.setBackgroundColor(Color.parseColor("#0E5566"));
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent Email = new Intent(Intent.ACTION_SEND);
                Email.setType("text/email");
                Email.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{"support@app-feedback.example"});
                Email.putExtra(Intent.EXTRA_SUBJECT, "Add your Subject");
                Email.putExtra(Intent.EXTRA_TEXT, "Hello,");
                mContext.startActivity(Intent.createChooser(Email, "Send Feedback:"));
                // The flag is set after the chooser starts, so later countLaunch calls return at
                // once.
                editor.putBoolean("dontshowagain", true).apply();
                dialog.dismiss();
            }
        });

        ll.addView(b1);

        Button b2 = new Button(mContext);
        b2.setText("Rate Notch Hider");
        b2.setTextColor(Color.parseColor("#00716C"));
        b2.setTypeface(null, Typeface.BOLD);
        b2.setBackgroundColor(Color.parseColor("#54FFD5"));
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.zalnevan.notch.notchhider")));
                editor.putBoolean("dontshowagain", true).apply();
                dialog.dismiss();
            }
        });
        ll.addView(b2);

        Button b3 = new Button(mContext);
        b3.setTypeface(null, Typeface.BOLD);
        b3.setText("Remind me later");
        b3.setTextColor(Color.parseColor("#54FFD5"));

        b3.setBackgroundColor(Color.parseColor("#0E5566"));
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaves the flag unset, so prompting resumes a day after the reset time.
                dialog.dismiss();
            }
        });

        ll.addView(b3);

        dialog.setContentView(ll);
        dialog.show();
    }
}
