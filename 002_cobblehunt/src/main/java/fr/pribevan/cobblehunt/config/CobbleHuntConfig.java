package fr.pribevan.cobblehunt.config;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * General settings from cobblehunt.json. Read by optimizer threads, so the values are published
 * as one immutable snapshot through a volatile field.
 */
public final class CobbleHuntConfig {
    private static final String FILE_NAME = "cobblehunt.json";
    private static volatile Values values = Values.of(new Data());

    private CobbleHuntConfig() {}

    public static void load(Path configDir) {
        values = Values.of(ConfigFiles.load(configDir.resolve(FILE_NAME), Data.class, Data::new));
    }

    public static boolean isKeybindEnabled() {
        return values.keybindEnabled();
    }

    public static int getTopNBestStrategies() {
        return values.topNBestStrategies();
    }

    public static int getMaxSituations() {
        return values.maxSituations();
    }

    public static int getMaxConcreteBiomes() {
        return values.maxConcreteBiomes();
    }

    /** Lower-case biome ids or bare namespaces, without '#'. Sorted, so its hash is stable. */
    public static Set<String> getExcludedBiomes() {
        return values.excludedBiomes();
    }

    /** File layout; field initialisers are the defaults. */
    private static final class Data {
        boolean keybindEnabled = true;
        /** Setups shown per search. */
        int topNBestStrategies = 5;
        /** Situation budget of the first, sampled pass (SearchBudget floors it at 8). */
        int maxSituations = 40;
        /** Per-branch biome-group cap; only matters above the situation budget. */
        int maxConcreteBiomes = 24;
        List<String> excludedBiomes = List.of();
    }

    private record Values(boolean keybindEnabled, int topNBestStrategies, int maxSituations,
                          int maxConcreteBiomes, Set<String> excludedBiomes) {
        static Values of(Data data) {
            // Entries are matched as written by the callers: trimmed, lower-case, no leading '#'.
            Set<String> excluded = new TreeSet<>();
            if (data.excludedBiomes != null) {
                data.excludedBiomes.stream().filter(Objects::nonNull)
                        .map(id -> id.trim().toLowerCase(Locale.ROOT))
                        .map(id -> id.startsWith("#") ? id.substring(1) : id)
                        .filter(id -> !id.isBlank())
                        .forEach(excluded::add);
            }
            return new Values(data.keybindEnabled, Math.max(1, data.topNBestStrategies),
                    Math.max(1, data.maxSituations), Math.max(1, data.maxConcreteBiomes),
                    Collections.unmodifiableSet(excluded));
        }
    }
}
