package fr.pribevan.cobblehunt.data.model;

import com.google.gson.JsonObject;

/** Parsed spawn rule with a defensive copy of the source JSON. */
public record SpawnRuleDefinition(String id, JsonObject json) {
    public SpawnRuleDefinition {
        // A null or blank id becomes unknown:spawn_rule instead of failing.
        id = id != null && !id.isBlank() ? id : "unknown:spawn_rule";
        if (json == null) throw new IllegalArgumentException("json");
        json = json.deepCopy();
    }
}
