/*
 * Static helpers for the current time and the activity theme. The theme comes from a night-mode
 * flag in a private preferences file, which defaults to night. setTheme applies that theme and
 * records it in a static field that isNightMode reads. switchTheme flips the stored flag and
 * restarts the activity, so the new instance picks up the other theme through setTheme.
 */
package org.taltatro.starodyssey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class Utils {
    /**
     * Zero until setTheme runs, so isNightMode returns false before then.
     */
    private static int sCurrentTheme;
    private static final int DAY_THEME = R.style.Theme_StarOdyssey_Light;
    private static final int NIGHT_THEME = R.style.Theme_StarOdyssey;
    private static final boolean DEFAULT_NIGHT_MODE = true;
    public static final String PREFERENCES_FILE = "star_odyssey_prefs";
    public static final String IS_NIGHT_MODE = "is_night_mode";
    public static final String FOUND_LOCATION_PREF = "found_location";
    /**
     * Formats magnitudes to two decimals, so 0.5 becomes "0.50".
     */
    public static final DecimalFormat MAGNITUDE_FORMATTER = new DecimalFormat("0.00");
    
    public static long getCurrentTimeUTC() {
        // getTimeInMillis counts epoch milliseconds whatever the zone, so the UTC zone leaves the
        // value unchanged.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
    }
    
    public static void setTheme(Activity activity) {
        sCurrentTheme = getTheme(activity);
        activity.setTheme(sCurrentTheme);
    }

    public static void switchTheme(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        boolean isNightMode = prefs.getBoolean(IS_NIGHT_MODE, DEFAULT_NIGHT_MODE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        
        prefEditor.putBoolean(IS_NIGHT_MODE, !isNightMode);
        // commit writes synchronously, so the restarted activity reads the flipped value; with the
        // default of true, the first switch gives the day theme.
        prefEditor.commit();
        activity.finish(); 
        activity.startActivity(new Intent(activity, activity.getClass()));
    }

    public static int getTheme(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        boolean isNightMode = prefs.getBoolean(IS_NIGHT_MODE, DEFAULT_NIGHT_MODE);
        return isNightMode ? NIGHT_THEME : DAY_THEME;
    }

    public static boolean isNightMode() {
        // Reflects the last setTheme call, not the stored flag, so the two can differ until the
        // activity restarts.
        return sCurrentTheme == NIGHT_THEME;
    }
    
}
