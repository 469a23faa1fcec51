/*
 * Pairs a display name with a language code and builds a fixed default list of fifteen choices.
 */
package com.quanofen.Models;

import java.util.ArrayList;

public class InterfaceLanguage {
    String name;
    String code;

    public InterfaceLanguage(String name, String code) {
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
     * Builds a new list on each call, so callers can reorder or edit it without affecting later
     * calls. Entries are added in the order of the add calls below, not the order they are
     * created: index 0 is English (US), 1 English (GB), 2 English (Australia), 4 the Hebrew entry,
     * and 14 Portuguese.
     */
    public static ArrayList<InterfaceLanguage> getDefaultList(){
        ArrayList<InterfaceLanguage> interfaceLanguageList = new ArrayList<>();

        // Codes follow a three-letter language, hyphen, three-letter region pattern, as in
        // "eng-USA".
        InterfaceLanguage englandUS = new InterfaceLanguage("English (US)", "eng-USA");
        InterfaceLanguage englandAustralia = new InterfaceLanguage("English (Australia)", "eng-AUS");
        InterfaceLanguage englandGB = new InterfaceLanguage("English (GB)", "eng-GBR");
        InterfaceLanguage englandIndia = new InterfaceLanguage("English (India)", "eng-IND");
        InterfaceLanguage hebrew = new InterfaceLanguage("עברית", "heb-ISR");
        InterfaceLanguage spanish = new InterfaceLanguage("Español", "esp-ESP");
        InterfaceLanguage russion = new InterfaceLanguage("Русский", "rus-RUS");
        InterfaceLanguage chinese = new InterfaceLanguage("中国", "cmn-CHN");
        InterfaceLanguage arabic = new InterfaceLanguage("العالم العربي", "ara-XWW");
        InterfaceLanguage germany = new InterfaceLanguage("Deutsch", "deu-DEU");
        InterfaceLanguage french = new InterfaceLanguage("Français", "fra-CAN");
        InterfaceLanguage italian = new InterfaceLanguage("Italiano", "ita-ITA");
        InterfaceLanguage japanese = new InterfaceLanguage("日本", "jan-JPN");
        InterfaceLanguage portuguese = new InterfaceLanguage("Português", "por-PRT");
        InterfaceLanguage greek = new InterfaceLanguage("Greece", "ell-GRC");




        // The add sequence alone sets the list order seen by callers; reordering these lines
        // reorders the list, and each of the fifteen entries is added exactly once.
        interfaceLanguageList.add(englandUS);
        interfaceLanguageList.add(englandGB);
        interfaceLanguageList.add(englandAustralia);
        interfaceLanguageList.add(englandIndia);
        interfaceLanguageList.add(hebrew);
        interfaceLanguageList.add(russion);
        interfaceLanguageList.add(french);
        interfaceLanguageList.add(japanese);
        interfaceLanguageList.add(greek);
        interfaceLanguageList.add(spanish);
        interfaceLanguageList.add(chinese);
        interfaceLanguageList.add(arabic);
        interfaceLanguageList.add(germany);
        interfaceLanguageList.add(italian);
        interfaceLanguageList.add(portuguese);

        return interfaceLanguageList;
    }
}
