/*
 * Restricts a search to one biome and dimension, normalizing both names and keeping the build
 * ceiling above the surface.
 */
package fr.pribevan.cobblehunt.logic;

import java.util.Locale;

/** Biome, dimension and height bounds a search is restricted to. */
public record SearchLocation(
    String biome,
    String dimension,
    int surfaceY,
    int maxBuildY
) {
    public SearchLocation(String biome, String dimension, int surfaceY) {
        this(biome, dimension, surfaceY, 320);
    }

    public SearchLocation {
        biome = normalize(biome);
        dimension = normalize(dimension);
        // Keeps maxBuildY above surfaceY; for example, surfaceY 320 with the default ceiling 320
        // yields 321.
        maxBuildY = Math.max(surfaceY + 1, maxBuildY);
    }

    public boolean matches(ConcreteSituation situation) {
        return situation != null
            && biome.equalsIgnoreCase(situation.biome())
            && dimension.equalsIgnoreCase(situation.dimension());
    }

    private static String normalize(String value) {
        // A null name becomes an empty string rather than failing later in matches.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
