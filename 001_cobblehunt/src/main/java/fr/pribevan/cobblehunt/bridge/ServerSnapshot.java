/*
 * Carries the server's data-pack contents and spawn settings to the client as one object, which
 * ServerSnapshotBuilder fills on the server and ServerSnapshotCodec turns into gzipped JSON and
 * back. Field initializers supply empty collections and defaults for anything the sender leaves
 * out.
 */
package fr.pribevan.cobblehunt.bridge;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class ServerSnapshot {
    public static final int CURRENT_PROTOCOL = 7;

    public int protocolVersion = CURRENT_PROTOCOL;
    public String cobblemonVersion = "";
    public String snapshotId = "";

    /**
     * Each resource map goes from a resource id string to that file's raw JSON text, and the
     * linked implementation keeps the builder's sorted order.
     */
    public Map<String, String> spawnPools = new LinkedHashMap<>();
    public Map<String, String> habitatPools = new LinkedHashMap<>();
    public Map<String, String> presets = new LinkedHashMap<>();
    public Map<String, String> structures = new LinkedHashMap<>();
    public Map<String, String> spawnRules = new LinkedHashMap<>();
    public Map<String, String> huntingTips = new LinkedHashMap<>();
    public Map<String, String> species = new LinkedHashMap<>();

    public Set<String> loadedMods = new LinkedHashSet<>();
    public Map<String, Map<String, Double>> bucketWeightsByMethod = new LinkedHashMap<>();
    public Map<String, Double> bucketWeights = new LinkedHashMap<>();

    public Set<String> baitSeasoningItems = new LinkedHashSet<>();
    public Set<String> disabledBaitIngredients = new LinkedHashSet<>();
    public boolean baitSeasoningTagKnown;
    public boolean pokeSnackRecipeAvailable = true;
    public boolean pokeBaitRecipeAvailable = true;

    public int spawnRuleCount;
    public double maximumSpawnDistance = 64.0;
    public int nearbyBlocksHorizontalRange = 4;
    public int nearbyBlocksVerticalRange = 2;
    /**
     * Stays NaN until the builder copies in the configured rate.
     */
    public double shinyRate = Double.NaN;
}
