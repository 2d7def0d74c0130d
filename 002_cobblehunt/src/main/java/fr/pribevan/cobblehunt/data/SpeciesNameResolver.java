package fr.pribevan.cobblehunt.data;

import fr.pribevan.cobblehunt.client.CobbleHuntClient;
import fr.pribevan.cobblehunt.client.gui.ContextDisplayFormatter;
import fr.pribevan.cobblehunt.data.model.SpeciesFile;
import net.minecraft.class_1074;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * nom affiché d'une espèce à partir de sa clé d'affichage ("pikachu", "vulpix alolan",
 * "mymod:foo"). Order: Cobblemon lang key "<ns>.species.<name>.name", then the species file's
 * name, then a label built from the id. The variant follows in brackets: "Vulpix (Alolan)".
 */
public final class SpeciesNameResolver {

    private static volatile boolean preferFrench = false;
    /** Cache par langue : vidé à chaque changement de langue (appelé avant chaque ouverture). */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    private SpeciesNameResolver() {}

    public static boolean isPreferFrench() { return preferFrench; }

    public static void setPreferFrench(boolean french) {
        preferFrench = french;
        CACHE.clear();
    }

    public static String getDisplayName(String displayKey) {
        if (displayKey == null || displayKey.isBlank()) return "";
        return CACHE.computeIfAbsent(displayKey.trim().toLowerCase(Locale.ROOT), SpeciesNameResolver::resolve);
    }

    /** Insensible à la casse et aux accents ; cherche dans le nom affiché et dans la clé brute. */
    public static boolean matchesSearch(String key, String query) {
        if (key == null || query == null) return false;
        String wanted = fold(query.trim());
        return fold(getDisplayName(key)).contains(wanted) || fold(key).contains(wanted);
    }

    private static String resolve(String key) {
        String[] parts = key.split("\\s+", 2);
        String species = parts[0];
        int colon = species.indexOf(':');
        String namespace = colon > 0 ? species.substring(0, colon) : "cobblemon";
        String path = colon >= 0 ? species.substring(colon + 1) : species;
        String name = null;
        String langKey = namespace + ".species." + path + ".name";
        try { if (class_1074.method_4663(langKey)) name = class_1074.method_4662(langKey); } catch (Exception ignored) {}
        if (name == null || name.isBlank()) {
            SpeciesFile file = CobbleHuntClient.SPECIES_DB.get(species);
            name = file != null && file.name != null && !file.name.isBlank() ? file.name : ContextDisplayFormatter.idToLabel(path);
        }
        if (parts.length < 2 || parts[1].isBlank()) return name;
        // "form=alola region_x" → "Alola, Region x": for key=value tokens only the value is shown.
        List<String> variant = new ArrayList<>();
        for (String token : parts[1].trim().split("\\s+")) {
            String value = token.substring(token.indexOf('=') + 1);
            if (!value.isBlank()) variant.add(ContextDisplayFormatter.idToLabel(value));
        }
        return variant.isEmpty() ? name : name + " (" + String.join(", ", variant) + ")";
    }

    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
