package billing.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * PrefsHelper - SharedPreferences helper class
 */
public final class PrefsHelper {

    /**
     * Store preference value
     *
     * @param context Context
     * @param key     Preference key
     * @param value   Preference value
     */
    public static void putPref(Context context, String key, String value) {
        // A null context makes the write a silent no-op.
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("sdk_shareP_Name", Context.MODE_PRIVATE)
                .edit();
        editor.putString(key, value);
        // apply() writes to disk asynchronously, but the in-memory map updates at once, so an
        // immediate getPref sees the new value.
        editor.apply();
    }

    /**
     * Get preference value
     *
     * @param context Context
     * @param key     Preference key
     * @return Preference value
     */
    public static String getPref(Context context, String key) {
        if (context == null) {
            // A null context and a missing key both give "", so callers cannot tell them apart.
            return "";
        }
        return context.getApplicationContext()
                .getSharedPreferences("sdk_shareP_Name", Context.MODE_PRIVATE)
                .getString(key, "");
    }

    public static void removeOncePerGame(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences("sdk_shareP_Name", Context.MODE_PRIVATE)
                .edit();
        // Only the once_per_game key is removed. Other keys in sdk_shareP_Name stay.
        editor.remove("once_per_game");
        editor.apply();
    }
}
