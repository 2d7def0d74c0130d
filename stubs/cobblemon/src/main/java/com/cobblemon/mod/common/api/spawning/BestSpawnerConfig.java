// Stand-in for Cobblemon (com.cobblemon.mod.common), written from CobbleHunt's calls.
package com.cobblemon.mod.common.api.spawning;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cobblemon 1.8 bucket layout (config/cobblemon/spawning/best-spawner-config.json): one bucket
 * name to weight map per spawn method. A map given in the file replaces that default map.
 */
public class BestSpawnerConfig {
    private Map<String, Float> worldBuckets = buckets(94.05F, 5F, 0.5F, 0.2F, 0.25F);
    private Map<String, Float> fishingBuckets = buckets(83.25F, 11.25F, 4.125F, 1.375F, null);
    private Map<String, Float> pokeSnackBuckets = buckets(83.25F, 11.25F, 4.125F, 1.375F, null);
    private Map<String, Float> activatedHabitatBuckets = buckets(83.25F, 11.25F, 4.125F, 1.375F, null);

    public Map<String, Float> getWorldBuckets() { return orEmpty(worldBuckets); }
    public Map<String, Float> getFishingBuckets() { return orEmpty(fishingBuckets); }
    public Map<String, Float> getPokeSnackBuckets() { return orEmpty(pokeSnackBuckets); }
    public Map<String, Float> getActivatedHabitatBuckets() { return orEmpty(activatedHabitatBuckets); }

    private static Map<String, Float> buckets(float common, float uncommon, float rare, float ultraRare, Float boss) {
        Map<String, Float> out = new LinkedHashMap<>();
        out.put("common", common);
        out.put("uncommon", uncommon);
        out.put("rare", rare);
        out.put("ultra-rare", ultraRare);
        if (boss != null) out.put("boss", boss);
        return out;
    }

    private static Map<String, Float> orEmpty(Map<String, Float> map) { return map != null ? map : Map.of(); }
}
