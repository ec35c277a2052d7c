/*
 * Turns a minute count into localized text of hours and minutes, with formatDuration splitting the
 * count and formatQuantity choosing the singular or plural string resource for each part.
 */
package com.branetro.helper;

import android.content.Context;

import androidx.annotation.StringRes;

import au.com.branetro.R;

public class FormatUtils {

    public static String formatDuration(final Context context, final int durationInMinutes) {

        // -1 is a special value shown as the rest-of-today text; any other negative gives an empty
        // string.
        if (durationInMinutes == -1) {
            return context.getString(R.string.rest_of_today);
        }

        if (durationInMinutes < 0) {
            return "";
        }

        // E.g. 135 gives 2 hours and 15 minutes, joined with a space; 120 returns only the hours
        // part and 45 only the minutes part.
        final int minutes = durationInMinutes % 60;
        final int hours = durationInMinutes / 60;

        final String minutesStr = formatQuantity(context, minutes, R.string.minutes_singular, R.string.minutes);
        if (hours == 0) {
            return minutesStr;
        }

        final String hoursStr = formatQuantity(context, hours, R.string.hours_singular, R.string.hours);
        if (minutes == 0) {
            return hoursStr;
        }

        return hoursStr + " " + minutesStr;
    }

    public static String formatQuantity(final Context context, final int quantity, @StringRes final int singular, @StringRes final int plural) {
        // Only exactly 1 uses the singular resource, so 0 and 2 both use the plural; the quantity
        // is passed in as the format argument.
        return context.getString(quantity == 1 ? singular : plural, quantity);
    }
}
