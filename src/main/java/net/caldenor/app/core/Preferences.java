package net.caldenor.app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's default preferences file, the one PreferenceManager would give.
 */
public class Preferences {

    public static SharedPreferences getDefaultSharedPreferences(Context c) {
        // The same file name PreferenceManager uses, so values written through either are shared.
        return c.getSharedPreferences(c.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
