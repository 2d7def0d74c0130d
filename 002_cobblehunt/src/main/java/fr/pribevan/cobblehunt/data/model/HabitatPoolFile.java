package fr.pribevan.cobblehunt.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of a habitat pool. name is a translation key. spawns has no default, so a file
 * without a spawn list leaves it null and HabitatDatabase does not count the pool.
 */
public class HabitatPoolFile {
    @SerializedName("name") public String name;
    @SerializedName("type") public String type;
    @SerializedName("spawns") public List<HabitatSpawnEntry> spawns;
}
