/*
 * Holds a fishing setup whose item ids are normalized and whose levels are non-negative, so
 * records built from differently written input compare equal.
 */
package fr.pribevan.cobblehunt.logic;

import java.util.Locale;

/**
 * Client-contributed fishing setup needed to reproduce Cobblemon's fishing weight stages.
 */
public record FishingSetup(
        String rodType,
        String rodItem,
        int baitRarityLevel,
        int luckOfTheSeaLevel,
        String baitItem
) {
    public static final String DEFAULT_ROD_TYPE = "cobblemon:poke_rod";
    public static final String DEFAULT_ROD_ITEM = "cobblemon:pokerod";
    public static final String CRAFTED_BAIT_ITEM = "cobblemon:poke_bait";

    public FishingSetup {
        rodType = normalize(rodType, DEFAULT_ROD_TYPE);
        rodItem = normalize(rodItem, DEFAULT_ROD_ITEM);
        // Negative levels are clamped to 0.
        baitRarityLevel = Math.max(0, baitRarityLevel);
        luckOfTheSeaLevel = Math.max(0, luckOfTheSeaLevel);
        baitItem = normalize(baitItem, "");
    }

    public static FishingSetup defaults() {
        return new FishingSetup(DEFAULT_ROD_TYPE, DEFAULT_ROD_ITEM, 0, 0, "");
    }

    public boolean usesCraftedBait() {
        return CRAFTED_BAIT_ITEM.equals(baitItem);
    }

    private static String normalize(String value, String fallback) {
        if (value == null || value.isBlank()) return fallback;
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // Lowercased ids without a namespace gain "minecraft:", so " Stick " becomes
        // "minecraft:stick". A blank bait keeps the empty fallback, which usesCraftedBait never
        // matches.
        return normalized.indexOf(':') >= 0 ? normalized : "minecraft:" + normalized;
    }
}
