/*
 * Resolves the app's language code from shared preferences and applies it as the locale.
 * getLanguage reads the stored code, or stores the current default language the first time.
 * updateResources turns that code into the JVM default locale and returns a new context configured
 * with it. setNewLocale, and setLocale which only forwards to it, copies that configuration back
 * into the given context's own resources.
 */
package pl.com.norveno.android.libs.commons.language;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import pl.com.norveno.android.libs.commons.R;

public class LocaleManager {

    public static final String PROJECT_LANGUAGE_KEY = "language_key";

    /**
     * The given context is not changed; only the returned context carries the new locale, so
     * callers that wrap a base context must use the return value.
     */
    public static Context updateResources(final Context context) {
        final String language = getLanguage(context);

        // The stored value is used only as a language code, so "pl" yields a locale with no
        // country part.
        final Locale locale = new Locale(language);
        // Changing the default also changes what Locale.getDefault returns later, including in
        // getLanguage's first-run branch.
        Locale.setDefault(locale);

        final Resources res = context.getResources();
        // A copy of the current configuration keeps every setting except the locale.
        final Configuration configuration = new Configuration(res.getConfiguration());
        configuration.setLocale(locale);

        return context.createConfigurationContext(configuration);
    }

    public static void setLocale(final Context context) {
        setNewLocale(context);
    }

    /**
     * The configuration of the context returned by updateResources is applied to the given
     * context's resources.
     */
    public static void setNewLocale(final Context context) {
        final Context updated = updateResources(context);
        final Resources res = context.getResources();
        res.updateConfiguration(updated.getResources().getConfiguration(), res.getDisplayMetrics());
    }

    //Get project language
    public static String getLanguage(final Context context) {
        //Taking language from preferences
        //If projectLanguage doesn't exist in preferences - store the device language and return this
        SharedPreferences mPref = context.getSharedPreferences(context.getString(R.string.prefs), Context.MODE_PRIVATE);

        String projectLanguage = "";
        if (mPref.contains(PROJECT_LANGUAGE_KEY)) {
            projectLanguage = mPref.getString(PROJECT_LANGUAGE_KEY, context.getString(R.string.default_language));
        } else {
            final SharedPreferences.Editor editor = mPref.edit();
            // The code is stored on the first call only; a device whose default is "de" stores
            // "de", and later calls keep returning "de" even after the device language changes.
            editor.putString(PROJECT_LANGUAGE_KEY, Locale.getDefault().getLanguage());
            editor.apply();
            projectLanguage = Locale.getDefault().getLanguage();
        }

        return projectLanguage;
    }

}
