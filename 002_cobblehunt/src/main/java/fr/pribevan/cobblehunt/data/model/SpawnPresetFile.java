/*
 * Gson model of a spawn preset whose weight, percentage and text fields are boxed or nullable, so
 * null marks a key missing from JSON rather than zero or empty. Only weightMultipliers and
 * mergeMode, which defaults to "INSERT", have initializers.
 */
package fr.pribevan.cobblehunt.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class SpawnPresetFile {
    @SerializedName("condition") public Condition condition;
    @SerializedName("anticondition") public Condition anticondition;
    @SerializedName(value = "spawnablePositionType", alternate = "context") public String spawnablePositionType;
    @SerializedName("bucket") public String bucket;
    @SerializedName("weight") public Double weight;
    @SerializedName("percentage") public Double percentage;
    @SerializedName("weightMultipliers") public List<WeightMultiplierRule> weightMultipliers = Collections.emptyList();
    @SerializedName("mergeMode") public String mergeMode = "INSERT";
    @SerializedName("spawnDetailType") public String spawnDetailType;
}
