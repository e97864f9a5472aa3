package plugin.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the app's preference wrappers. Every subclass reads and writes the app's default
 * shared preferences file, so keys must differ between subclasses.
 */
public class SharedPreferencesModule {
    private final SharedPreferences sharedPreferences;

    /**
     * The context is used as given and not through getApplicationContext(), because
     * Application.attachBaseContext builds one before the application context exists.
     */
    public SharedPreferencesModule(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /*== WRITE =================================================================================*/

    public void setValue(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    public void setValue(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public void setValue(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * The array is kept as one JSON array string, so its order and its null entries survive.
     * A null array removes the key.
     */
    public void setValues(String key, String[] values) {
        if (values == null) {
            sharedPreferences.edit().remove(key).apply();
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (String value : values) {
            jsonArray.put(value == null ? JSONObject.NULL : value);
        }
        sharedPreferences.edit().putString(key, jsonArray.toString()).apply();
    }

    /*== READ ==================================================================================*/

    /**
     * Returns "" when the key was never written.
     */
    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    /**
     * Never null: a key never written, or a value that is not a stored array, gives an empty
     * array. Entries written as null come back as null.
     */
    public String[] getStrings(String key) {
        String stored = sharedPreferences.getString(key, null);
        if (stored == null || stored.isEmpty()) {
            return new String[0];
        }
        try {
            JSONArray jsonArray = new JSONArray(stored);
            String[] values = new String[jsonArray.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = jsonArray.isNull(i) ? null : jsonArray.getString(i);
            }
            return values;
        } catch (JSONException e) {
            e.printStackTrace();
            return new String[0];
        }
    }

    /**
     * Returns 0 when the key was never written.
     */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    /**
     * Returns false when the key was never written.
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }
}
