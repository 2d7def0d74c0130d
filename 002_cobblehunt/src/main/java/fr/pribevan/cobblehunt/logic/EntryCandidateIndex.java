/*
 * Builds and caches the spawn entries that could still match a situation, already prepared by
 * ConcreteMatcher. The cache key combines biome, position types, platform state and the
 * surrounding blocks. The biome pre-filter is remembered for the last biome only. Prepared lists
 * sit in a least-recently-used map that is bounded both by entry count and by a total work cost.
 */
package fr.pribevan.cobblehunt.logic;

import fr.pribevan.cobblehunt.data.model.SpawnEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Caches the prepared candidate entries for each situation class.
 */
final class EntryCandidateIndex {
    private static final int MAX_ENTRIES = 2_048;
    private static final int MAX_RETAINED_WORK = 1_000_000;

    private final List<SpawnEntry> entries;
    private final ConcreteMatcher matcher;
    /**
     * Access order makes iteration start at the least recently read key, and eviction removes that
     * key first.
     */
    private final Map<Key, List<ConcreteMatcher.StaticEntry>> candidates =
            new LinkedHashMap<>(16, .75F, true);
    private String lastBiome;
    private List<SpawnEntry> biomeEntries = List.of();
    private int retainedWork;

    EntryCandidateIndex(List<SpawnEntry> entries, ConcreteMatcher matcher) {
        this.entries = entries;
        this.matcher = matcher;
    }

    List<ConcreteMatcher.StaticEntry> forSituation(ConcreteSituation situation) {
        // On a platform every active position type can apply, so all of them join both the key and
        // the position test.
        Set<String> positions = situation.platform()
                ? situation.activePositionTypes()
                : Set.of(situation.positionType());
        Key key = new Key(situation.biome(), situation.positionType(),
                positions, situation.platform(), situation.baseBlock(),
                situation.platformFloorBlock(), situation.structure(), situation.fluid(),
                situation.nearbyBlocks());
        List<ConcreteMatcher.StaticEntry> cached = candidates.get(key);
        if (cached != null) return cached;

        List<ConcreteMatcher.StaticEntry> selected = new ArrayList<>();
        Map<String, ConcreteSituation> projections = new HashMap<>();
        if (situation.platform()) {
            for (String position : positions) {
                projections.put(position, situation.projectToPosition(position));
            }
        }
        if (!Objects.equals(lastBiome, situation.biome())) {
            // Rescan the entries for biome compatibility only when the biome changes.
            List<SpawnEntry> matchingBiome = new ArrayList<>();
            for (SpawnEntry entry : entries) {
                SearchWorkLimit.check();
                if (matcher.canMatchBiome(situation.biome(), entry)) matchingBiome.add(entry);
            }
            lastBiome = situation.biome();
            biomeEntries = List.copyOf(matchingBiome);
        }
        for (SpawnEntry entry : biomeEntries) {
            SearchWorkLimit.check();
            String position = matcher.projectionPosition(entry);
            // An entry stays when its projection position equals the situation's position, matches
            // it ignoring case, or is one of the active positions.
            boolean possiblePosition = position.equals(situation.positionType())
                    || position.equalsIgnoreCase(situation.positionType())
                    || positions.contains(position);
            // Projections are keyed by exact position text. A case-only match, or any non-platform
            // situation, is therefore prepared against the unprojected situation.
            ConcreteSituation projected = projections.getOrDefault(position, situation);
            if (!possiblePosition) continue;
            ConcreteMatcher.StaticEntry candidate = matcher.prepareStaticEntry(projected, entry);
            if (candidate != null) selected.add(candidate);
        }
        List<ConcreteMatcher.StaticEntry> result = List.copyOf(selected);
        int cost = retainedCost(result);
        // A list costing more than 1,000,000 is returned without caching, because it could never
        // fit the budget.
        if (cost > MAX_RETAINED_WORK) return result;
        // Least recently used lists are evicted until the new list fits. For example, with 999,900
        // retained and a cost of 200, the oldest lists go until at most 999,800 remain.
        while (!candidates.isEmpty()
                && (candidates.size() >= MAX_ENTRIES
                || retainedWork + cost > MAX_RETAINED_WORK)) {
            Key oldest = candidates.keySet().iterator().next();
            retainedWork -= retainedCost(candidates.remove(oldest));
        }
        candidates.put(key, result);
        retainedWork += cost;
        return result;
    }

    private static int retainedCost(List<ConcreteMatcher.StaticEntry> entries) {
        int cost = 0;
        for (ConcreteMatcher.StaticEntry entry : entries) {
            // An entry with 2 conditions and 1 anticondition costs 4.
            cost += 1 + entry.conditions().size() + entry.anticonditions().size();
        }
        return cost;
    }

    private record Key(String biome, String position, Set<String> positions, boolean platform,
                       String baseBlock, String platformFloorBlock, String structure, String fluid,
                       Set<String> nearbyBlocks) {}
}
