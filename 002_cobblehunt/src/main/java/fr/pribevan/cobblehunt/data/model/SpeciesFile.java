/*
 * Gson model of a species file with nested form and evolution records. Top-level fields have
 * non-null defaults for missing keys, such as an empty name and a dex number of 0. FormData leaves
 * its types, evYield, eggGroups, abilities and evolutions null, so null there means the key was
 * absent from that form's JSON. EvolutionData keeps only the result text.
 */
package fr.pribevan.cobblehunt.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class SpeciesFile {
    @SerializedName("implemented") public boolean implemented = true;
    @SerializedName("nationalPokedexNumber") public int nationalPokedexNumber = 0;
    @SerializedName("name") public String name = "";
    @SerializedName("primaryType") public String primaryType = "";
    @SerializedName("secondaryType") public String secondaryType;
    @SerializedName("evYield") public EvYield evYield;
    @SerializedName("eggGroups") public List<String> eggGroups = Collections.emptyList();
    @SerializedName("abilities") public List<String> abilities = Collections.emptyList();
    @SerializedName("evolutions") public List<EvolutionData> evolutions = Collections.emptyList();
    @SerializedName("forms") public List<FormData> forms = Collections.emptyList();

    public static class FormData {
        @SerializedName("name") public String name = "";
        /**
         * aspects is the only FormData list that defaults to empty rather than null.
         */
        @SerializedName("aspects") public List<String> aspects = Collections.emptyList();
        @SerializedName("primaryType") public String primaryType;
        @SerializedName("secondaryType") public String secondaryType;
        @SerializedName("evYield") public EvYield evYield;
        @SerializedName("eggGroups") public List<String> eggGroups;
        @SerializedName("abilities") public List<String> abilities;
        @SerializedName("evolutions") public List<EvolutionData> evolutions;
    }

    public static class EvolutionData {
        @SerializedName("result") public String result = "";
    }
}
