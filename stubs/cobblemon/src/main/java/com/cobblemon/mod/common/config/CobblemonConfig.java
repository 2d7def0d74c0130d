// Stand-in for Cobblemon (com.cobblemon.mod.common), written from CobbleHunt's calls.
package com.cobblemon.mod.common.config;

/** The values of config/cobblemon/main.json that CobbleHunt reads, with Cobblemon's defaults. */
public class CobblemonConfig {
    private float maximumSpawningZoneDistanceFromPlayer = 16 * 4F;
    private int maxNearbyBlocksHorizontalRange = 4;
    private int maxNearbyBlocksVerticalRange = 2;
    private float shinyRate = 8192F;

    public float getMaximumSpawningZoneDistanceFromPlayer() { return maximumSpawningZoneDistanceFromPlayer; }
    public int getMaxNearbyBlocksHorizontalRange() { return maxNearbyBlocksHorizontalRange; }
    public int getMaxNearbyBlocksVerticalRange() { return maxNearbyBlocksVerticalRange; }
    public float getShinyRate() { return shinyRate; }
}
