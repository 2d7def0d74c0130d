// Stand-in for Cobblemon (com.cobblemon.mod.common), written from CobbleHunt's calls.
package com.cobblemon.mod.common.api.types;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A Pokémon type; one shared instance per lower-case name. */
public final class ElementalType {
    private static final Map<String, ElementalType> TYPES = new ConcurrentHashMap<>();
    private final String name;

    private ElementalType(String name) { this.name = name; }

    /** Null for a null or blank name. */
    public static ElementalType get(String name) {
        if (name == null || name.isBlank()) return null;
        return TYPES.computeIfAbsent(name.trim().toLowerCase(Locale.ROOT), ElementalType::new);
    }

    public String getName() { return name; }
    @Override public String toString() { return name; }
}
