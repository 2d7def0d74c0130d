/*
 * Gson model of one spawn entry, plus transient fields that Gson skips and that other code fills
 * after loading. Conditions and anticonditions come in single and list forms, and
 * compositeCondition is held as an unparsed JsonElement. getDisplayKey reads only the transient
 * species key and variant, and getBucketOrder reads only the bucket text.
 */
package fr.pribevan.cobblehunt.data.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class SpawnEntry {
    @SerializedName("id") public String id = "";
    @SerializedName("pokemon") public String pokemon = "";
    @SerializedName("presets") public List<String> presets = Collections.emptyList();
    @SerializedName("type") public String type = "";
    /**
     * Gson also accepts the JSON key "context" for this field.
     */
    @SerializedName(value = "spawnablePositionType", alternate = "context") public String spawnablePositionType = "";

    @SerializedName("bucket") public String bucket = "";
    @SerializedName("level") public String level = "";
    @SerializedName("levelRange") public String levelRange = "";
    @SerializedName("herdablePokemon") public List<HerdablePokemon> herdablePokemon = Collections.emptyList();
    @SerializedName("maxHerdSize") public int maxHerdSize = 10;

    @SerializedName("weight") public double weight = 0.0;
    /**
     * The -1 defaults here and on width and height are the values left when these keys are missing
     * from JSON.
     */
    @SerializedName("percentage") public double percentage = -1.0;

    @SerializedName("width") public int width = -1;
    @SerializedName("height") public int height = -1;

    @SerializedName("condition") public Condition condition;
    @SerializedName("conditions") public List<Condition> conditions = Collections.emptyList();

    @SerializedName("anticondition") public Condition anticondition;
    @SerializedName("anticonditions") public List<Condition> anticonditions = Collections.emptyList();

    @SerializedName("compositeCondition") public JsonElement compositeCondition;

    @SerializedName("neededInstalledMods") public List<String> neededInstalledMods = Collections.emptyList();
    @SerializedName("neededUninstalledMods") public List<String> neededUninstalledMods = Collections.emptyList();

    @SerializedName("weightMultiplier") public WeightMultiplierRule weightMultiplier;
    @SerializedName("weightMultipliers") public List<WeightMultiplierRule> weightMultipliers = Collections.emptyList();

    // -- transient fields (not serialized) -----------------------------------

    public transient String speciesKey;
    public transient String variant;
    public transient Condition effectiveCondition;
    /**
     * These defaults are the shared immutable empty list, so code must assign a new list rather
     * than add to one.
     */
    public transient List<Condition> effectiveConditions = Collections.emptyList();
    public transient List<Condition> effectiveAnticonditions = Collections.emptyList();
    public transient List<String> unknownPresets = Collections.emptyList();
    public transient List<String> caveats = Collections.emptyList();
    public transient String spawnEventKey = "";
    public transient double expectedSpawnCount = 1.0;
    public transient boolean baitAffectsWeight = true;

    public String getDisplayKey() {
        // speciesKey "pikachu" with variant " shiny " gives "pikachu shiny". A blank variant adds
        // nothing, and a null speciesKey with variant "x" gives " x".
        String sk = speciesKey != null ? speciesKey : "";
        if (variant != null && !variant.isBlank()) return sk + " " + variant.trim();
        return sk;
    }

    /**
     * Sort order for bucket (lower = displayed first).
     */
    public int getBucketOrder() {
        // Underscores become hyphens before matching, so "ULTRA_RARE" maps to 2. Null, empty or
        // unknown buckets get 7 and sort after every named one.
        return switch ((bucket != null ? bucket : "").toLowerCase().replace('_', '-')) {
            case "legendary" -> 0;
            case "mythic" -> 1;
            case "ultra-rare" -> 2;
            case "boss" -> 3;
            case "rare" -> 4;
            case "uncommon" -> 5;
            case "common" -> 6;
            default -> 7;
        };
    }
}
