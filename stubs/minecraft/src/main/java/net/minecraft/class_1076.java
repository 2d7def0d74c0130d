/* Stand-in for Minecraft's LanguageManager (class_1076), written from CobbleHunt's calls. */
package net.minecraft;

public class class_1076 {
    private volatile String language = "en_us";

    /** getLanguage */
    public String method_4669() { return language; }

    /** Host side: selects the language code (e.g. "fr_fr"), as the options screen would. */
    public void setLanguage(String code) { language = code; }
}
