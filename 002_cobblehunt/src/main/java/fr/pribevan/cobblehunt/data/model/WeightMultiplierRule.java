/*
 * Gson model of a weight multiplier, defaulting to 1.0, gated by conditions and anticonditions
 * that are each given in single and list form.
 */
package fr.pribevan.cobblehunt.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeightMultiplierRule {
    @SerializedName("multiplier") public double multiplier = 1.0;
    @SerializedName("condition") public Condition condition;
    @SerializedName("conditions") public List<Condition> conditions = Collections.emptyList();
    @SerializedName("anticondition") public Condition anticondition;
    @SerializedName("anticonditions") public List<Condition> anticonditions = Collections.emptyList();

    /**
     * Builds a new mutable list on each call, with the single condition first and then the list. A
     * null single or a null list is skipped, and edits to the result never touch the rule.
     */
    public List<Condition> allConditions() {
        var out = new ArrayList<Condition>();
        if (condition != null) out.add(condition);
        if (conditions != null) out.addAll(conditions);
        return out;
    }

    /**
     * Merges the anticondition fields the same way as allConditions.
     */
    public List<Condition> allAnticonditions() {
        var out = new ArrayList<Condition>();
        if (anticondition != null) out.add(anticondition);
        if (anticonditions != null) out.addAll(anticonditions);
        return out;
    }
}
