/*
 * Pairs a display name with a language code and builds a fixed default list of fifteen choices,
 * separate from InterfaceLanguage's list though built the same way.
 */
package com.quanofen.Models;

import java.util.ArrayList;

public class STTLanguage {
    String name;
    String code;

    public STTLanguage(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Returns a fresh list on each call. The add order sets the index: 0 English (US), 1 English
     * (GB), 2 English (Australia), 3 English (India), 4 Hebrew, ending with Portuguese at 14.
     */
    public static ArrayList<STTLanguage> getDefaultList() {
        ArrayList<STTLanguage> sttLanguageList = new ArrayList<>();

        STTLanguage englandUS = new STTLanguage("English (US)", "eng-USA");
        STTLanguage englandAustralia = new STTLanguage("English (Australia)", "eng-AUS");
        STTLanguage englandGB = new STTLanguage("English (GB)", "eng-GBR");
        STTLanguage englandIndia = new STTLanguage("English (India)", "eng-IND");
        STTLanguage hebrew = new STTLanguage("עברית", "heb-ISR");
        // Some codes differ from InterfaceLanguage's defaults, as here for Spanish and below for
        // Japanese, so code lookups must use the list for the matching purpose.
        STTLanguage spanish = new STTLanguage("Español", "spa-ESP");
        STTLanguage russion = new STTLanguage("Русский", "rus-RUS");
        STTLanguage chinese = new STTLanguage("中国", "cmn-CHN");
        STTLanguage arabic = new STTLanguage("العالم العربي", "ara-XWW");
        STTLanguage germany = new STTLanguage("Deutsch", "deu-DEU");
        STTLanguage french = new STTLanguage("Français", "fra-CAN");
        STTLanguage italian = new STTLanguage("Italiano", "ita-ITA");
        STTLanguage japanese = new STTLanguage("日本", "jpn-JPN");
        STTLanguage portuguese = new STTLanguage("Português", "por-PRT");
        STTLanguage greek = new STTLanguage("Greece", "ell-GRC");

        // Each of the fifteen entries created above is added exactly once.
        sttLanguageList.add(englandUS);
        sttLanguageList.add(englandGB);
        sttLanguageList.add(englandAustralia);
        sttLanguageList.add(englandIndia);
        sttLanguageList.add(hebrew);
        sttLanguageList.add(russion);
        sttLanguageList.add(french);
        sttLanguageList.add(japanese);
        sttLanguageList.add(greek);
        sttLanguageList.add(spanish);
        sttLanguageList.add(chinese);
        sttLanguageList.add(arabic);
        sttLanguageList.add(germany);
        sttLanguageList.add(italian);
        sttLanguageList.add(portuguese);

        return sttLanguageList;
    }
}
