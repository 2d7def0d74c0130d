// Stand-in for Cobblemon (com.cobblemon.mod.common), written from CobbleHunt's calls.
package com.cobblemon.mod.common.api.spawning;

import com.cobblemon.mod.common.api.spawning.rules.SpawnRule;
import com.cobblemon.mod.common.util.DataFiles;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.class_2960;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CobblemonSpawnRules {
    public static final CobblemonSpawnRules INSTANCE = new CobblemonSpawnRules();

    private CobblemonSpawnRules() {}

    /** Every data/&lt;ns&gt;/spawn_rules/**.json object of the mods, keyed ns:path. */
    public Map<class_2960, SpawnRule> getRules() {
        // Rebuilt from the files on every call, unlike Cobblemon, which keeps its loaded rules
        // between calls.
        Map<class_2960, SpawnRule> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : DataFiles.read("spawn_rules").entrySet()) {
            if (!(entry.getValue() instanceof JsonObject json)) continue;
            JsonElement enabled = json.get("enabled");
            int colon = entry.getKey().indexOf(':');
            try {
                class_2960 id = class_2960.method_60655(entry.getKey().substring(0, colon), entry.getKey().substring(colon + 1));
                out.put(id, new SpawnRule(enabled == null || !enabled.isJsonPrimitive() || enabled.getAsBoolean()));
            } catch (RuntimeException invalid) {
                DataFiles.LOGGER.warn("Skipping spawn rule {}: {}", entry.getKey(), invalid.toString());
            }
        }
        return out;
    }
}
