/*
 * Decides which situations a search may use by excluding night, rain or thunder, and structures.
 * It can also drop one exclusion at a time or list the active ones with their display labels.
 */
package fr.pribevan.cobblehunt.logic;

import java.util.ArrayList;
import java.util.List;

/** Optional search exclusions: night, bad weather and structures. */
public record SearchConstraints(
    boolean excludeNight,
    boolean excludeBadWeather,
    boolean excludeStructures
) {
    /** Identifies one exclusion, with its display label. */
    public enum Kind {
        NIGHT("Nuit exclue"),
        BAD_WEATHER("Pluie et orage exclus"),
        STRUCTURES("Structures exclues");

        private final String label;

        Kind(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    public static SearchConstraints none() {
        return new SearchConstraints(false, false, false);
    }

    public boolean allows(ConcreteSituation situation) {
        // A null situation is never allowed.
        if (situation == null) return false;
        // floorMod keeps the tick in 0..23999 even for negative or multi-day times; for example,
        // 37000 becomes 13000, which counts as night.
        int tick = Math.floorMod(situation.timeTick(), 24000);
        // Night covers ticks 13000 through 22999, so tick 23000 is allowed again.
        if (excludeNight && tick >= 13000 && tick < 23000) return false;
        if (excludeBadWeather && (situation.raining() || situation.thundering())) return false;
        if (excludeStructures && situation.structure() != null) return false;
        return true;
    }

    /** Keeps every other exclusion while removing exactly one. */
    public SearchConstraints without(Kind kind) {
        return switch (kind) {
            case NIGHT -> new SearchConstraints(false, excludeBadWeather, excludeStructures);
            case BAD_WEATHER -> new SearchConstraints(excludeNight, false, excludeStructures);
            case STRUCTURES -> new SearchConstraints(excludeNight, excludeBadWeather, false);
        };
    }

    public List<Kind> activeKinds() {
        List<Kind> out = new ArrayList<>(3);
        if (excludeNight) out.add(Kind.NIGHT);
        if (excludeBadWeather) out.add(Kind.BAD_WEATHER);
        if (excludeStructures) out.add(Kind.STRUCTURES);
        // The order is always night, weather, structures, and the returned list is unmodifiable.
        return List.copyOf(out);
    }
}
