/*
 * Gson model of one spawn pool: an enabled flag defaulting to true, lists of mods that must be
 * installed or absent, and its SpawnEntry list, all empty by default.
 */
package fr.pribevan.cobblehunt.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class SpawnPoolFile {
    @SerializedName("enabled") public boolean enabled = true;
    @SerializedName("neededInstalledMods") public List<String> neededInstalledMods = Collections.emptyList();
    @SerializedName("neededUninstalledMods") public List<String> neededUninstalledMods = Collections.emptyList();
    @SerializedName("spawns") public List<SpawnEntry> spawns = Collections.emptyList();
}
