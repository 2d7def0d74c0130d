package fr.pribevan.cobblehunt.logic;

/**
 * The six stats in Cobblemon's order. Persisted by name, so renaming a constant invalidates saved
 * state and cached setups.
 */
public enum IvStat {
    HP("hp"),
    ATTACK("attack"),
    DEFENCE("defence"),
    SPECIAL_ATTACK("special_attack"),
    SPECIAL_DEFENCE("special_defence"),
    SPEED("speed");

    private final String subcategory;

    IvStat(String subcategory) {
        this.subcategory = subcategory;
    }

    /**
     * Canonical bait-effect subcategory. It must equal BaitEffectScorer.normalizeIvStat's output,
     * because IV bonuses are looked up with it unnormalized.
     */
    public String subcategory() {
        return subcategory;
    }
}
