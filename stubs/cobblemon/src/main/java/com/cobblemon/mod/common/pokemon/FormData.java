// Stand-in for Cobblemon (com.cobblemon.mod.common), written from CobbleHunt's calls.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.types.ElementalType;

import java.util.List;

/** A species form. Its types fall back to the species' types when the form sets none. */
public final class FormData {
    private final Species species;
    private final String name;
    private final List<String> aspects;
    private final ElementalType primaryType;
    private final ElementalType secondaryType;

    FormData(Species species, String name, List<String> aspects, ElementalType primaryType, ElementalType secondaryType) {
        this.species = species;
        this.name = name;
        this.aspects = List.copyOf(aspects);
        this.primaryType = primaryType;
        this.secondaryType = secondaryType;
    }

    public String getName() { return name; }
    public List<String> getAspects() { return aspects; }
    public ElementalType getPrimaryType() { return primaryType != null ? primaryType : species.getPrimaryType(); }

    /** A form that sets its own primary type and no secondary one is single-typed. */
    public ElementalType getSecondaryType() {
        if (secondaryType != null) return secondaryType;
        return primaryType != null ? null : species.getSecondaryType();
    }
}
