/*
 * Gson model of one habitat spawn row, mostly text fields whose non-null defaults, such as
 * "grounded" and "common", fill in missing keys. Only minLight and maxLight are boxed, so they
 * stay null when absent, and weight defaults to 0.
 */
package fr.pribevan.cobblehunt.data.model;

import com.google.gson.annotations.SerializedName;

public class HabitatSpawnEntry {
    @SerializedName("species") public String species = "";
    @SerializedName("spawnablePositionType") public String spawnablePositionType = "grounded";
    @SerializedName("bucket") public String bucket = "common";
    @SerializedName("weight") public double weight = 0;
    @SerializedName("levelRange") public String levelRange = "";
    @SerializedName("modifiers") public String modifiers = "";
    @SerializedName("phases") public String phases = "";
    @SerializedName("timeRange") public String timeRange = "";
    @SerializedName("minLight") public Integer minLight;
    @SerializedName("maxLight") public Integer maxLight;
}
