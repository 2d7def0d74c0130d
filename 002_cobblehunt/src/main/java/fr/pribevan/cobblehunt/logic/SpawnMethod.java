package fr.pribevan.cobblehunt.logic;

/** Spawn channel a search targets. */
public enum SpawnMethod {
    NATURAL,
    POKE_SNACK,
    FISHING;

    /** PokéSnack and fishing both depend on ingredients. */
    public boolean usesIngredients() {
        return this != NATURAL;
    }

    /** Fishing accepts only fishing positions; the other methods accept every non-fishing position. */
    public boolean acceptsPositionType(String positionType) {
        // Null or blank counts as non-fishing. The match ignores case after trimming, so " Fishing
        // " matches.
        boolean fishing = "fishing".equalsIgnoreCase(positionType == null ? "" : positionType.trim());
        return this == FISHING ? fishing : !fishing;
    }
}
