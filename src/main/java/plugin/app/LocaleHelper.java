package plugin.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * Applies a stored language to a context before it is attached, from attachBaseContext of an
 * Activity or of the Application.
 */
public class LocaleHelper {
    /*== METHOD SCOPE ==========================================================================*/

    /**
     * @param context  the base context handed to attachBaseContext
     * @param language language code, e.g. "en", "fr" or "es"
     * @return a context whose resources use that language; the same context when the language is
     * empty. From Android N on this is a new configuration context, because updating the
     * resources in place is no longer carried over to the attached context there.
     */
    public static Context onAttach(Context context, String language) {
        if (language == null || language.isEmpty()) {
            return context;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocale(locale);
            return context.createConfigurationContext(configuration);
        }
        AppLayerMethod.switchLanguage(context, language);
        return context;
    }
}
