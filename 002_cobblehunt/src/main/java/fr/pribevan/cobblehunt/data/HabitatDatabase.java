/*
 * Groups habitat spawn entries from many pools under a species key, recording for each entry the
 * pool id, name and type it came from. Both add and getForSpecies derive the key the same way, so
 * a query matches only entries stored under the same first word. Reads return immutable copies,
 * and replaceWith copies another instance's index under one lock at a time.
 */
package fr.pribevan.cobblehunt.data;

import fr.pribevan.cobblehunt.data.model.HabitatPoolFile;
import fr.pribevan.cobblehunt.data.model.HabitatSpawnEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * index des spawns d'habitat par espèce.
 */
public final class HabitatDatabase {

    private final Map<String, List<Occurrence>> bySpecies = new HashMap<>();
    private int poolCount;

    public record Occurrence(String poolId, String nameKey, String type,
                             HabitatSpawnEntry spawn) {}

    public synchronized void add(String poolId, HabitatPoolFile pool) {
        if (pool == null || pool.spawns == null) {
            return;
        }
        // Counts every pool with a non-null spawn list, even if all of its entries are then
        // skipped.
        poolCount++;
        for (HabitatSpawnEntry spawn : pool.spawns) {
            if (spawn == null || spawn.species == null || spawn.species.isBlank()) {
                continue;
            }
            // The key is the first whitespace-separated word, lowercased. For example, "  Pikachu
            // shiny=yes" becomes "pikachu".
            String species = spawn.species.trim()
                    .split("\\s+", 2)[0]
                    .toLowerCase(Locale.ROOT);
            bySpecies.computeIfAbsent(species, ignored -> new ArrayList<>())
                    .add(new Occurrence(poolId, pool.name, pool.type, spawn));
        }
    }

    public synchronized List<Occurrence> getForSpecies(String displayKey) {
        if (displayKey == null || displayKey.isBlank()) {
            return List.of();
        }
        String species = displayKey.trim()
                .split("\\s+", 2)[0]
                .toLowerCase(Locale.ROOT);
        return List.copyOf(bySpecies.getOrDefault(species, Collections.emptyList()));
    }

    public synchronized int getPoolCount() {
        return poolCount;
    }

    public void replaceWith(HabitatDatabase other) {
        Map<String, List<Occurrence>> replacement = new HashMap<>();
        int pools;
        synchronized (other) {
            // Copies each list while holding the other instance's lock, so the rebuild below can
            // run without it. The rebuilt lists are mutable again so that later add calls can
            // append to them.
            other.bySpecies.forEach((key, value) -> replacement.put(key, List.copyOf(value)));
            pools = other.poolCount;
        }
        synchronized (this) {
            bySpecies.clear();
            replacement.forEach((key, value) -> bySpecies.put(key, new ArrayList<>(value)));
            poolCount = pools;
        }
    }
}
