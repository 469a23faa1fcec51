// Stand-in for Nuance SpeechKit's Language: an "eng-GBR" style code, turned into a Locale for android.speech.tts.
package com.nuance.speechkit;

import java.util.Locale;
import java.util.MissingResourceException;

public class Language {

    final String code;

    public Language(String code) {
        this.code = code;
    }

    Locale toLocale() {
        String[] parts = code.split("-");
        // Mandarin ("cmn") has no two-letter code of its own; Android voices file it under Chinese.
        String language = parts[0].equals("cmn") ? "zho" : parts[0];
        return new Locale(twoLetters(language, Locale.getISOLanguages(), true, language),
                twoLetters(parts[1], Locale.getISOCountries(), false, ""));
    }

    private static String twoLetters(String threeLetters, String[] codes, boolean language, String unknown) {
        for (String c : codes) {
            try {
                Locale l = language ? new Locale(c) : new Locale("", c);
                if (threeLetters.equalsIgnoreCase(language ? l.getISO3Language() : l.getISO3Country())) {
                    return c;
                }
            } catch (MissingResourceException ignored) {
            }
        }
        return unknown;
    }
}
