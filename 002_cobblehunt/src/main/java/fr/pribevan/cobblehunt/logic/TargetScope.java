package fr.pribevan.cobblehunt.logic;

/** Whether the named species alone or its evolution family is the target. */
public enum TargetScope {
    /**
     * EXACT is the scope SearchOptions uses when none is given.
     */
    EXACT,
    EVOLUTION_FAMILY
}
