package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store, "d2launch", that the launcher and settings screens write.
 */
public final class AppPreferences {
    private AppPreferences() {
    }

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences("d2launch", Context.MODE_PRIVATE);
    }
}
