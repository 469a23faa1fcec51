package com.quanofen.Helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the interface language to a context. The language is kept under "InterfaceLang" in the
 * "Settings" preferences (where InterfaceLanguageDialog saves the user's pick), as a speech tag
 * such as "heb-ISR" or a two-letter code such as "en".
 */
public class LocaleHelper {
    /**
     * Same file and key that onAttach reads and setLocale writes; mode 0 is Context.MODE_PRIVATE.
     */
    private static final String SELECTED_LANGUAGE = "InterfaceLang";

    /**
     * Applies the kept language, or defaultLanguage when none is kept yet.
     */
    public static Context onAttach(Context context, String defaultLanguage) {
        String language = context.getSharedPreferences("Settings", 0).getString(SELECTED_LANGUAGE, defaultLanguage);
        return setLocale(context, language);
    }

    public static Context setLocale(Context context, String language) {
        // commit() writes synchronously, so the value is stored before the configuration changes.
        // onAttach also stores its default here, so later reads find a value.
        context.getSharedPreferences("Settings", 0).edit().putString(SELECTED_LANGUAGE, language).commit();
        // Only the language part reaches the Locale, for example "heb-ISR" becomes new
        // Locale("iw"), so no region is set.
        Locale locale = new Locale(getResourceLanguage(language));
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // A copy of the current configuration, so only the locale differs.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;
    }

    /**
     * Speech tags map to the interface's resource languages ("eng-GBR" to "en", "heb-ISR" to "iw");
     * unknown tags give "en". Two-letter codes pass through.
     */
    static String getResourceLanguage(String language) {
        if (language.length() <= 2) return language;
        // Only the first three letters count: "eng-GBR", "eng" and "spa-ESP" all end in the
        // default.
        switch (language.substring(0, 3)) {
            case "heb":
                return "iw";
            case "fra":
                return "fr";
            case "deu":
                return "de";
            case "rus":
                return "ru";
            case "jpn":
            case "jan":
                return "ja";
            case "ell":
                return "el";
            default:
                return "en";
        }
    }
}
