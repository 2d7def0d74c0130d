// Stand-in for Cobblemon (com.cobblemon.mod.common), written from CobbleHunt's calls.
package com.cobblemon.mod.common.api.fishing;

import com.cobblemon.mod.common.util.DataFiles;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The bait registry, built from data/&lt;ns&gt;/spawn_bait_effects/**.json of the mods:
 * {"item":"minecraft:sugar","effects":[{"type":"cobblemon:typing","subcategory":"electric","chance":1,"value":10}]}.
 * A later file for the same item replaces the earlier one.
 */
public final class SpawnBaitEffects {
    /**
     * Built on the first lookup and then kept for good: unlike Cobblemon, whose bait effects are
     * reloaded with the data packs, changes to the files are not seen afterwards.
     */
    private static volatile Map<String, List<SpawnBait.Effect>> byItem;

    private SpawnBaitEffects() {}

    public static List<SpawnBait.Effect> getEffectsFromItemStack(class_1799 stack) {
        String item = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        return index().getOrDefault(item, List.of());
    }

    private static Map<String, List<SpawnBait.Effect>> index() {
        Map<String, List<SpawnBait.Effect>> map = byItem;
        if (map != null) return map;
        map = new HashMap<>();
        for (Map.Entry<String, JsonElement> file : DataFiles.read("spawn_bait_effects").entrySet()) {
            if (!(file.getValue() instanceof JsonObject json) || !(json.get("item") instanceof JsonElement item)
                    || !item.isJsonPrimitive()) continue;
            String id = item.getAsString().trim().toLowerCase(Locale.ROOT);
            List<SpawnBait.Effect> effects = new ArrayList<>();
            if (json.get("effects") != null && json.get("effects").isJsonArray()) {
                for (JsonElement element : json.getAsJsonArray("effects")) {
                    if (!(element instanceof JsonObject effect)) continue;
                    class_2960 type = identifier(effect.get("type"));
                    if (type == null) continue;
                    effects.add(new SpawnBait.Effect(type, identifier(effect.get("subcategory")),
                            number(effect.get("chance"), 1.0), number(effect.get("value"), 0.0)));
                }
            }
            map.put(id.indexOf(':') >= 0 ? id : "minecraft:" + id, List.copyOf(effects));
        }
        byItem = map;
        return map;
    }

    private static class_2960 identifier(JsonElement element) {
        return element != null && element.isJsonPrimitive() ? class_2960.method_12829(element.getAsString().trim()) : null;
    }

    private static double number(JsonElement element, double fallback) {
        try {
            return element != null && element.isJsonPrimitive() ? element.getAsDouble() : fallback;
        } catch (NumberFormatException notNumber) {
            return fallback;
        }
    }
}
