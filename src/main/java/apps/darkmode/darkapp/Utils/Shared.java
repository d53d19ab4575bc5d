/*
 * Process-wide singleton that stores and reads int values in a private SharedPreferences file
 * named after the package. The instance holds no Context, so every call takes one and looks up the
 * preferences afresh.
 */
package apps.darkmode.darkapp.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps int settings, such as each screen's checkbox visibility, in the app's SharedPreferences.
 */
public class Shared {

    private static Shared instance;

    /**
     * Creates the single instance lazily; synchronized so that two threads cannot each create one.
     */
    public static synchronized Shared getInstance() {
        if (instance == null) {
            instance = new Shared();
        }
        return instance;
    }

    public void saveIntToPreferences(String key, int value, Context context) {
        // apply writes to disk in the background but updates memory at once, so a read right after
        // still returns the new value.
        preferences(context).edit().putInt(key, value).apply();
    }

    public int getIntValueFromPreference(String key, int defaultValue, Context context) {
        return preferences(context).getInt(key, defaultValue);
    }

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
