/*
 * Stand-in for Minecraft's RecipeManager (intermediary class_1863), written from CobbleHunt's
 * calls: the recipes of a server's data packs, data/<ns>/recipe/**.json (also the pre-1.21
 * "recipes" folder), by id.
 */
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class class_1863 {
    private static final Logger LOG = LoggerFactory.getLogger("RecipeManager");
    private volatile Map<class_2960, JsonObject> recipes = Map.of();

    /** Host: replaces the recipes with every recipe file of the resource manager. */
    public void reload(class_3300 resources) {
        Map<class_2960, JsonObject> out = new LinkedHashMap<>();
        for (String folder : new String[] {"recipes", "recipe"}) {
            resources.method_14488(folder, id -> id.method_12832().endsWith(".json")).forEach((file, resource) -> {
                String path = file.method_12832();
                class_2960 id = class_2960.method_60655(file.method_12836(), path.substring(folder.length() + 1, path.length() - 5));
                try {
                    JsonElement json = resource.json();
                    if (json.isJsonObject()) out.put(id, json.getAsJsonObject());
                    else LOG.error("Parsing error loading recipe {}: not an object", id);
                } catch (Exception e) {
                    LOG.error("Parsing error loading recipe {}", id, e);
                }
            });
        }
        recipes = Collections.unmodifiableMap(out);
    }

    /** get(id): present when the recipe exists. */
    public Optional<JsonObject> method_8130(class_2960 id) { return Optional.ofNullable(recipes.get(id)); }

    /** Host: every recipe id. */
    public java.util.Set<class_2960> ids() { return recipes.keySet(); }
}
