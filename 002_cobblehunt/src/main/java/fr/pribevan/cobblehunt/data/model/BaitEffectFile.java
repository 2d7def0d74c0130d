/*
 * Gson model pairing an item id string with its list of Effect entries, both defaulting to empty.
 */
package fr.pribevan.cobblehunt.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class BaitEffectFile {
    @SerializedName("item") public String item = "";
    @SerializedName("effects") public List<Effect> effects = Collections.emptyList();
}
