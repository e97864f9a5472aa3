package plugin.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * App-wide helpers for the display language.
 */
public class AppLayerMethod {
    /*== METHOD SCOPE ==========================================================================*/

    /**
     * Puts the language on the Configuration of the context's resources, so every getString
     * through those resources afterwards returns the text of that language.
     *
     * @param context  上下文; an Activity and the Application hold separate resources, so each
     *                 one that shows texts has to be switched
     * @param language language code, e.g. "en", "fr" or "es"; null or empty changes nothing
     */
    public static void switchLanguage(Context context, String language) {
        if (context == null || language == null || language.isEmpty()) {
            return;
        }
        Locale locale = new Locale(language);

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        resources.updateConfiguration(configuration, displayMetrics);
    }

    /**
     * The language of the device itself, read from the system resources, which the app's own
     * switchLanguage never changes. Example: "en" on an English phone.
     */
    public static String getDefaultLanguage() {
        Configuration configuration = Resources.getSystem().getConfiguration();
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = configuration.getLocales().isEmpty() ? null : configuration.getLocales().get(0);
        } else {
            locale = configuration.locale;
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale.getLanguage();
    }
}
