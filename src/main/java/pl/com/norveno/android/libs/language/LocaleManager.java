/*
 * Applies a language stored in the app's private preferences to Android resources. updateResources
 * reads the code through getLanguage, makes it the JVM default locale and returns a context built
 * from a copy of the current configuration carrying that locale. setNewLocale and setLocale also
 * write that configuration into the given context's own resources. On the first call with nothing
 * stored, the current default language is saved, so later calls keep using it.
 */
package pl.com.norveno.android.libs.language;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import pl.com.norveno.android.libs.commons.R;

public class LocaleManager {

    public static final String PROJECT_LANGUAGE_KEY = "language_key";

    public static Context updateResources(Context context) {
        Locale newLocal = new Locale(getLanguage(context));
        Locale.setDefault(newLocal);

        Resources resources = context.getResources();

        Configuration configuration = new Configuration(resources.getConfiguration());

        configuration.setLocale(newLocal);

        return context.createConfigurationContext(configuration);
    }

    public static void setLocale(Context context) {
        setNewLocale(context);
    }

    private static String getLanguage(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.prefs), Context.MODE_PRIVATE);

        if (sharedPreferences.contains(PROJECT_LANGUAGE_KEY)) {
            return sharedPreferences.getString(PROJECT_LANGUAGE_KEY, context.getString(R.string.default_language));
        }

        // Brak zapisanego jezyka - zapamietujemy jezyk systemowy
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // This runs before any locale change in the same call, because updateResources calls
        // getLanguage before Locale.setDefault, so the first saved value is the default in effect
        // at that moment.
        editor.putString(PROJECT_LANGUAGE_KEY, Locale.getDefault().getLanguage());
        editor.apply();

        return Locale.getDefault().getLanguage();
    }

    /**
     * Applies the configuration of the context from updateResources to the given context's
     * resources.
     */
    public static void setNewLocale(Context context) {
        Context updated = updateResources(context);
        Resources resources = context.getResources();
        resources.updateConfiguration(updated.getResources().getConfiguration(), resources.getDisplayMetrics());
    }
}
