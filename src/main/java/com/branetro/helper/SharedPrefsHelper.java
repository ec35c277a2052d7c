/*
 * Reads and writes a trial expiry instant as epoch milliseconds under key "freeTrialExpiry" in a
 * private SharedPreferences file named by PREFS_KEY.
 */
package com.branetro.helper;

import android.content.Context;
import android.content.SharedPreferences;

import org.joda.time.DateTime;

public class SharedPrefsHelper {

    /**
     * Gives the file name "au.com.branetro.prefs_key".
     */
    private static final String PREFS_KEY = String.format("%s.%s", "au.com.branetro", "prefs_key");

    public static DateTime getTrialPlanExpiry(Context context) {
        DateTime freeTrialExpiry = null;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            // -1 marks no stored value and makes the getter return null, so a stored instant of
            // exactly -1 ms would also read as absent.
            long result = prefs.getLong("freeTrialExpiry", -1);
            if (result != -1) {
                freeTrialExpiry = new DateTime(result);
            }
        }
        return freeTrialExpiry;
    }

    public static void setTrialPlanExpiry(DateTime freeTrialExpiry, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the instant as milliseconds, the form getTrialPlanExpiry reads; apply writes it
        // in the background.
        editor.putLong("freeTrialExpiry", freeTrialExpiry.getMillis());
        editor.apply();
    }
}
