/*
 * Immutable snapshot of one spawn observation: environment, weather, coordinates and light, plus
 * platform data used to derive the other position types a platform covers. The compact constructor
 * copies collections immutably, defaults the sets to the current position type and biome, clamps
 * the fluid column depth and orders the Y range. The shorter constructors fill the extra fields
 * with defaults. projectToPosition() builds the situation for another active position type with
 * shifted Y and adjusted base block and depth, and positionMultiplicity() counts how many
 * positions of a type the platform represents.
 */
package fr.pribevan.cobblehunt.logic;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Situation concrète de spawn : environnement, météo, position et, pour une plateforme, les types de
 * position qu'elle couvre.
 */
public record ConcreteSituation(
        String biome,
        String dimension,
        String timeLabel,
        int timeTick,
        boolean raining,
        boolean thundering,
        String positionType,
        int y,
        boolean canSeeSky,
        int skyLight,
        int light,
        String baseBlock,
        Set<String> nearbyBlocks,
        String fluid,
        boolean fluidSource,
        int x,
        int z,
        int height,
        int depth,
        Set<String> markers,
        Integer moonPhase,
        String structure,
        boolean slimeChunk,
        boolean platform,
        boolean yConstrained,
        String platformFloorBlock,
        int fluidColumnDepth,
        Set<String> activePositionTypes,
        int minY,
        int maxY,
        Set<String> equivalentBiomes,
        List<String> equivalentFloorBlocks
) {
    public ConcreteSituation {
        // Set.copyOf rejects null elements, so callers must not pass any.
        nearbyBlocks = nearbyBlocks != null ? Set.copyOf(nearbyBlocks) : Collections.emptySet();
        markers = markers != null ? Set.copyOf(markers) : Collections.emptySet();
        // With no active types given, the only active type is positionType, which must then be
        // non-null for Set.of.
        activePositionTypes = activePositionTypes == null || activePositionTypes.isEmpty()
                ? Set.of(positionType) : Set.copyOf(activePositionTypes);
        // A negative fluid column depth becomes 0.
        fluidColumnDepth = Math.max(0, fluidColumnDepth);
        // A reversed range is swapped: minY 70 and maxY 60 become 60..70.
        if (minY > maxY) {
            int previousMin = minY;
            minY = maxY;
            maxY = previousMin;
        }
        // Defaults to the situation's own biome, which must then be non-null.
        equivalentBiomes = equivalentBiomes == null || equivalentBiomes.isEmpty()
                ? Set.of(biome) : Set.copyOf(equivalentBiomes);
        equivalentFloorBlocks = equivalentFloorBlocks == null ? List.of() : List.copyOf(equivalentFloorBlocks);
    }

    /** Sans blocs de sol équivalents. */
    public ConcreteSituation(
            String biome,
            String dimension,
            String timeLabel,
            int timeTick,
            boolean raining,
            boolean thundering,
            String positionType,
            int y,
            boolean canSeeSky,
            int skyLight,
            int light,
            String baseBlock,
            Set<String> nearbyBlocks,
            String fluid,
            boolean fluidSource,
            int x,
            int z,
            int height,
            int depth,
            Set<String> markers,
            Integer moonPhase,
            String structure,
            boolean slimeChunk,
            boolean platform,
            boolean yConstrained,
            String platformFloorBlock,
            int fluidColumnDepth,
            Set<String> activePositionTypes,
            int minY,
            int maxY,
            Set<String> equivalentBiomes
    ) {
        // Same as the canonical form with no equivalent floor blocks.
        this(biome, dimension, timeLabel, timeTick, raining, thundering, positionType, y, canSeeSky,
                skyLight, light, baseBlock, nearbyBlocks, fluid, fluidSource, x, z, height, depth,
                markers, moonPhase, structure, slimeChunk, platform, yConstrained, platformFloorBlock,
                fluidColumnDepth, activePositionTypes, minY, maxY, equivalentBiomes, List.of());
    }

    /** Situation ponctuelle : plage Y réduite à y, seuls le type de position et le biome courants. */
    public ConcreteSituation(
            String biome,
            String dimension,
            String timeLabel,
            int timeTick,
            boolean raining,
            boolean thundering,
            String positionType,
            int y,
            boolean canSeeSky,
            int skyLight,
            int light,
            String baseBlock,
            Set<String> nearbyBlocks,
            String fluid,
            boolean fluidSource,
            int x,
            int z,
            int height,
            int depth,
            Set<String> markers,
            Integer moonPhase,
            String structure,
            boolean slimeChunk,
            boolean platform
    ) {
        // Fills the extra fields: Y constrained, floor block equal to the base block only for a
        // platform, fluid depth 0, and singleton active type and biome sets.
        this(biome, dimension, timeLabel, timeTick, raining, thundering, positionType, y, canSeeSky,
                skyLight, light, baseBlock, nearbyBlocks, fluid, fluidSource, x, z, height, depth,
                markers, moonPhase, structure, slimeChunk, platform, true,
                platform ? baseBlock : null, 0, Set.of(positionType), y, y, Set.of(biome));
    }

    /** Vrai pour une plateforme placée sur un type de position aquatique. */
    public boolean aquaticPlatform() {
        // Only these four position types count as aquatic, and only for a platform.
        return platform && ("surface".equals(positionType)
                || "submerged".equals(positionType)
                || "seafloor".equals(positionType)
                || "lavafloor".equals(positionType));
    }

    /** Copie avec d'autres biomes équivalents. */
    public ConcreteSituation withEquivalentBiomes(Set<String> biomes) {
        // A null or empty set falls back to the own biome through the compact constructor.
        return new ConcreteSituation(
                biome, dimension, timeLabel, timeTick, raining, thundering, positionType, y,
                canSeeSky, skyLight, light, baseBlock, nearbyBlocks, fluid, fluidSource, x, z,
                height, depth, markers, moonPhase, structure, slimeChunk, platform, yConstrained,
                platformFloorBlock, fluidColumnDepth, activePositionTypes, minY, maxY, biomes,
                equivalentFloorBlocks);
    }

    /** Copie avec d'autres blocs de sol équivalents. */
    public ConcreteSituation withEquivalentFloorBlocks(Collection<String> blocks) {
        // blocks must be a non-null collection without null items, as List.copyOf requires.
        return new ConcreteSituation(
                biome, dimension, timeLabel, timeTick, raining, thundering, positionType, y,
                canSeeSky, skyLight, light, baseBlock, nearbyBlocks, fluid, fluidSource, x, z,
                height, depth, markers, moonPhase, structure, slimeChunk, platform, yConstrained,
                platformFloorBlock, fluidColumnDepth, activePositionTypes, minY, maxY,
                equivalentBiomes, List.copyOf(blocks));
    }

    /** Nombre de positions de ce type couvertes par la plateforme ; 0 si le type n'est pas actif. */
    public int positionMultiplicity(String type) {
        // Non-platforms always give 0. For "submerged", a fluid column of 6 gives 4, and 2 or less
        // gives 1; every other active type gives 1.
        if (!platform || !activePositionTypes.contains(type)) return 0;
        return switch (type) {
            case "submerged" -> Math.max(1, fluidColumnDepth - 2);
            default -> 1;
        };
    }

    /**
     * Projette l'observation courante sur un autre type de position actif de la plateforme ; null si
     * ce type n'est pas couvert.
     */
    public ConcreteSituation projectToPosition(String type) {
        // Null for a non-platform or inactive type; the current type returns this object
        // unchanged.
        if (!platform || !activePositionTypes.contains(type)) return null;
        if (type.equals(positionType)) return this;
        // Any fluid other than lava, including none, is treated as water.
        boolean water = !"minecraft:lava".equals(fluid);
        // Example with y=64 and a fluid column of 6: submerged gives 61, and seafloor or lavafloor
        // gives 58. A column of 0 still lowers both by 1.
        int projectedY = switch (type) {
            case "submerged" -> y - Math.max(1, fluidColumnDepth / 2);
            case "seafloor", "lavafloor" -> y - Math.max(1, fluidColumnDepth);
            default -> y;
        };
        // A surface stands on the fluid block, floors use the platform floor block, and other
        // types get no base block.
        String projectedBase = switch (type) {
            case "surface" -> water ? "minecraft:water" : "minecraft:lava";
            case "seafloor", "lavafloor" -> platformFloorBlock;
            default -> null;
        };
        // Surface and submerged positions report a depth of at least 1; other types report 0.
        int projectedDepth = switch (type) {
            case "surface", "submerged" -> Math.max(1, fluidColumnDepth);
            default -> 0;
        };
        // The Y range shifts by the same offset as y, so a drop from 64 to 61 moves both bounds
        // down by 3.
        return new ConcreteSituation(
                biome, dimension, timeLabel, timeTick, raining, thundering, type, projectedY,
                canSeeSky, skyLight, light, projectedBase, nearbyBlocks, fluid, fluidSource, x, z,
                height, projectedDepth, markers, moonPhase, structure, slimeChunk, true,
                yConstrained, platformFloorBlock, fluidColumnDepth, activePositionTypes,
                minY + projectedY - y, maxY + projectedY - y, equivalentBiomes, equivalentFloorBlocks);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Thunder is shown instead of rain when both are set; a platform shows its floor block
        // instead of the base block.
        sb.append(biome).append(" · ").append(dimension).append(" · ").append(timeLabel);
        if (thundering) sb.append(" · orage");
        else if (raining) sb.append(" · pluie");
        sb.append(" · ").append(positionType).append(" · y=").append(y);
        if (platform) {
            sb.append(" · PLATEFORME(").append(platformFloorBlock).append(")");
        } else if (baseBlock != null) { sb.append(" · sol=").append(baseBlock); }
        if (structure != null) sb.append(" · structure=").append(structure);
        if (moonPhase != null) sb.append(" · lune=").append(moonPhase);
        if (slimeChunk) sb.append(" · slime chunk");
        return sb.toString();
    }
}
