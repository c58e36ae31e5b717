/*
 * Counts app launches in the "adsettings" preferences and, once both a launch threshold and a
 * days-since-install threshold from resources are reached, shows a rate dialog. app_launched
 * increments the counter, checks both thresholds, passes its editor to showRateDialog, and commits
 * afterwards. Choosing to rate stores a flag that makes every later app_launched return before
 * counting. The neutral button only closes the dialog, so the prompt comes back on the next launch
 * that meets both thresholds.
 */
package com.fenrovik.ad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.fenrovik.moving.dots.live.wallpaper.lwp.R;

/**
 * This class manage the rate dialog.
 * By choice to rate or not the app we store a flag in shared preferences.
 */
public class AppRater {
	private final static String TAG = "AppRater";
    private final static String LAUNCH_COUNT = "launch_count";
    private final static String DONT_SHOW_AGAIN = "dont_show_again";

    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("adsettings", Context.MODE_PRIVATE);
        // Once the user has chosen to rate, launches are no longer counted and the dialog never
        // appears again.
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) { return ; }

        // Get the editor to access data

        SharedPreferences.Editor editor = prefs.edit();
        // Increment launch counter

        long launch_count = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        // Only staged here; the value is written by the commit at the end of this method.
        editor.putLong(LAUNCH_COUNT, launch_count);
        
        // If the install time cannot be read, this stays 0, so the day check measures from the
        // epoch rather than from installation.
        long date_firstLaunch = 0;
        try {
        	PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        	date_firstLaunch = info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
           Log.e(TAG, "AppRater : Error while getting the install time of the app", e);
        }


        int launchesUntilPrompt = mContext.getResources().getInteger(R.integer.launches_until_prompt);
        int daysUntilPrompt = mContext.getResources().getInteger(R.integer.days_until_prompt);
        // Show the rate dialog once enough launches and enough days since install are reached

        if (launch_count >= launchesUntilPrompt) {
            // Both conditions must hold: for example, with a days value of 3 the current time must
            // be at least 259,200,000 ms after firstInstallTime.
            if (System.currentTimeMillis() >= date_firstLaunch + daysUntilPrompt * 24 * 60 * 60 * 1000) {
                showRateDialog(mContext, editor);
            }
        }

        // Runs right after show(), which does not wait for a button, so this saves the new count
        // before the user answers.
        editor.commit();
    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

        String message = mContext.getString(R.string.app_rater_text_before_appTitle) + mContext.getString(R.string.app_name) +  mContext.getString(R.string.app_rater_text_after_appTitle);
        alertDialogBuilder.setMessage(message).setTitle(mContext.getString(R.string.app_rater_dialogTitle_before_appTitle)+mContext.getString(R.string.app_name))
                .setIcon(mContext.getApplicationInfo().icon)
                    .setCancelable(false)
                    .setPositiveButton(mContext.getString(R.string.app_rater_dialog_positiveButton), new DialogInterface.OnClickListener() {
                        //Rate the app in google play

	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        // Committed here because the commit in app_launched has already run by
	                        // the time the user taps this button.
	                        editor.putBoolean(DONT_SHOW_AGAIN, true);
	                        editor.commit();

	                        Intent goMarket = new Intent(Intent.ACTION_VIEW);
	                        String uriStr = "market://details?id=" + mContext.getPackageName();
	                        goMarket.setData(Uri.parse(uriStr));
	                        // Starting the market scheme can throw when no app handles it; the
	                        // catch falls back to the web store page.
	                        try {
	                            mContext.startActivity(goMarket);
	                        } catch (Exception e) {
	                            try {
	                                if (uriStr.toLowerCase().startsWith("market://details?id=")) {
	                                    Toast.makeText(mContext, mContext.getResources().getString(R.string.FA_noPlayStoreErr),
	                                            Toast.LENGTH_SHORT).show();
	                                    goMarket.setData(Uri.parse("http://play.google.com/store/apps/details?id="+uriStr.substring(uriStr.indexOf("?id=")+4)));
	                                    mContext.startActivity(goMarket);
	                                }
	                            } catch (Exception ex) {
	                                // If the web fallback also fails, the user only sees a toast;
	                                // the rate flag stays set either way.
	                                Toast.makeText(mContext, mContext.getResources().getString(R.string.FA_linkErr), Toast.LENGTH_SHORT).show();
	                            }
	                        }
	                        dialog.dismiss();
	                    }
                    }).setNeutralButton(mContext.getString(R.string.app_rater_dialog_neutralButton), new DialogInterface.OnClickListener() {
            //Close the dialog without rating

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();

    }
}
