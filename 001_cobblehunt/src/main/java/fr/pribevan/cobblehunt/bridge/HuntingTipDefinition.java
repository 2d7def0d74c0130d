/*
 * Holds one hunting tip as plain deserialized data: lists of species, methods, biomes, structures
 * and position types, optional Y bounds, and text keyed by locale, from which localizedText picks
 * the string to show.
 */
package fr.pribevan.cobblehunt.bridge;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class HuntingTipDefinition {
    public List<String> species = Collections.emptyList();
    public List<String> methods = Collections.emptyList();
    public List<String> biomes = Collections.emptyList();
    public List<String> structures = Collections.emptyList();
    public List<String> positionTypes = Collections.emptyList();
    public Integer minY;
    public Integer maxY;
    public Map<String, String> text = Collections.emptyMap();

    /**
     * Tries the preferred locale (fr_fr when french, otherwise en_us), then en_us, then default,
     * then the first non-blank value in map order, trimming each; for example, french with a blank
     * fr_fr and en_us " Hi " gives "Hi", and a null, empty or all-blank map gives "".
     */
    public String localizedText(boolean french) {
        if (text == null || text.isEmpty()) return "";
        String preferred = french ? text.get("fr_fr") : text.get("en_us");
        if (preferred != null && !preferred.isBlank()) return preferred.trim();
        String english = text.get("en_us");
        if (english != null && !english.isBlank()) return english.trim();
        String fallback = text.get("default");
        if (fallback != null && !fallback.isBlank()) return fallback.trim();
        return text.values().stream().filter(value -> value != null && !value.isBlank())
                .map(String::trim).findFirst().orElse("");
    }
}
