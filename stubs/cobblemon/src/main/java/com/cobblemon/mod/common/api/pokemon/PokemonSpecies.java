// Stand-in for Cobblemon (com.cobblemon.mod.common), written from CobbleHunt's calls.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.util.DataFiles;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.class_2960;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The species registry, from data/&lt;ns&gt;/species/**.json of the mods. Static here (real
 * Cobblemon's getter is an instance one; see gaps-external §0 item 5).
 */
public final class PokemonSpecies {
    private PokemonSpecies() {}

    public static Collection<Species> getSpecies() {
        Map<class_2960, Species> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> file : DataFiles.read("species").entrySet()) {
            if (!(file.getValue() instanceof JsonObject json)) continue;
            String key = file.getKey();
            try {
                int colon = key.indexOf(':'), fileStart = Math.max(colon, key.lastIndexOf('/')) + 1;
                class_2960 id = class_2960.method_60655(key.substring(0, colon), key.substring(fileStart));
                out.put(id, new Species(id, json));
            } catch (RuntimeException invalid) {
                DataFiles.LOGGER.warn("Skipping species {}: {}", key, invalid.toString());
            }
        }
        return List.copyOf(out.values());
    }
}
