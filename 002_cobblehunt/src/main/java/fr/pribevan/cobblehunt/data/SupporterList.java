package fr.pribevan.cobblehunt.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * liste des soutiens affichée dans l'onglet Support.
 * Accepted shapes: ["a", "b"], {"supporters": [...]}, and array items given as {"name": "a"}.
 * Names are trimmed, blanks skipped, duplicates dropped, file order kept.
 */
public final class SupporterList {

    private SupporterList() {}

    /** Malformed JSON throws; the screen catches it and shows no list. */
    public static List<String> parse(Reader reader) {
        JsonElement root = JsonParser.parseReader(reader);
        if (root.isJsonObject()) root = root.getAsJsonObject().get("supporters");
        Set<String> names = new LinkedHashSet<>();
        if (root == null || !root.isJsonArray()) return List.of();
        for (JsonElement item : root.getAsJsonArray()) {
            if (item.isJsonObject()) item = item.getAsJsonObject().get("name");
            if (item == null || !item.isJsonPrimitive()) continue;
            String name = item.getAsString().trim();
            if (!name.isEmpty()) names.add(name);
        }
        return List.copyOf(names);
    }
}
