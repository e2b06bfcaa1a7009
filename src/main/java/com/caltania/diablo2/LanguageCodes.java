package com.caltania.diablo2;

/**
 * Language code helpers: the supported iso639-1 set and the mapping from the game's
 * three-letter language codes.
 */
abstract class LanguageCodes {

    /** Language codes with shipped translations. */
    static final String[] SUPPORTED = {"de", "en", "fr", "es", "it"};

    /** iso639-1 code for a three-letter game language code; unknown → null. */
    static String toIso639(String buildCfgLanguage) {
        if (buildCfgLanguage == null) return null;
        switch (buildCfgLanguage) {
            case "deu": return "de";
            case "fra": return "fr";
            case "esp": return "es";
            case "ita": return "it";
            case "por": return "pt";
            case "rus": return "ru";
            case "jpn": return "ja";
            case "kor": return "ko";
            case "chi":
            // Both "chi" and "sin" map to the same code.
            case "sin": return "zh";
            case "pol": return "pl";
            case "eng": return "en";
            default: return null;
        }
    }

    private static boolean isSupported(String iso) {
        // The match is exact and case-sensitive. A null code never matches.
        for (String s : SUPPORTED) if (s.equals(iso)) return true;
        return false;
    }

    /**
     * Resolves the language: a supported {@code setCode} wins; otherwise the game
     * language code decides (English for anything but de/fr/es/it); otherwise a
     * supported phone language, else English.
     */
    static String resolveLanguage(String setCode, String buildCfgLanguage, String phoneLanguage) {
        // A null or unsupported code falls through to the next rule.
        if (isSupported(setCode)) return setCode;
        // Any non-null game code decides here, so the phone language is used only when the game
        // code is null.
        if (buildCfgLanguage != null) {
            switch (buildCfgLanguage) {
                case "fra": return "fr";
                case "esp": return "es";
                case "ita": return "it";
                case "deu": return "de";
                // Codes that toIso639 knows but that are unsupported here, such as "por", also end
                // up as English.
                default: return "en";
            }
        }
        return isSupported(phoneLanguage) ? phoneLanguage : "en";
    }
}
