package fr.pribevan.cobblehunt.logic;

/** The natural-spawn distribution or Cobblemon's additional encounter modifier to evaluate. */
public enum HuntMode {
    SPAWN,
    SHINY,
    HIDDEN_ABILITY,
    ALPHA,
    IV;

    /**
     * Every mode except SPAWN modifies an encounter rather than the spawn distribution.
     */
    public boolean isSpecial() {
        return this != SPAWN;
    }
}
